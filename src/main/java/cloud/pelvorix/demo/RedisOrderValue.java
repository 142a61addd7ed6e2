/*
 * Parses a comma-joined value of paid amount, count and order number into typed fields, e.g.
 * "12.50,3,2" gives paid 12.50, count 3 and orderNum 2.
 */
package cloud.pelvorix.demo;

import cloud.pelvorix.demo.common.Constant;

import java.math.BigDecimal;

public class RedisOrderValue {
	public BigDecimal paid;
	public Long count;
	public Long orderNum;
	
	public RedisOrderValue(String value) {
		// Each part must parse as a number, and fewer than three parts throws, so a malformed
		// value fails in the constructor.
		String[] value_list = value.split(Constant.SPLIT);
		this.paid = new BigDecimal(value_list[0]);
		this.count = Long.valueOf(value_list[1]);
		this.orderNum = Long.valueOf(value_list[2]);
		
	}
	public void setPaid(BigDecimal paid) {
		this.paid = paid;
	}
	
	public void setCount(Long count) {
		this.count = count;
	}
	
	
	public void setOrderNum(Long orderNum) {
		this.orderNum = orderNum;
	}
	
	
	public BigDecimal getPaid(){
		return paid;
	}
	
	public Long getCount(){
		return count;
	}
	
	public Long getOrderNum(){
		return orderNum;
	}
	
	

}
