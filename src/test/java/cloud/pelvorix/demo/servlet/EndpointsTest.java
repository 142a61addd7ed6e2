/*
 * Tests the web app's JSON endpoints end to end: class setup launches the data stub as a child JDK
 * process on the port in REDIS_PREFIX_SUM, waits for it, then serves src/main/webapp from Jetty on
 * a free port. Before each test the shared data file is rewritten, and the stub rereads it on each
 * request, so each test sees only the rows last written.
 */
package cloud.pelvorix.demo.servlet;

import static org.junit.Assert.assertEquals;

import cloud.pelvorix.demo.common.DateUtil;
import cloud.pelvorix.demo.common.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app from src/main/webapp in Jetty against stubs/DataService.java, started on the
 * port that surefire puts in REDIS_PREFIX_SUM.
 */
public class EndpointsTest {

	private static final String TODAY = DateUtil.getToday();
	/**
	 * Rows keyed with TODAY feed the current figures, and rows keyed with YESTERDAY feed the
	 * previous-day figure.
	 */
	private static final String YESTERDAY = DateUtil.getStringDate(new Date(), "yyyyMMdd", -1);

	private static Path dataFile;
	private static Process dataService;
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		dataFile = Files.createTempFile("data", ".txt");
		int dataPort = URI.create(System.getenv("REDIS_PREFIX_SUM")).getPort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the stub as a single-file source program on the same JDK, on the port taken from
		// the URI in the variable.
		dataService = new ProcessBuilder(java, "stubs/DataService.java", String.valueOf(dataPort), dataFile.toString())
				.inheritIO().start();
		// Polls up to 101 times, 200 ms apart, until a connection succeeds; the last failure is
		// rethrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", dataPort)) {
				break;
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}

		// Port 0 picks a free port, so base is read from the connector after start.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		dataService.destroy();
		Files.delete(dataFile);
	}

	/** Orders in three stores of three areas (s001 江岸区, s002 武昌区, s003 洪山区). */
	@Before
	public void writeData() throws Exception {
		// Each value holds three numbers: the tests expect the first as the amount, the second as
		// the order count for goods and categories, and the third for payment and channel shares.
		write("sum_order_day_江岸区_" + TODAY + " g001,s001 10.00,2,1",
				"sum_order_day_江岸区_" + TODAY + " g003,s001 24.00,2,2",
				"sum_order_day_武昌区_" + TODAY + " g001,s002 16.50,3,2",
				"sum_order_day_洪山区_" + TODAY + " g002,s003 8.00,1,1",
				"sum_order_day_江岸区_" + YESTERDAY + " g001,s001 7.25,1,1",
				"sum_payment_day_" + TODAY + " alipay,online 30.00,3,2",
				"sum_payment_day_" + TODAY + " wechat,online 10.00,1,1",
				"sum_payment_day_" + TODAY + " alipay,offline 5.00,1,1",
				"sum_store_minute_s001 amount 12.34",
				"sum_store_minute_s001 num 2",
				"inventory g001,s001 100",
				"inventory g002,s002 30",
				"inventory g003,s003 50",
				"inventory g004,s001 20");
	}

	private static void write(String... lines) throws Exception {
		Files.write(dataFile, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private static JSONObject get(String path) throws Exception {
		return JSONObject.parseObject(HttpUtil.getInstance().getHttp(base + path));
	}

	private static JSONArray list(String path) throws Exception {
		JSONObject json = get(path);
		// Status 10000 marks success; any other status fails the test before data is read.
		assertEquals("10000", json.getString("status"));
		return json.getJSONArray("data");
	}

	/** Each row's rate under its name field, in key order. */
	private static Map<String, String> rates(String path, String nameField) throws Exception {
		// A TreeMap sorts the names, so toString gives a stable order.
		Map<String, String> rates = new TreeMap<String, String>();
		JSONArray rows = list(path);
		for (int i = 0; i < rows.size(); i++) {
			rates.put(rows.getJSONObject(i).getString(nameField), rows.getJSONObject(i).getString("rate"));
		}
		return rates;
	}

	private static String area(String area) throws Exception {
		// Chinese area names must be percent-encoded as UTF-8.
		return URLEncoder.encode(area, "UTF-8");
	}

	@Test
	public void paidSumsTodayAndYesterdayOverAllAreas() throws Exception {
		JSONObject data = get("paid").getJSONObject("data");
		// 58.5 = 10.00+24.00+16.50+8.00 over all areas today; yesterday's 7.25 is expected back as
		// 7.3.
		assertEquals(new BigDecimal("58.5"), data.getBigDecimal("current"));
		assertEquals(new BigDecimal("7.3"), data.getBigDecimal("yesterday"));
	}

	@Test
	public void paymentRateSharesOrdersByPayment() throws Exception {
		// alipay's third numbers 2+1 against wechat's 1 give 3 of 4 = 0.75.
		assertEquals("{alipay=0.75, wechat=0.25}", rates("paymentRate", "channel").toString());
	}

	@Test
	public void saleChannelRateSharesOrdersByChannel() throws Exception {
		assertEquals("{offline=0.25, online=0.75}", rates("saleChannelRate", "channel").toString());
	}

	@Test
	public void areaTraceAmountListsEachAreaOnceLargestFirstUpToLimit() throws Exception {
		// 江岸区 sums 10.00+24.00 to 34.0; 洪山区 at 8.0 falls past limit=2.
		JSONArray rows = list("areaTraceAmount?limit=2");
		assertEquals(2, rows.size());
		assertEquals("江岸区", rows.getJSONObject(0).getString("area"));
		assertEquals(new BigDecimal("34.0"), rows.getJSONObject(0).getBigDecimal("traceAmount"));
		assertEquals("武昌区", rows.getJSONObject(1).getString("area"));
		assertEquals(new BigDecimal("16.5"), rows.getJSONObject(1).getBigDecimal("traceAmount"));
	}

	@Test
	public void hotGoodsCountsEachGoodsOnceOverAllAreasUpToLimit() throws Exception {
		// g001 counts 2+3=5 orders over two stores, ahead of g003 (2) and g002 (1).
		JSONArray rows = list("hotGoods?limit=2");
		assertEquals(2, rows.size());
		JSONObject top = rows.getJSONObject(0);
		assertEquals("g001", top.getString("goodsId"));
		assertEquals(5L, top.getLongValue("orderCount"));
		assertEquals("Milk", top.getString("goodsName"));
		assertEquals(new BigDecimal("5.50"), top.getBigDecimal("price"));
		assertEquals("g003", rows.getJSONObject(1).getString("goodsId"));
	}

	@Test
	public void hotStoreFiltersByArea() throws Exception {
		// Of the stores with orders, only s001 is in 江岸区, giving one row with its 34.0.
		JSONArray rows = list("hotStore?area=" + area("江岸区"));
		assertEquals(1, rows.size());
		JSONObject store = rows.getJSONObject(0);
		assertEquals("s001", store.getString("storeId"));
		assertEquals("34.0", store.getString("traceAmount"));
		assertEquals("湖北省", store.getString("provence"));
		assertEquals(Arrays.asList("114.30", "30.60"), store.getJSONArray("lnglat").toJavaList(String.class));
	}

	@Test
	public void categoryTraceRateSharesOrderCountByCategory() throws Exception {
		// 0.75 is 6 of 8 orders counted by the second number: g001's 5 plus g002's 1, both Dairy,
		// as the inventory totals show.
		assertEquals("{Bakery=0.25, Dairy=0.75}", rates("categoryTraceRate", "category").toString());
	}

	@Test
	public void categoryInventorySumsByCategorySmallestFirstAndFiltersByArea() throws Exception {
		// Dairy 130 is g001's 100 plus g002's 30; the 江岸区 filter keeps only store s001's stock,
		// g004's 20 and g001's 100.
		JSONArray rows = list("categoryInventory");
		assertEquals("[{\"category\":\"Fruit\",\"inventory\":20},{\"category\":\"Bakery\",\"inventory\":50},"
				+ "{\"category\":\"Dairy\",\"inventory\":130}]", rows.toJSONString());
		rows = list("categoryInventory?area=" + area("江岸区"));
		assertEquals("[{\"category\":\"Fruit\",\"inventory\":20},{\"category\":\"Dairy\",\"inventory\":100}]",
				rows.toJSONString());
	}

	@Test
	public void minuteCountAmountListsOnlyStoresWithFigures() throws Exception {
		// Only s001 has per-minute hashes; its 12.34 is expected back as 12.4.
		JSONArray rows = list("minuteCountAmount");
		assertEquals(1, rows.size());
		JSONObject store = rows.getJSONObject(0);
		assertEquals("s001", store.getString("storeId"));
		assertEquals(new BigDecimal("12.4"), store.getBigDecimal("traceAmount"));
		assertEquals(2L, store.getLongValue("orderCount"));
	}

	@Test
	public void errorPaths() throws Exception {
		// A non-numeric limit is expected to answer status 1.
		assertEquals("1", get("hotGoods?limit=ten").getString("status"));

		// Each write replaces the whole file, so the only order now names store s999 and status 1
		// is expected.
		write("sum_order_day_江岸区_" + TODAY + " g001,s999 10.00,2,1");
		assertEquals("1", get("areaTraceAmount").getString("status"));

		// Only yesterday's order is left, so today's hotGoods list is empty.
		write("sum_order_day_江岸区_" + YESTERDAY + " g001,s001 7.25,1,1");
		assertEquals(0, list("hotGoods").size());
	}
}
