/*
 * Builds a shared Jedis connection pool when the class loads and keeps in-memory lookup tables of
 * goods and stores read from classpath text files. generateStoreOrGoods sorts comma-separated
 * lines into goodsData or storeData by field count. getGoodsMap and getStoreMap load their file
 * while the raw data is empty, then turn the lines into Goods and Store objects. A built map is
 * rebuilt when it is empty or older than timeinterval, under double-checked locking per kind, and
 * both kinds share one lastUpdate timestamp.
 */
package cloud.pelvorix.demo.common;

import cloud.pelvorix.demo.Goods;
import cloud.pelvorix.demo.Store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisUtil {
	private static Logger logger = Logger.getLogger(RedisUtil.class);
	private static Map<String, String> goodsData = new HashMap<>();
	private static Map<String, String> storeData = new HashMap<>();
	private static volatile Map<String, Store> storeMap = new HashMap<>();
	private static volatile Map<String, Goods> goodsMap = new HashMap<>();
	/**
	 * 86400000 ms is 24 hours; a built map older than this is rebuilt from the raw lines.
	 */
	private static long timeinterval = 86400000L;
	/**
	 * Shared by goods and stores, so rebuilding either one resets the age check for both.
	 */
	private static volatile long lastUpdate = System.currentTimeMillis();
	/**
	 * Empty arrays used only as monitors: lockGoods guards goods loading and rebuilding, lockStore
	 * the store side.
	 */
	private static final byte[] lockGoods = new byte[0];
	private static final byte[] lockStore = new byte[0];

	public static JedisPool redisPool = null;
	
	static{
		String redisServer = Util.getRedisServer();
		// The value must be host:port; the second part becomes the port, so a missing port throws
		// while the class loads.
		String[] redisServers = redisServer.split(":");
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(200);
		config.setMaxIdle(200);
		config.setMaxWaitMillis(5000);
		// Each borrowed connection is tested before use, and waiting for a free one times out
		// after 5000 ms.
		config.setTestOnBorrow(true);
		redisPool = new JedisPool(config,redisServers[0],Integer.valueOf(redisServers[1]),5000);
	}
	
	/**
	 * generate basic data
	 */
	public static void generateStoreOrGoods(String filename) {

		// The file is looked up through the thread's context class loader on the classpath, not on
		// the file system.
		InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);

		String line = "";

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {
			while ((line = reader.readLine()) != null) {

				String[] ops = line.split(Constant.SPLIT);
				// Five fields go to goods and seven to stores, keyed by the first field; other
				// lines are dropped, and a repeated id keeps the later line. E.g. "g1,n,c,b,3.5"
				// lands in goodsData under g1.
				if (ops.length == 5) {

					String goodsId = ops[0];

					goodsData.put(goodsId, line);
				}

				if (ops.length == 7) {

					String storeId = ops[0];

					storeData.put(storeId, line);
				}
			}
		} catch (IOException e) {
			logger.error("generate basic data failed: " + filename,e);

		}

	}

	public static Map<String, String> getGoodsData() {
		return goodsData;
	}

	public static Map<String, String> getStoreData() {
		return storeData;
	}

	public static Map<String, Goods> getGoodsMap() {

		// goodsData is filled and read under lockGoods, so no thread reads it half loaded.
		synchronized (lockGoods) {
			// Reads the goods file only while the raw data is empty, so a file with no five-field
			// line is read again on the next call.
			if (goodsData.size() == 0) {
				generateStoreOrGoods("goodsFile");
			}
		}

		long currentTime = System.currentTimeMillis();

		// Lock-free fast path: returns the cached map while it is non-empty and under a day old.
		if (currentTime - lastUpdate <= timeinterval && goodsMap.size() != 0) {
			return goodsMap;
		}

		synchronized (lockGoods) {
            // Checked again under the lock, so threads that waited skip the rebuild once another
            // thread has replaced the map.
            if(!(currentTime - lastUpdate <= timeinterval && goodsMap.size() != 0)){
    			Map<String,Goods> gmap = new HashMap<String,Goods>();
    			Map<String,String> map = goodsData;
    			for(Map.Entry<String,String> entry:map.entrySet()){
    				   
    					String value = entry.getValue();
    					String[] valueList = value.split(Constant.SPLIT);
    					// The fifth field must parse as a decimal price, else the rebuild throws.
    					if (valueList.length == 5) {
    					String goodsId = valueList[0];
    					String goodsName = valueList[1];
    					String category = valueList[2];
    					String brand = valueList[3];
    					BigDecimal price = new BigDecimal(valueList[4]);
    					Goods goods = new Goods(goodsId, goodsName, category, brand, price);
    					gmap.put(goodsId, goods);
    					}
    			}
    			// An empty result keeps the old map and timestamp, so the next call tries again.
    			if(gmap.size()!=0){
    				goodsMap = gmap;
    				lastUpdate = currentTime;
    			}
            }
		}
		return goodsMap;
	}

	public static Map<String, Store> getStoreMap() {

		synchronized (lockStore) {
			if (storeData.size() == 0) {
				generateStoreOrGoods("storeFile");
			}
		}
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastUpdate <= timeinterval && storeMap.size() != 0) {
			return storeMap;
		}

		synchronized (lockStore) {
            // Same double-checked rebuild as for goods, over seven-field lines; e.g.
            // "s1,n,p,c,a,x,y" becomes a Store keyed by s1.
            if(!(currentTime - lastUpdate <= timeinterval && storeMap.size() != 0)){
				Map<String,String> map = storeData;
				Map<String,Store> smap = new HashMap<String,Store>();
				for(Map.Entry<String,String> entry:map.entrySet()){
					
					String value = entry.getValue();
					String[] valueList = value.split(Constant.SPLIT);
					if(valueList.length==7){
					String storeId = valueList[0];
					String storeName = valueList[1];
					String province = valueList[2];
					String city = valueList[3];
					String area = valueList[4];
					String longitude = valueList[5];
					String latitude = valueList[6];
					Store store = new Store(storeId,storeName,province,city,area,longitude,latitude);
					smap.put(storeId, store);
					}
				}
			    if(smap.size()!=0){
			    	storeMap = smap;
			    	lastUpdate = currentTime;
			    }
            }
		}
		return storeMap;
	}

	public static void main(String[] args) {
		getGoodsMap();
	}
}
