/*
 * Returns today's and yesterday's paid totals, summed over all configured areas, as a JSON object
 * with "current" and "yesterday" fields. For each area from Util.getAreas it builds a day-order
 * key for each of the two dates and fetches it through Util.getHttpData. It adds the first field
 * of every returned value into one running BigDecimal per day. After the loop, each total replaces
 * its string default only when positive, and both are passed through Util.keep2decimals. Failures
 * anywhere produce the error JSON instead, and headers and output are written in all cases.
 */
package cloud.pelvorix.demo.servlet;

import cloud.pelvorix.demo.common.Constant;
import cloud.pelvorix.demo.common.DateUtil;
import cloud.pelvorix.demo.common.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class PaidServlet
 */
public class PaidServlet extends HttpServlet {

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
            // One timestamp feeds both date strings, so the two dates come from the same instant
            // even if the request runs across midnight.
            long datetime = System.currentTimeMillis();
            String yPaid = "20123010238";
            String cPaid = "0";

            BigDecimal ylong = BigDecimal.ZERO;
            BigDecimal clong = BigDecimal.ZERO;

            String yesterday = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT, -1);
            String today = DateUtil.getStringDate(new Date(datetime), DateUtil.DEFAULT_DATE_FORMAT);

            String[] areas = Util.getAreas();
            for (String redisArea : areas) {

                // The day-order prefix, the area and the date are joined by underscores; that
                // string is used as the service prefix and, behind the user and SUM constant, as
                // the second getHttpData argument.
                String redisOrderYDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + yesterday;
                String urlPrefix = Util.getDataServiceSumUrl();
                String urlYesterday = urlPrefix + "?prefix=" + redisOrderYDay;
                String redisYesterdayKey =  Util.getUser() + Constant.SUM + redisOrderYDay;
                Map<String, String> yContent = Util.getHttpData(urlYesterday, redisYesterdayKey);
                if (yContent != null && yContent.size() > 0)
                {
                    Iterator iter = yContent.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String value = (String)entry.getValue();
                        // split treats Constant.SPLIT as a regular expression; a value without the
                        // separator yields itself as field 0, and a non-numeric field makes new
                        // BigDecimal throw, which fails the whole request.
                        String[] value_list = value.split(Constant.SPLIT);
                        ylong = ylong.add(new BigDecimal(value_list[0]));
                    }
                }

                // Today's lookup reuses urlPrefix from the block above and runs inside the same
                // area loop, so both totals cover the same set of areas.
                String redisOrderTDay = Util.getRedisOrderDay() + "_" + redisArea + "_" + today;
                String urlToday = urlPrefix + "?prefix=" + redisOrderTDay;
                String redisTodayKey =  Util.getUser() + Constant.SUM + redisOrderTDay;
                Map<String, String> cContent = Util.getHttpData(urlToday, redisTodayKey);
                if (cContent != null && cContent.size() > 0)
                {
                    Iterator iter = cContent.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String value = (String)entry.getValue();
                        String[] value_list = value.split(Constant.SPLIT);
                        clong = clong.add(new BigDecimal(value_list[0]));
                    }
                }
            }

            // 将结果BigDecimal转为String
            if (clong.compareTo(BigDecimal.ZERO) > 0) {
                cPaid = clong.toString();
            }

            // Likewise, yPaid keeps its initial value unless the summed total for that date is
            // positive.
            if (ylong.compareTo(BigDecimal.ZERO) > 0) {
                yPaid = ylong.toString();
            }

            Map<String, Object> dataMap = new HashMap<String, Object>();
            // keep2decimals returns a BigDecimal, so the JSON carries the formatted numbers rather
            // than the raw strings.
            dataMap.put("current", Util.keep2decimals(cPaid, 1));
            dataMap.put("yesterday", Util.keep2decimals(yPaid, 1));

            rtn = Util.returnFromJson(flag, dataMap, desc);

        } catch (Exception e) {
            // The data part is an empty string here and the exception message becomes the
            // description.
            rtn = Util.returnFromJson(Constant.CODE_ERROR, "", e.getMessage());
        }

        response.setHeader("Access-Control-Allow-Origin","*");
        response.setHeader("Access-Control-Allow-Methods","GET,POST");
        PrintStream out = new PrintStream(response.getOutputStream());
        out.println(rtn);

    }
}
