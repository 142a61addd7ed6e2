/*
 * Shared constants: environment variable names, the default Redis host:port, Redis key names and
 * suffixes, response codes, and the comma separator the key and value classes split on.
 */
package cloud.pelvorix.demo.common;

public class Constant {

	public static final String MASTER_MESOS = "master.mesos";
	public static final String SERVER_REDIS = "REDIS_SERVER";
	public static final String KERBEROS_ENABLED = "KERBEROS_ENABLED";
	public static final String KRB5_USER = "KRB5_USER";

	/**
	 * Used by Util.getRedisServer when REDIS_SERVER is blank; RedisUtil splits it on ':' into host
	 * and port.
	 */
	public static final String DEFAULT_REDIS_SERVER = "master.mesos:16379";

	public static final String GOODS_KEY = "goods";
	public static final String STORE_KEY = "store";
	public static final String INVENTORY_KEY = "inventory";

	public static final String SUM = "sum";
	public static final String SUM_ORDER_DAY = "_order_day";
	public static final String SUM_STORE_AMOUNT_COUNT_MINUTE = "_store_minute";
	public static final String SUM_PAYMENT_DAY = "_payment_day";

	public static final String CODE_VALID = "10000";
	public static final String CODE_ERROR = "1";
	public static final String CODE_SUCCESS = "Success";

	public static final String SPLIT = ",";
	public static final String ALL = "all";

	/**
	 * Util.getHttpData returns null unless the reply's status field equals this.
	 */
	public static final Integer SUCCESS_RETURN_CODE = 200;

	public static final String REDIS_PREFIX_SUM = "REDIS_PREFIX_SUM";
	public static final String REDIS_PREFIX_INVENTORY = "REDIS_PREFIX_INVENTORY";
}
