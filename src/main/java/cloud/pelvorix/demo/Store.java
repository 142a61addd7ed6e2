/*
 * Holds one store record as public fields filled by the constructor, with its location given as
 * province, city and area names and its coordinates kept as longitude and latitude strings;
 * getters cover every field but the id.
 */
package cloud.pelvorix.demo;

public class Store {
	public String storeId;
	public String storeName;
	public String province;
	public String city;
	public String area;
	public String longitude;
	public String latitude;
	
	/**
	 * One line of storeFile: storeId,storeName,province,city,area,longitude,latitude.
	 */
	public Store(String storeId, String storeName, String province, String city, String area, String longitude, String latitude) {
		this.storeId = storeId;
		this.storeName = storeName;
		this.province = province;
		this.city = city;
		this.area = area;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public String getProvince() {
		return province;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getArea() {
		return area;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
}
