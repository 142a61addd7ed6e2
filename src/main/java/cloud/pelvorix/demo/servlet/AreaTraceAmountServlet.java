/*
 * Reports today's paid totals grouped by store area, ranked from highest to lowest and cut to the
 * requested limit. doGet builds one prefix per configured area and fetches the summed order
 * entries for that prefix through Util.getHttpData. It maps each entry's store to its area through
 * the store map and adds the paid amount into a shared per-area total. The totals are then sorted,
 * and the top entries are wrapped into a JSON reply; POST is handled the same way by delegating to
 * doGet.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.RedisOrderKey;
import cloud.pelvorix.demo.RedisOrderValue;
import cloud.pelvorix.demo.Store;
import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.DateUtil;
import cloud.pelvorix.demo.common.HttpUtil;
import cloud.pelvorix.demo.common.RedisUtil;
import cloud.pelvorix.demo.common.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AreaTraceAmountServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AreaTraceAmountServlet.class);
	private HttpUtil httpUtil = HttpUtil.getInstance();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String rtn = null;
		String flag = Constant.CODE_VALID;
		String desc = Constant.CODE_SUCCESS;
		try {
			int limit = Util.getLimit(request);
			// The date is read once per request, so every area prefix names the same day even if
			// the loop runs across midnight.
			long datetime = System.currentTimeMillis();
			String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);
			List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
			Map<String, BigDecimal> sumData = new HashMap<String, BigDecimal>();
			String areas[] = Util.getAreas();
			// Totals are summed over every area prefix, then sorted and cut once after the loop.
			for (String redisArea : areas) {
				// Each prefix joins the configured order-day name, the area and today's date with
				// underscores; the same prefix feeds both the query URL and the key passed
				// alongside it.
				String redisAreaPaidDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + today;

				String urlPrefix = Util.getDataServiceSumUrl();
				String url = urlPrefix + "?prefix=" + redisAreaPaidDay;

				String redisKey = Util.getUser() + Constant.SUM + redisAreaPaidDay;
				Map<String, String> redisContent = Util.getHttpData(url, redisKey);
				// A null or empty result for one area adds nothing, and the loop moves on to the
				// next area.
				if (redisContent != null && redisContent.size() > 0) {
					Map<String, Store> storeMap = RedisUtil.getStoreMap();
					for (Entry<String, String> entry : redisContent.entrySet()) {
						String key = entry.getKey();
						RedisOrderKey redisDayKey = new RedisOrderKey(key);
						String storeId = redisDayKey.getStoreId();
						Store store = storeMap.get(storeId);
						// The grouping key is the store's own area from the store map, not the
						// prefix area being looped over.
						String area = store.getArea();

						String value = entry.getValue();
						RedisOrderValue redisDayValue = new RedisOrderValue(value);
						BigDecimal paid = redisDayValue.getPaid();
						String newKey = area;
						if (sumData.containsKey(newKey)) {
							sumData.put(newKey, paid.add(sumData.get(newKey)));
						} else {
							sumData.put(newKey, paid);
						}
					}
				}
			}

					// sort
					List<Entry<String, BigDecimal>> result = new LinkedList<Entry<String, BigDecimal>>(sumData.entrySet());
					Collections.sort(result, new Comparator<Map.Entry<String, BigDecimal>>() {
						@Override
						// 按照value降序排序
						public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
							BigDecimal i1 = o1.getValue();
							BigDecimal i2 = o2.getValue();
							// Larger totals sort first. compareTo ignores scale, so 5.0 and 5.00
							// count as equal and fall through to the name tie-break. For example
							// A=5.00, B=5.00, C=9.10 sorts as C, A, B, and a limit of 2 returns C
							// and A.
							if (i1.compareTo(i2) > 0) {
								return -1;
							} else if (i1.compareTo(i2) == 0) {
								return o1.getKey().compareTo(o2.getKey());
							} else {
								return 1;
							}
						}
					});

					// 获取前limit个pair
					int i = 0;
					for (Entry<String, BigDecimal> entry : result) {
						// A limit of zero or less yields an empty list.
						if (i < limit) {
							String area = entry.getKey();
							String amount = entry.getValue().toString();
							Map<String, Object> areaAmount = new HashMap<String, Object>();
							areaAmount.put("area", area);
							areaAmount.put("traceAmount", Util.keep2decimals(amount, 1));
							mapList.add(areaAmount);
							i++;
						} else {
							break;
						}
					}

				rtn = Util.returnFromJson(flag, mapList, desc);
		} catch (Exception e) {
			// Any exception in the block replaces the whole list with the error flag, an empty
			// payload and the exception message, so no partial ranking is returned.
			rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
		}

		// The cross-origin headers are set after the try, so both success and error replies carry
		// them; pages from any origin may call the endpoint by GET or POST.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET,POST");
		PrintStream out = new PrintStream(response.getOutputStream());
		out.println(rtn);
	}
}
