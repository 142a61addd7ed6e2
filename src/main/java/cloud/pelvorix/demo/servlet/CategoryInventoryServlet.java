/*
 * Reports current inventory totals per goods category, optionally limited to one area, ordered
 * from smallest to largest. doGet fetches the inventory map from the data service and splits each
 * key into goods and store IDs. It looks both up in the goods and store maps and adds the quantity
 * into the category's total when the store's area passes the filter. All matching categories are
 * returned, with no limit applied.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.Goods;
import cloud.pelvorix.demo.Store;
import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.RedisUtil;
import cloud.pelvorix.demo.common.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategoryInventoryServlet extends HttpServlet {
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
			// Constant.ALL disables the area filter; any other value keeps only stores whose area
			// equals it exactly.
			String queryArea = Util.getArea(request);
			String redisInventoryKey = Util.getUser() + Util.getRedisInventoryKey();
			String url = Util.getDataServiceInventoryUrl();

			Map<String, String> redisContent = Util.getHttpData(url, redisInventoryKey);
			Map<String, Long> categoryInventory = new HashMap<String, Long>();
			List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

			Map<String, Long> sumData = new HashMap<String, Long>();
			if (redisContent != null && redisContent.size() > 0) {
				Map<String, Goods> goodsMap = RedisUtil.getGoodsMap();
				Map<String, Store> storeMap = RedisUtil.getStoreMap();
				for (Entry<String, String> entry : redisContent.entrySet()) {
					// Each key holds the goods ID first and the store ID second, joined by
					// Constant.SPLIT; a key with fewer than two parts throws and becomes an error
					// reply.
					String ids[] = entry.getKey().split(Constant.SPLIT);
					String goodsId = ids[0];
					String storeId = ids[1];
					Goods good = goodsMap.get(goodsId);
					// Both lookups run before the area check, so every key's goods and store must
					// resolve even when the filter would drop the entry.
					Store store = storeMap.get(storeId);
					String area = store.getArea();

					String category = good.getCategory();
					String newKey = category;

					// The value is parsed as a whole number; a non-numeric value throws
					// NumberFormatException, which the catch turns into an error reply.
					long inventory = Long.valueOf(entry.getValue());
					if (Constant.ALL.equals(queryArea)) {
						if (categoryInventory.containsKey(newKey)) {
							categoryInventory.put(newKey, inventory + categoryInventory.get(newKey));
						} else {
							categoryInventory.put(newKey, inventory);
						}
					} else {
						if (area.equals(queryArea)) {
							if (categoryInventory.containsKey(newKey)) {
								categoryInventory.put(newKey, inventory + categoryInventory.get(newKey));
							} else {
								categoryInventory.put(newKey, inventory);
							}
						}

					}
				}

				// sort
				if (categoryInventory != null && categoryInventory.size() > 0) {
					List<Entry<String, Long>> result = new LinkedList<Entry<String, Long>>(categoryInventory.entrySet());
					Collections.sort(result, new Comparator<Map.Entry<String, Long>>() {
						@Override
						// 按照value升序排序
						public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {
							long i1 = o1.getValue();
							long i2 = o2.getValue();
							// Equal stock falls back to ordering by category name; for example
							// X=3, Y=3, Z=1 sorts as Z, X, Y.
							if (i1 < i2) {
								return -1;
							} else if (i1 == i2) {
								return o1.getKey().compareTo(o2.getKey());
							} else {
								return 1;
							}
						}
					});

					for (Entry<String, Long> entry : result) {
						String category = entry.getKey();
						long inventory = entry.getValue();
						Map<String, Object> categoryImap = new HashMap<String, Object>();
						categoryImap.put("category", category);
						categoryImap.put("inventory", inventory);
						mapList.add(categoryImap);
					}
				}
			}

			rtn = Util.returnFromJson(flag, mapList, desc);
		} catch (Exception e) {
			// An exception anywhere above drops the partial list and answers with the error flag
			// and the exception message instead.
			rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
		}
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET,POST");
		PrintStream out = new PrintStream(response.getOutputStream());
		out.println(rtn);
	}
}
