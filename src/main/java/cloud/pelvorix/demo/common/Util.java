/*
 * Static helpers: the Redis server address from the environment, Redis key names and suffixes
 * taken from Constant, a JSON response envelope, decimal rounding, request parameter defaults, and
 * a fetch that digs a map out of a JSON reply through the shared HttpUtil client.
 */
package cloud.pelvorix.demo.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Util {
    private static Logger logger = Logger.getLogger(Util.class);

   
    private static HttpUtil httpUtil = HttpUtil.getInstance();

	/**
	 *
	 * @return String
	 * @Description: redis server as host:port, from REDIS_SERVER or the default.
	 */
	public static String getRedisServer(){

		String redis_server = Constant.DEFAULT_REDIS_SERVER;
		String env_redis_server = System.getenv(Constant.SERVER_REDIS);
		// A value of only spaces also falls back to the default.
		if(StringUtils.isNotBlank(env_redis_server)){
			redis_server = env_redis_server;
		}
		return redis_server;
	}

	/**
	 *
	 * @return String
	 * @Description: redis key of goods.
	 */
	public static String getRedisGoodsKey(){

		return Constant.GOODS_KEY;
	}

	/**
	 *
	 * @return String
	 * @Description: redis key of stores.
	 */
	public static String getRedisStoreKey(){

		return Constant.STORE_KEY;
	}

	/**
	 *
	 * @return String
	 * @Description: redis key of inventory.
	 */
	public static String getRedisInventoryKey(){

		return Constant.INVENTORY_KEY;
	}

	public static String getRedisOrderDay() {
		return Constant.SUM_ORDER_DAY;
	}

	public static String getRedisStoreAmountCountMinute(){
		return Constant.SUM_STORE_AMOUNT_COUNT_MINUTE;
	}

	public static String returnFromJson(String flag, Object data, String msg) {

		// Serialised by fastjson into one object with the keys status, data and message.
		Map dataMap = new HashMap();
		dataMap.put("status", flag);
		dataMap.put("data", data);
		dataMap.put("message", msg);

		return JSON.toJSONString(dataMap);

	}

	public static BigDecimal keep2decimals(String value, int point) {

		// Rounds away from zero: ("1.231", 2) gives 1.24 and ("-1.231", 2) gives -1.24; a
		// non-numeric value throws NumberFormatException.
		return new BigDecimal(value).setScale(point, RoundingMode.UP);
	}

	public static int getLimit(HttpServletRequest request) {
		// Defaults to 10 when the limit parameter is missing or blank; a non-integer value throws
		// NumberFormatException.
		int limit = 10;
		String limitString = request.getParameter("limit");
		if (StringUtils.isNotBlank(limitString)) {
			limit = Integer.valueOf(limitString);
		}
		return limit;
	}

	public static String getArea(HttpServletRequest request) {
		String queryArea = request.getParameter("area");
		// A missing or empty area means "all"; unlike getLimit, a value of only spaces is passed
		// through.
		if (StringUtils.isEmpty(queryArea)) {
			queryArea = Constant.ALL;
		}
		return queryArea;
	}

    /**
     * Returns null when the body is missing, status is not 200, data or data.list is absent, or
     * list lacks key; e.g. {"status":200,"data":{"list":{"k":{...}}}} with key "k" yields the
     * inner object.
     */
    public static Map<String, String> getHttpData(String url, String key) {

        String jsonStr = httpUtil.getHttp(url);

        if (null == jsonStr) {
            return null;
        }

        JSONObject json = JSONObject.parseObject(jsonStr);

        Integer status = json.getInteger("status");

        // Compared with equals, so a missing status, read as null, also returns null.
        if (!Constant.SUCCESS_RETURN_CODE.equals(status)) {
            return null;
        }

        JSONObject data = json.getJSONObject("data");

        if (null == data) {
            return null;
        }


        JSONObject list = data.getJSONObject("list");

        if (null == list) {
            return null;
        }

        Object returnData = list.get(key);


        // A nested fastjson object is itself a Map; any other value type throws ClassCastException
        // at this cast.
        return (Map<String,String>)returnData;
    }


	/**
	 *
	 * @return String
	 * @Description: user of KRB5_USER followed by "_", or empty when unset.
	 */
	public static String getUser(){

		String env_krb5_user = System.getenv(Constant.KRB5_USER);
		if(StringUtils.isEmpty(env_krb5_user)){
			env_krb5_user = "";
		}else{
			env_krb5_user = env_krb5_user + "_";
		}
		return env_krb5_user;
	}

	public static String getRedisPaymentDay() {

		return Constant.SUM_PAYMENT_DAY;
	}

        public static String[] getAreas(){

		// Thirteen fixed district names, built anew on each call, so changing the returned array
		// affects no other caller.
		String[] areas = {"汉南区","新洲区","蔡甸区","黄陂区","硚口区","江夏区","武昌区","汉阳区","青山区","洪山区","东西湖区","江汉区","江岸区"};

		return areas;

	}

	public static String getDataServiceSumUrl() {
		// Both URL getters return null when their variable is unset.
		return System.getenv(Constant.REDIS_PREFIX_SUM);
	}

	public static String getDataServiceInventoryUrl() {
		return System.getenv(Constant.REDIS_PREFIX_INVENTORY);
	}
}
