/*
 * Ranks stores by today's paid amount and returns each ranked store with its name, location and
 * coordinates. doGet builds, sorts and cuts a separate total for each area prefix rather than one
 * overall ranking. The reply therefore joins up to limit stores from each area, in the order
 * Util.getAreas lists them. Within an area, paid amounts are summed per store ID and filtered by
 * the requested area unless it is Constant.ALL.
 */
package cloud.pelvorix.demo.servlet;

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

public class HotStoreServlet extends HttpServlet {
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
			String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);
			String areas[] = Util.getAreas();
			for (String redisArea : areas) {
				String redisStorePaidDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + today;
				// Created inside the loop, so totals reset for every area prefix; with two areas
				// and a limit of 3 the reply can hold up to 6 stores.
				Map<String, BigDecimal> sumData = new HashMap<String, BigDecimal>();

				String urlPrefix = Util.getDataServiceSumUrl();
				String url = urlPrefix + "?prefix=" + redisStorePaidDay;

				String redisKey = Util.getUser() + Constant.SUM + redisStorePaidDay;
				Map<String, String> redisContent = Util.getHttpData(url, redisKey);
				if (redisContent != null && redisContent.size() > 0) {
					// The same store map serves both the area check during accumulation and the
					// details of ranked stores below.
					Map<String, Store> storeMap = RedisUtil.getStoreMap();
					for (Entry<String, String> entry : redisContent.entrySet()) {
						String key = entry.getKey();
						RedisOrderKey redisDayKey = new RedisOrderKey(key);
						String storeId = redisDayKey.getStoreId();

						Store store = storeMap.get(storeId);
						String area = store.getArea();
						String value = entry.getValue();
						RedisOrderValue redisDayValue = new RedisOrderValue(value);
						BigDecimal paid = redisDayValue.getPaid();
						String newKey = storeId;

						// Constant.ALL keeps every entry; any other value keeps only stores whose
						// area matches exactly.
						if (Constant.ALL.equals(queryArea)) {
							if (sumData.containsKey(newKey)) {
								sumData.put(newKey, paid.add(sumData.get(newKey)));
							} else {
								sumData.put(newKey, paid);
							}
						} else {
							if (area.equals(queryArea)) {
								if (sumData.containsKey(newKey)) {
									sumData.put(newKey, paid.add(sumData.get(newKey)));
								} else {
									sumData.put(newKey, paid);
								}
							} else {
								continue;
							}
						}
					}
					// sort
					List<Entry<String, BigDecimal>> result = new LinkedList<Entry<String, BigDecimal>>(sumData.entrySet());
					// Sorting and cutting run inside this branch, so an area whose fetch returns
					// nothing adds no rows at all.
					Collections.sort(result, new Comparator<Map.Entry<String, BigDecimal>>() {
						@Override
						public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
							BigDecimal i1 = o1.getValue();
							BigDecimal i2 = o2.getValue();
							// Larger paid totals come first, and equal ones fall back to ascending
							// store ID; compareTo ignores scale, so 8.0 and 8.00 tie. For example
							// s2=8.00, s1=8.0, s3=12.50 sorts as s3, s1, s2.
							if (i1.compareTo(i2) > 0) {
								return -1;
							} else if (i1.compareTo(i2) == 0) {
								return o1.getKey().compareTo(o2.getKey());
							} else {
								return 1;
							}
						}
					});

					int i = 0;
					for (Entry<String, BigDecimal> entry : result) {
						if (i < limit) {
							String storeId = entry.getKey();
							Store store = storeMap.get(storeId);
							BigDecimal amount = entry.getValue();
							String storeName = store.getStoreName();
							String province = store.getProvince();
							String city = store.getCity();
							String area = store.getArea();
							String longitude = store.getLongitude();
							String latitude = store.getLatitude();
							// Coordinates go out as a two-element array, longitude first and
							// latitude second.
							String lnglat[] = { longitude, latitude };

							Map<String, Object> countMap = new HashMap<String, Object>();
							countMap.put("storeId", storeId);
							countMap.put("storeName", storeName);
							countMap.put("provence", province);
							countMap.put("city", city);
							countMap.put("area", area);
							countMap.put("lnglat", lnglat);
							// The formatted amount is converted with toString, so traceAmount is
							// sent as text.
							countMap.put("traceAmount", Util.keep2decimals(amount.toString(), 1).toString());
							sortList.add(countMap);
							i++;
						} else {
							break;
						}
					}
				}
			}
			// Rows are already in per-area rank order; no sort is applied across areas.
			rtn = Util.returnFromJson(flag, sortList, desc);
		} catch (Exception e) {
			// An exception in any area discards rows gathered for earlier areas and answers with
			// the error flag and message.
			rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
		}

		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET,POST");
		PrintStream out = new PrintStream(response.getOutputStream());
		out.println(rtn);
	}
}
