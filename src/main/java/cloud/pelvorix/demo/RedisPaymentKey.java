/*
 * Splits a comma-joined key such as "p1,c1" into payment "p1" and sale channel "c1", with a getter
 * and setter for each.
 */
package cloud.pelvorix.demo;

import cloud.pelvorix.demo.common.Constant;

public class RedisPaymentKey {
	public String payment;
	public String  saleChannel;
	
	public RedisPaymentKey(String key) {
		// Needs at least two parts or the constructor throws; extra parts are ignored.
		String[] key_list = key.split(Constant.SPLIT);
		this.payment = key_list[0];
		this.saleChannel = key_list[1];
	}
	
	
	public void setPayment(String payment) {
		this.payment = payment;
	}
	
	public void setSaleChannel(String saleChannel) {
		this.saleChannel = saleChannel;
	}
	
	public String getPayment() {
		return payment;
	}
	
	public String getSaleChannel() {
		return saleChannel;
	}
}
