/*
 * Wraps one pooled Apache HttpClient behind a lazily created singleton and fetches URLs with GET,
 * returning the body text. The holder class creates the instance on the first getInstance call,
 * whose constructor builds the connection pool; getHttp then reuses that one client for every
 * request.
 */
package cloud.pelvorix.demo.common;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpUtil {

    public Logger logger = Logger.getLogger(HttpUtil.class);

    public CloseableHttpClient httpClient;

    private HttpUtil() {
        initHttpClient();
    }

    private static class SingletonHolder {
        private static final HttpUtil instance = new HttpUtil();
    }

    public static HttpUtil getInstance() {
        return SingletonHolder.instance;
    }

    public void initHttpClient() {

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // Up to 5000 connections in total and 100 per host route.
        cm.setMaxTotal(5000);
        cm.setDefaultMaxPerRoute(100);
        httpClient = HttpClients.custom().setConnectionManager(cm).build();

    }

    public String getHttp(String url) {

        HttpGet httpget = new HttpGet(url);
        String json = null;
        try {
            HttpResponse response = httpClient.execute(httpget);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body is decoded as UTF-8 and trimmed; null comes back when there is no
                // entity or an exception was logged.
                json = EntityUtils.toString(entity, "UTF-8").trim();
            }

        } catch (ClientProtocolException e) {
            logger.error("ClientProtocolException, url:" + url, e);

        } catch (IOException e) {
            logger.error("IOException, url:" + url, e);
        } finally {
            // Runs on every path, ending the request whether or not the body was read.
            httpget.abort();

        }
        return json;
    }

}
