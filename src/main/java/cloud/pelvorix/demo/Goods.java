/*
 * Holds one goods record as public fields set by the constructor, with the price as a BigDecimal;
 * getters expose name, category, brand and price, but not the id.
 */
package cloud.pelvorix.demo;

import java.math.BigDecimal;

public class Goods {
	public String goodsId;
	public String goodsName;
	public String category;
	public String brand;
	public BigDecimal price;
	
	/**
	 * One line of goodsFile: goodsId,goodsName,category,brand,price.
	 */
	public Goods(String goodsId, String goodsName, String category, String brand, BigDecimal price) {
		this.goodsId = goodsId;
		this.goodsName = goodsName;
		this.category = category;
		this.brand = brand;
		this.price = price;
	}
	
	public String getGoodsName() {
		return goodsName;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getBrand() {
		return brand;
	}
	
	public BigDecimal getPrice() {
		return price;
	}
}
