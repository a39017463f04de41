/*
 * Sends HTTP requests through HttpURLConnection and returns the outcome as an HttpResponse instead
 * of throwing. get and post add a signed query string to the URL and read the reply as text.
 * download streams a 200 reply into a file and can be stopped through a cancel flag. For every
 * call, the caller fills a RequestParams, openConnection configures the connection, the method
 * reads the status and body, and the finally block disconnects and closes the streams. Logging
 * needs both the static debugEnabled flag and the per-request logEnabled flag, while the static
 * signKey is the default signing key for buildSignedQuery.
 */
package com.cylara.https;

import android.text.TextUtils;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.utils.BSHttp;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;
import com.cylara.utils.CryptoUtil;
import com.cylara.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;


public final class HttpHelper {

    private static String TAG = "HttpHelper";

    private static boolean debugEnabled = false;
    /**
     * Default key for buildSignedQuery when the caller passes none; setSignKey replaces it only
     * with a non-empty value.
     */
    private static String signKey = loadSignKey();

    private static final String PRIMARY_CODE = StringUtils.decode(new byte[]{});
    private static final String ALT_CODE_A = StringUtils.decode(new byte[]{});
    private static final String ALT_CODE_B = StringUtils.decode(new byte[]{});
    public static final String DEFAULT_RESULT = StringUtils.decode(new byte[]{});

    static {
        StringUtils.decode(new byte[]{});
    }

    /**
     * Mutable request description: get, post and download write the method and body back into it,
     * so a reused instance carries those values into the next call.
     */
    public static final class RequestParams {

        public final String url;
        public final int timeout;
        /**
         * openConnection skips entries whose key or value is empty; the download overload may set
         * this to null, which openConnection also accepts.
         */
        public Map<String, String> headers = new HashMap<String, String>();
        public String method;
        /**
         * buildSignedQuery changes this map in place by adding a timestamp entry, so the caller's
         * map grows after each get or post.
         */
        public Map<String, String> params = new HashMap<String, String>();
        public boolean logEnabled;
        public byte[] body;
        public File file;
        /**
         * download checks this before reading each 64 KiB chunk, so a cancel takes effect at the
         * next read, not in the middle of one.
         */
        public boolean cancelled;

        public RequestParams(String method, String url,  int timeout) {
            this.method = method;
            this.url = url;
            // Timeouts below one second are raised, e.g. 500 becomes 1000 ms, and the value is
            // used for both the connect and read timeouts.
            this.timeout = timeout < 1000 ? 1000 : timeout;

            // Takes the debug flag as it is at construction; logging also needs debugEnabled to be
            // true when the request runs.
            logEnabled = isDebug();
        }

        public RequestParams(String url,  int timeout) {
            // An empty method lets post default to POST and download default to GET; get always
            // sets GET itself.
            this("", url, timeout);
        }
    }

    public static final class HttpResponse {

        /**
         * Stays -1 when no response code was read, for example after a connect failure.
         */
        public int statusCode = -1;
        public String url;
        public String body;
        /**
         * The connection is already disconnected by the time the caller receives the response.
         */
        public HttpURLConnection connection;

        @Override
        public String toString() {
            return new StringBuilder("[")
                    .append(statusCode)
                    .append("] ")
                    .append(body)
                    .toString();
        }
    }

