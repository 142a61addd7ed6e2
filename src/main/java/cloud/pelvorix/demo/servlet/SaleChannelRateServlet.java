/*
 * Reports each sales channel's share of today's order count as a JSON list of channel and rate
 * pairs. doGet reads today's payment-day sums and parses each entry's key with RedisPaymentKey to
 * get the sales channel and its value with RedisOrderValue to get an order number. Order numbers
 * are added per channel in sumData, with an overall total kept in the same loop. A second pass
 * turns each channel's count into a two-decimal share of that total. An empty service reply yields
 * an empty successful list, and exceptions yield the error JSON.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.RedisOrderValue;
import cloud.pelvorix.demo.RedisPaymentKey;
import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.DateUtil;
import cloud.pelvorix.demo.common.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class SaleChannelRateServlet
 */
public class SaleChannelRateServlet extends HttpServlet {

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

        try {
            long datetime = System.currentTimeMillis();
            String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);

            // The key uses the same payment-day prefix as PaymentRateServlet; only the field taken
            // from each key for grouping differs.
            String redisSaleChannelCountDay = Util.getRedisPaymentDay() + "_" + today;
            String urlPrefix = Util.getDataServiceSumUrl();
            String url = urlPrefix + "?prefix=" + redisSaleChannelCountDay;
            String redisKey =  Util.getUser() + Constant.SUM + redisSaleChannelCountDay;
            Map<String, String> redisContent = Util.getHttpData(url, redisKey);

            List<Map<String, Object>> mapList = new ArrayList<>();
            // Keyed by sales channel; entries that differ in other key parts but share a channel
            // are merged here.
            Map<String, Long> sumData = new HashMap<>();

            if (redisContent != null && redisContent.size() > 0) {
                long sumPaymentCount = 0L;
                Iterator iter = redisContent.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String)entry.getKey();

                    RedisPaymentKey redisDayKey = new RedisPaymentKey(key);
                    String channel = redisDayKey.getSaleChannel();

                    String value = (String)entry.getValue();

                    RedisOrderValue redisDayValue = new RedisOrderValue(value);
                    // The boxed Long is unboxed by the additions below, so a null order number
                    // would end in the error response.
                    Long ordernum = redisDayValue.getOrderNum();

                    String newKey = channel;
                    if (sumData.containsKey(newKey)) {
                        sumData.put(newKey, ordernum+sumData.get(newKey));
                    } else {
                        sumData.put(newKey, ordernum);
                    }

                    // Summing in this pass gives every channel's rate the same denominator.
                    sumPaymentCount += ordernum;
                }

                iter = sumData.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String saleChannel = (String)entry.getKey();
                    BigDecimal count = new BigDecimal((Long)entry.getValue());

                    // Shares are rounded up at two decimals, e.g. counts 5, 3 and 2 of 10 give
                    // 0.50, 0.30 and 0.20 exactly, but 1 of 6 gives 0.17, so rounded rates can sum
                    // above 1.
                    BigDecimal rate = count.divide(new BigDecimal(sumPaymentCount),2, RoundingMode.UP);

                    Map<String, Object> channelRate = new HashMap<String, Object>();
                    channelRate.put("channel", saleChannel);
                    channelRate.put("rate",rate);

                    // Entries appear in HashMap iteration order, not sorted by channel or rate.
                    mapList.add(channelRate);
                }
            }

            rtn =  Util.returnFromJson(flag, mapList, desc);
        } catch (Exception e) {
            // The data part is an empty string and the exception message is sent as the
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
