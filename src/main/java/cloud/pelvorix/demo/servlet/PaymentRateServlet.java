/*
 * Reports each payment method's share of today's order count as a JSON list of channel and rate
 * pairs. doGet fetches today's payment-day sums, parses each entry's key with RedisPaymentKey and
 * its value with RedisOrderValue, and adds the order numbers per payment method in sumData while
 * keeping an overall total. A second pass divides each method's count by that total to two
 * decimals. When the service returns nothing, an empty list goes out with the success flag, and
 * exceptions produce the error JSON.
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
 * Servlet implementation class PaymentRateServlet
 */
public class PaymentRateServlet extends HttpServlet {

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
            // Only today's date goes into the key, so the rates describe the current day's entries
            // alone.
            String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);

            String redisPaymentCountDay = Util.getRedisPaymentDay() + "_" + today;
            String urlPrefix = Util.getDataServiceSumUrl();
            String url = urlPrefix + "?prefix=" + redisPaymentCountDay;
            String redisKey =  Util.getUser() + Constant.SUM + redisPaymentCountDay;
            Map<String, String> redisContent = Util.getHttpData(url, redisKey);
            List<Map<String, Object>> mapList = new ArrayList<>();
            // Keyed by payment method, so several raw entries that share a method collapse into
            // one count.
            Map<String, Long> sumData = new HashMap<>();

            if (redisContent != null && redisContent.size() > 0) {
                long sumPaymentCount = 0L;
                Iterator iter = redisContent.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String)entry.getKey();

                    RedisPaymentKey redisDayKey = new RedisPaymentKey(key);
                    String payment = redisDayKey.getPayment();

                    String value = (String)entry.getValue();

                    RedisOrderValue redisDayValue = new RedisOrderValue(value);
                    // ordernum is a boxed Long; the additions below unbox it, so a null order
                    // number would throw and send the error response.
                    Long ordernum = redisDayValue.getOrderNum();

                    String newKey = payment; // 此处只统计支付方式的交易笔数
                    if (sumData.containsKey(newKey)) {
                        sumData.put(newKey, ordernum+sumData.get(newKey));
                    } else {
                        sumData.put(newKey, ordernum);
                    }

                    // The overall total is built in the same pass, so every rate below shares one
                    // denominator.
                    sumPaymentCount += ordernum;
                }

                iter = sumData.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String payment = (String)entry.getKey();
                    BigDecimal count = new BigDecimal((Long)entry.getValue());

                    // RoundingMode.UP rounds away from zero at two decimals: 1 order of 3 gives
                    // 0.34 and 2 of 3 give 0.67, so the rates can add up to slightly more than 1.
                    BigDecimal rate = count.divide(new BigDecimal(sumPaymentCount),2, RoundingMode.UP);

                    Map<String, Object> paymentRate = new HashMap<String, Object>();
                    paymentRate.put("channel", payment);
                    paymentRate.put("rate",rate);

                    // List order follows HashMap iteration, so entries are not sorted by channel
                    // or by rate.
                    mapList.add(paymentRate);
                }
            }

            rtn =  Util.returnFromJson(flag, mapList, desc);
        } catch (Exception e) {
            // The data part is an empty string and the exception message becomes the description.
            rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
        }

        response.setHeader("Access-Control-Allow-Origin","*");
        response.setHeader("Access-Control-Allow-Methods","GET,POST");
        PrintStream out = new PrintStream(response.getOutputStream());
        out.println(rtn);

    }
}