    /**
     * Configures the connection without opening it; the url argument may already include the
     * signed query string.
     */
    private static HttpURLConnection openConnection(String url, RequestParams requestParams) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(BSHttp.HOSTNAME_VERIFIER);
        }
        conn.setRequestMethod(requestParams.method);
        conn.setDoInput(true);
        // Output is enabled for every method except GET, so post can write its body.
        conn.setDoOutput("GET".equals(requestParams.method) ? false : true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(requestParams.timeout);
        conn.setReadTimeout(requestParams.timeout);
        conn.setRequestProperty("Host", new URL(url).getHost());
        if (requestParams.headers != null) {
            for (Map.Entry<String, String> entry : requestParams.headers.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                    conn.setRequestProperty(key, val);
                }
            }
        }

        if (requestParams.logEnabled && debugEnabled) {
            Log.info(TAG, connectionTag(conn) + "[" + conn.getRequestMethod() + "] " + conn.getURL());
        }
        return conn;
    }

    /**
     * getInputStream throws for error statuses such as 404, so the error stream is used instead;
     * that can still be null, which callers check.
     */
    private static InputStream getResponseStream(HttpResponse response) {
        InputStream stream = null;
        try {
            stream = response.connection.getInputStream();
        } catch (IOException e) {
            stream = response.connection.getErrorStream();
        }
        return stream;
    }

    public static HttpResponse get(RequestParams requestParams) {

        HttpResponse httpResponse = new HttpResponse();
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            requestParams.method = "GET";
            httpResponse.url = requestParams.url;
            // params starts as an empty map, so a query with a timestamp and sign is added even
            // when the caller set no parameters.
            if (requestParams.params != null) {
                String query = buildSignedQuery(requestParams.params, null);
                httpResponse.url += "?" + query;
            }

            connection = openConnection(httpResponse.url, requestParams);
            httpResponse.connection = connection;
            // getResponseCode sends the request and waits for the reply, so the status is set
            // before any body is read.
            httpResponse.statusCode = connection.getResponseCode();

            is = getResponseStream(httpResponse);
            if (is != null) {
                // Each line gets a trailing "\n", so CRLF line endings become "\n" and a non-empty
                // body always ends with a newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line);
                    buf.append("\n");
                }

                httpResponse.body = buf.toString();

                if (requestParams.logEnabled && debugEnabled) {
                    Log.info(TAG, connectionTag(connection) + httpResponse);
                }
            }
        }
        catch (Exception e) {
            // Any failure is only logged: statusCode keeps whatever value it had reached, and body
            // stays null.
            Log.error(TAG, connectionTag(connection) + '[' + httpResponse.url + "] " + e);
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            IoUtils.closeQuietly(is);
        }
        return httpResponse;
    }

    public static HttpResponse post(RequestParams requestParams) {

        HttpResponse httpResponse = new HttpResponse();
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            // Only an empty method is replaced, so a caller-set method such as PUT is kept and
            // still gets a body.
            if (TextUtils.isEmpty(requestParams.method)) {
                requestParams.method = "POST";
            }
            if (requestParams.body == null) {
                // An empty array makes the request carry a zero-length body instead of failing on
                // write.
                requestParams.body = new byte[0];
            }
            httpResponse.url = requestParams.url;
            if (requestParams.params != null) {
                String query = buildSignedQuery(requestParams.params, null);
                httpResponse.url += "?" + query;
            }

            connection = openConnection(httpResponse.url, requestParams);
            httpResponse.connection = connection;

            if (requestParams.logEnabled && debugEnabled) {
                Log.info(TAG, connectionTag(connection) + ' ' + new String(requestParams.body));
            }

            // The body must be fully written before getResponseCode, which completes the request
            // and reads the reply.
            connection.connect();
            os = connection.getOutputStream();
            os.write(requestParams.body);

            httpResponse.statusCode = connection.getResponseCode();

            is = getResponseStream(httpResponse);
            if (is != null) {
                // No charset is given here, so the platform default is used, unlike the UTF-8
                // reader in get.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line).append("\n");
                }

                httpResponse.body = buf.toString();

                if (requestParams.logEnabled && debugEnabled) {
                    Log.info(TAG, connectionTag(connection) + httpResponse);
                }
            }
        }
        catch (Exception e) {
            Log.error(TAG, connectionTag(connection) + '[' + httpResponse.url + "] " + e);
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(os);
        }

        return httpResponse;
    }

    /**
     * Convenience overload that builds GET parameters for the target file; headers may be null.
     */
    public static HttpResponse download(String url, int timeout,  File file, Map<String, String> headers) {
        RequestParams requestParams = new RequestParams("GET", url, timeout);
        requestParams.file = file;
        requestParams.headers = headers;
        return download(requestParams);
    }

    public static HttpResponse download(RequestParams requestParams) {
        HttpResponse resp = new HttpResponse();
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if (TextUtils.isEmpty(requestParams.method)) {
                requestParams.method = "GET";
            }
            resp.url = requestParams.url;

            connection = openConnection(resp.url, requestParams);
            resp.connection = connection;
            connection.setRequestProperty("Connection", "Close");
            connection.connect();
            resp.statusCode = connection.getResponseCode();
            // Any status other than 200, for example 206 or 304, returns early without touching
            // the file; finally still disconnects.
            if (resp.statusCode != HttpURLConnection.HTTP_OK) {
                return resp;
            }

            if (requestParams.logEnabled && debugEnabled) {
                Log.info(TAG, connectionTag(connection) + " Content-Length: " + connection.getHeaderFieldInt("Content-Length", -1));
            }

            // The old file is removed first so no earlier content remains; if the file cannot be
            // created, an IOException is thrown and the status becomes -1.
            if (requestParams.file.exists()) {
                requestParams.file.delete();
            }

            if (!requestParams.file.createNewFile()) {
                throw new IOException("fail to create " + requestParams.file.getAbsolutePath());
            }

            is = connection.getInputStream();
            fos = new FileOutputStream(requestParams.file);
            byte[] buf = new byte[64 * 1024];

            int len;
            // Stops at end of stream (read returns -1) or when cancelled is seen before the next
            // read.
            while (!requestParams.cancelled && (len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        }
        catch (Exception e) {
            Log.error(TAG, connectionTag(connection) + '[' + resp.url + "] " + e);
            e.printStackTrace();
            // A failure replaces any status already read, e.g. a 200 followed by a read error is
            // reported as -1.
            resp.statusCode = -1;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(fos);

            // A cancelled download that had a 200 is reported as 403 with body "Interrupted"; the
            // partly written file is left on disk.
            if (requestParams.cancelled && resp.statusCode == HttpURLConnection.HTTP_OK) {
                resp.statusCode = HttpsURLConnection.HTTP_FORBIDDEN;
                resp.body = "Interrupted";
            }

            if (requestParams.logEnabled && debugEnabled) {
                Log.info(TAG, connectionTag(connection) + " file.length: " + requestParams.file.length());
            }
        }
        return resp;
    }

    /**
     * Uses the connection's hashCode so log lines of one request can be matched; "[?]" appears
     * when no connection was opened.
     */
    private static String connectionTag(HttpURLConnection conn) {
        return conn != null ? new StringBuilder("[").append(conn.hashCode()).append("]").toString() : "[?]";
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static String loadSignKey() {
        return StringUtils.decode(new byte[]{});
    }

    /**
     * Fetches a two-part value through HttpClient and rebuilds it as the first part, a semicolon,
     * and the second part's pieces. All pieces except the last are joined with spaces, and the
     * last is added after a semicolon. Example: pieces [a,b,c,d] give size 3, and the loop appends
     * "a ", "b ", then "c;d". Any failure, a reply that does not split into exactly two parts, or
     * an exception returns DEFAULT_RESULT followed by ";".
     */
    public static String fetchKeyPair(int requestCode) {
        try {
            HttpClient httpHelper = HttpClient.create(true, PRIMARY_CODE);
            if (httpHelper.get(requestCode).isSuccessful()) {
                String[] codes = httpHelper.responseBody.replace("", "")
                        .replace("", ";")
                        .replace("\n", "")
                        .split(";");
                if (codes != null && codes.length == 2) {
                    StringBuilder result = new StringBuilder();
                    result.append(codes[0].trim()).append(";");
                    String[] codeC = codes[1].split("");
                    // With a single piece, size is 0, so the loop does not run and the result ends
                    // with the first part and ";".
                    for (int i = 0, size = codeC.length - 1; i < size; i++) {
                        if (i + 1 < size) {
                            result.append(codeC[i]).append(' ');
                        }
                        else {
                            result.append(codeC[i]).append(';').append(codeC[codeC.length - 1]);
                        }
                    }
                    return result.toString();
                }
            }
        } catch (Exception e){
            ExceptionLogUtils.logException(e, TAG);
        }
        return DEFAULT_RESULT + ";";
    }

    /**
     * Picks one of two endpoints at random on each call; unlike fetchKeyPair, it does not catch
     * exceptions from HttpClient.
     */
    public static String fetchKey(int requestCode) {
        HttpClient httpHelper = HttpClient.create(
                true,
                StringUtils.RANDOM.nextBoolean() ? ALT_CODE_A : ALT_CODE_B
        );
        if (httpHelper.get(requestCode).isSuccessful() && !TextUtils.isEmpty(httpHelper.responseBody)) {
            String r = httpHelper.responseBody.trim().replace("\n", "");
            if (!TextUtils.isEmpty(r)) {
                // String.matches must match the whole trimmed body, so a reply with extra text
                // falls through to DEFAULT_RESULT.
                if (r.matches("")) {
                    return r;
                }
            }
        }
        return DEFAULT_RESULT;
    }

    public static void setSignKey(String signKey) {
        // A null or empty value is ignored and the previous key stays.
        HttpHelper.signKey = TextUtils.isEmpty(signKey) ? HttpHelper.signKey : signKey;
    }

    public static String buildSignedQuery(Map<String, String> params, String signKey) {
        return buildSignedQuery(params, signKey, false);
    }

    /**
     * Adds the current time in milliseconds to params, signs the map with CryptoUtil, then writes
     * each pair as key=value& in the map's iteration order and appends sign=<signature> last.
     * Values are not URL-encoded, and a HashMap gives no fixed pair order, so the order in the URL
     * may differ from the order used for signing.
     */
    public static String buildSignedQuery(Map<String, String> params, String signKey, boolean sortWithSecret) {
        if (params == null) {
            // A null map is replaced so the timestamp entry can still be added.
            params = new HashMap<String, String>();
        }
        // An empty or null key falls back to the key stored through setSignKey or loadSignKey.
        signKey = StringUtils.isEmpty(signKey) ? HttpHelper.signKey : signKey;
        params.put("", String.valueOf(System.currentTimeMillis()));
        String sign = CryptoUtil.sign(params, signKey, true, sortWithSecret);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        query.append("sign").append("=").append(sign);
        return query.toString();
    }
}
