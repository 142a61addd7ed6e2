/*
 * Serves a JSON list of stores with their per-minute trade amount and order count, answering GET
 * and POST alike. doGet walks every store from RedisUtil.getStoreMap and can narrow them to the
 * area named by the "area" environment variable. For each store it fetches sums through
 * Util.getHttpData and drops stores whose amount and count are both zero, then adds one record per
 * remaining store. An exception anywhere replaces the whole list with an error response, and the
 * CORS headers and output are written in either case.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.Store;
import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.RedisUtil;
import cloud.pelvorix.demo.common.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MinuteCountAmountServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String rtn = null;
        String flag = Constant.CODE_VALID;
        String desc = Constant.CODE_SUCCESS;
        // Read once per request; when the variable is unset, the filter below is skipped and
        // stores from every area are listed.
        String showArea = System.getenv("area");

        try {

            Map<String, Store> storeMap = RedisUtil.getStoreMap();
            String redisStoreAmountCountMinute = Util.getRedisStoreAmountCountMinute();

            List<Map<String, Object>> mapList = new ArrayList<>();
            for (Map.Entry<String, Store> entry : storeMap.entrySet()) {
                String storeId = entry.getKey();
                Store store = entry.getValue();

                String storeName = store.getStoreName();
                String province = store.getProvince();
                String city = store.getCity();
                String area = store.getArea();

                if (showArea != null  && !area.equals(showArea)) {
                    // 不显示其他地区的店的实时交易额
                    continue;
                }

                String longitude = store.getLongitude();
                String latitude = store.getLatitude();
                String[] lnglat = {longitude, latitude};
                // Defaults used when the data service returns nothing for this store, so such a
                // store is then dropped by the zero check below.
                String paid = "0.0";
                long num = 0L;

                // The store id is appended to the minute prefix with an underscore; the same
                // string is sent as the URL prefix and, behind the user and SUM constant, as the
                // second argument of getHttpData.
                String storeKey = redisStoreAmountCountMinute + "_" + storeId;
                String urlPrefix = Util.getDataServiceSumUrl();
                String url = urlPrefix + "?prefix=" + storeKey;
                String redisKey =  Util.getUser() + Constant.SUM + storeKey;
                Map<String, String> redisContent = Util.getHttpData(url, redisKey);
                if (redisContent != null && redisContent.size() > 0) {
                    paid = redisContent.get("amount");
                    // Long.valueOf throws if "num" is missing or not numeric, and the outer catch
                    // then abandons the whole list rather than just this store.
                    num = Long.valueOf(redisContent.get("num"));
                }

                // compareTo is used for the zero test because it ignores scale, so 0.00 and 0 both
                // count as zero where equals would not.
                BigDecimal bg_paid = Util.keep2decimals(paid, 1);
                if (bg_paid.compareTo(BigDecimal.ZERO) == 0
                    && num == 0) {
                    continue; // 对于当前交易额为空的店，不显示给大屏
                }

                Map<String, Object> countMap = new HashMap<String, Object>();
                countMap.put("storeId", storeId);
                countMap.put("storeName", storeName);
                countMap.put("provence", province);
                countMap.put("city", city);
                countMap.put("area", area);
                countMap.put("lnglat", lnglat);
                countMap.put("traceAmount", bg_paid); // 实时交易额
                countMap.put("orderCount", num);

                mapList.add(countMap);
            }

            rtn = Util.returnFromJson(flag, mapList, desc);

        } catch (Exception e) {
            // On failure the data part is an empty string and the exception message becomes the
            // description.
            rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
        }

        response.setHeader("Access-Control-Allow-Origin","*");
        response.setHeader("Access-Control-Allow-Methods","GET,POST");
        PrintStream out = new PrintStream(response.getOutputStream());
        // println writes the JSON text followed by a line separator.
        out.println(rtn);

    }
}
