/*
 * Splits a comma-joined key such as "g1,s2" into goods id "g1" and store id "s2", exposed through
 * plain getters and setters.
 */
package cloud.pelvorix.demo;

import cloud.pelvorix.demo.common.Constant;

public class RedisOrderKey {
	public String goodsId;
	public String  storeId;
	
	public RedisOrderKey(String key) {
		// Fewer than two parts throws; parts past the second are dropped.
		String[] key_list = key.split(Constant.SPLIT);
		this.goodsId = key_list[0];
		this.storeId = key_list[1];
	}
	
	
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	public String getGoodsId() {
		return goodsId;
	}
	
	public String getStoreId() {
		return storeId;
	}
}
