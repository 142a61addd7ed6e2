/*
 * Ranks goods by today's order count, optionally within one area, and returns the top entries with
 * their catalogue details. doGet gathers each area's summed order entries. When an entry's store
 * area passes the filter, it adds the entry's count to a running total keyed by goods ID. It then
 * sorts those totals and, for the first limit goods, looks up name, category, brand and price in
 * the goods map.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.Goods;
import cloud.pelvorix.demo.RedisOrderKey;
import cloud.pelvorix.demo.RedisOrderValue;
import cloud.pelvorix.demo.Store;
import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.DateUtil;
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

public class HotGoodsServlet extends HttpServlet {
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
			String queryArea = Util.getArea(request);
			List<Map<String, Object>> sortList = new ArrayList<Map<String, Object>>();
			long datetime = System.currentTimeMillis();
			// Taken once per request, so all area prefixes refer to the same day.
			String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);
			// sumData spans all areas; the sort and cut run once after the loop.
			Map<String, Long> sumData = new HashMap<String, Long>();
			String areas[] = Util.getAreas();
			for (String redisArea : areas) {
				String redisOrderDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + today;

				String urlPrefix = Util.getDataServiceSumUrl();
				String url = urlPrefix + "?prefix=" + redisOrderDay;

				String redisKey = Util.getUser() + Constant.SUM + redisOrderDay;

				// The query URL and the accompanying key are both built from the same prefix of
				// order-day name, area and date.
				Map<String, String> redisContent = Util.getHttpData(url, redisKey);
				if (redisContent != null && redisContent.size() > 0) {
					Map<String, Store> storeMap = RedisUtil.getStoreMap();
					for (Entry<String, String> entry : redisContent.entrySet()) {
						String key = entry.getKey();
						RedisOrderKey redisDayKey = new RedisOrderKey(key);
						String goodsId = redisDayKey.getGoodsId();
						String storeId = redisDayKey.getStoreId();

						Store store = storeMap.get(storeId);
						// Only the store is needed during accumulation; goods details are looked
						// up later, and only for ranked entries that make the cut.
						String area = store.getArea();
						String value = entry.getValue();
						RedisOrderValue redisDayValue = new RedisOrderValue(value);
						Long count = redisDayValue.getCount();
						String newKey = goodsId;

						// Constant.ALL counts every area; otherwise an entry is kept only when its
						// store's area equals the queried one.
						if (Constant.ALL.equals(queryArea)) {
							if (sumData.containsKey(newKey)) {
								sumData.put(newKey, count + sumData.get(newKey));
							} else {
								sumData.put(newKey, count);
							}
						} else {
							if (area.equals(queryArea)) {
								if (sumData.containsKey(newKey)) {
									sumData.put(newKey, count + sumData.get(newKey));
								} else {
									sumData.put(newKey, count);
								}
							} else {
								continue;
							}

						}
					}
				}
			}

					// sort
					List<Entry<String, Long>> result = new LinkedList<Entry<String, Long>>(sumData.entrySet());
					Collections.sort(result, new Comparator<Map.Entry<String, Long>>() {
						@Override
						public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {
							Long i1 = o1.getValue();
							Long i2 = o2.getValue();
							// Higher counts sort first. Equality is tested on longValue because ==
							// on two Long objects compares references, which would miss equal
							// counts outside the small cached range and skip the goods-ID
							// tie-break. For example g2=7, g1=7, g3=4 sorts as g1, g2, g3.
							if (i1 > i2) {
								return -1;
							} else if (i1.longValue() == i2.longValue()) {
								return o1.getKey().compareTo(o2.getKey());
							} else {
								return 1;
							}
						}
					});

					int i = 0;
					// The goods map is read once, after ranking, and reused for every emitted row.
					Map<String, Goods> goodsMap = RedisUtil.getGoodsMap();
					for (Entry<String, Long> entry : result) {
						// At most limit rows are produced, and the loop stops at the first entry
						// past that count.
						if (i < limit) {
							String goodsId = entry.getKey();
							Goods good = goodsMap.get(goodsId);
							long count = entry.getValue();
							// Each ranked goods ID must exist in the goods map; a miss throws and
							// turns the whole reply into an error.
							String goodsName = good.getGoodsName();
							String category = good.getCategory();
							String brand = good.getBrand();
							BigDecimal price = good.getPrice();
							Map<String, Object> countMap = new HashMap<String, Object>();
							countMap.put("goodsId", goodsId);
							countMap.put("goodsName", goodsName);
							countMap.put("category", category);
							countMap.put("brand", brand);
							countMap.put("price", price);
							countMap.put("orderCount", count);
							sortList.add(countMap);
							i++;
						} else {
							break;
						}
					}
			rtn = Util.returnFromJson(flag, sortList, desc);
		} catch (Exception e) {
			rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
		}
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET,POST");
		PrintStream out = new PrintStream(response.getOutputStream());
		out.println(rtn);
	}
}
