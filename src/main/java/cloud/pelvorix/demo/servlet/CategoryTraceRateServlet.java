/*
 * Reports each goods category's share of today's order count, optionally restricted to one area.
 * doGet walks the per-area order prefixes, resolves each entry's goods to a category and its store
 * to an area, and accumulates per-category counts. It keeps a running grand total over the same
 * entries. Each category's count divided by that total becomes its rate in the JSON reply.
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategoryTraceRateServlet extends HttpServlet {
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
			String queryArea = Util.getArea(request);
			long datetime = System.currentTimeMillis();
			String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);
			List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
			Map<String, Long> sumData = new HashMap<String, Long>();
			String areas[] = Util.getAreas();
			// The grand total counts only entries that pass the area filter, so rates are shares
			// within the queried area.
			long sumCategory = 0L;
			for (String redisArea : areas) {
				String redisGoodsCategoryCountDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + today;

				String urlPrefix = Util.getDataServiceSumUrl();
				String url = urlPrefix + "?prefix=" + redisGoodsCategoryCountDay;

				String redisKey = Util.getUser() + Constant.SUM + redisGoodsCategoryCountDay;

				Map<String, String> redisContent = Util.getHttpData(url, redisKey);
				if (redisContent != null && redisContent.size() > 0) {
					Map<String, Goods> goodsMap = RedisUtil.getGoodsMap();
					Map<String, Store> storeMap = RedisUtil.getStoreMap();
					for (Entry<String, String> entry : redisContent.entrySet()) {
						String key = entry.getKey();
						RedisOrderKey redisDayKey = new RedisOrderKey(key);
						String storeId = redisDayKey.getStoreId();
						String goodsId = redisDayKey.getGoodsId();
						Goods goods = goodsMap.get(goodsId);
						// Goods and store are resolved before the filter, so every entry must map
						// to known goods and a known store even if its area is later skipped.
						String category = goods.getCategory();
						Store store = storeMap.get(storeId);
						String area = store.getArea();

						String value = entry.getValue();
						RedisOrderValue redisDayValue = new RedisOrderValue(value);
						Long count = redisDayValue.getCount();
						String newKey = category;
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
								// Skipping here also skips the grand-total update below, which
								// keeps filtered-out areas out of the denominator.
								continue;
							}
						}
						sumCategory += count;
					}
				}
			}

			// Rows come out in HashMap iteration order, with no sort applied. With no matching
			// entries this loop never runs and the list is empty, so the division below is never
			// reached.
			for (Entry<String, Long> entry : sumData.entrySet()) {
				String category = entry.getKey();
				BigDecimal count = new BigDecimal(entry.getValue());
				// Rates keep two decimals and round away from zero, so they can sum past 1: counts
				// 1 and 2 out of 3 give 0.34 and 0.67. If every counted value is zero, the total
				// is zero and the division throws ArithmeticException, which becomes an error
				// reply.
				BigDecimal rate = count.divide(new BigDecimal(sumCategory), 2, RoundingMode.UP);
				Map<String, Object> categoryRate = new HashMap<String, Object>();
				categoryRate.put("category", category);
				categoryRate.put("rate", rate);
				mapList.add(categoryRate);
			}
			rtn = Util.returnFromJson(flag, mapList, desc);
		} catch (Exception e) {
			rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
		}
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET,POST");
		PrintStream out = new PrintStream(response.getOutputStream());
		out.println(rtn);
	}
}
