/*
 * Wraps one HttpURLConnection for one request at a time. open creates and configures the
 * connection, writeHeader sets request headers, flush sends the optional body and reads the whole
 * response into a growing byte array, and the read methods then return the status message, headers
 * and buffered body. Every method works on the shared connection field, so the calls must go open,
 * writeHeader, flush, the reads, then close; reads after close give null or -1. Errors are logged
 * through ExceptionLogUtils and are not thrown.
 */
package com.cylara.utils;

import android.text.TextUtils;

import com.zallevan.client.player.ExceptionLogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class BSHttp
{
    /**
     * Null before open and after close; the read methods check this to tell that no request is
     * active.
     */
    private HttpURLConnection connection;
    private int contentLength;
    /**
     * Usually longer than the data received; only the first contentLength bytes are valid.
     */
    private byte[] content;

    /**
     * Rejects a null or empty host name outright and otherwise passes the decision to the
     * platform's default verifier, so both checks must pass.
     */
    public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession sslSession)
        {
            return !TextUtils.isEmpty(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    };

    @SuppressWarnings("unused")
    private final long mNativeHandle = 0L;

    public BSHttp()
    {
        connection = null;
        contentLength = 0;
        content = null;
    }

    public void close()
    {
        if (connection != null)
            connection.disconnect();

        connection = null;
        content = null;
    }


    /**
     * Returns the HTTP status code, or -1 when the connection is null, the request fails before a
     * status arrives, or the body breaks off mid-read. For an error status the platform's
     * getInputStream throws while reading is still false, so the status code is kept and
     * contentLength stays 0.
     */
    public int flush(byte[] body, int connTimeout)
    {
        int code = -1;
        boolean reading = false;

        try
        {
            connection.setConnectTimeout(connTimeout);

            if (body != null)
            {
                // Fixed-length mode sends the body with a known Content-Length instead of
                // buffering it first.
                connection.setFixedLengthStreamingMode(body.length);

                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            if ((code = connection.getResponseCode()) > 0)
            {
                contentLength = 0;

                byte[] buffer = new byte[1024];
                content = buffer;

                InputStream is = connection.getInputStream();
                // Set only once the stream is open, so the catch can tell a broken body apart from
                // a failure earlier in the request.
                reading = true;

                int len;
                // Each read asks for the space left in the buffer, which is never zero because the
                // buffer grows as soon as it fills. Example: a 2500-byte body fills 1024 bytes,
                // grows to 2048, fills again, grows to 3072 and ends with contentLength 2500.
                while ((len = is.read(content, contentLength, content.length - contentLength)) > 0)
                {
                    if ((contentLength += len) == content.length)
                    {
                        // 扩容需要拷贝
                        byte[] oldBuffer = content;
                        content = new byte[content.length + 1024];
                        System.arraycopy(oldBuffer, 0, content, 0, contentLength);
                    }
                }

                reading = false;
                is.close();
            }
        }
        catch (Exception e)
        {
            ExceptionLogUtils.logException(e, "BSHttp");
            if (reading)
            {
                // The body was cut off part way, so report failure instead of a partial body.
                code = -1;
                contentLength = 0;
            }
        }

        return code;
    }

    /**
     * Any exception, such as a malformed URL, is only logged and connection keeps its earlier
     * value; if that value is null, flush returns -1.
     */
    public void open(int method, String url)
    {
        try
        {
            URL curl = new URL(url);
            Log.info("BSHttp", curl.toString());
            connection = (HttpURLConnection) curl.openConnection();

            if (connection instanceof HttpsURLConnection)
            {
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
                httpsUrlConnection.setHostnameVerifier(HOSTNAME_VERIFIER);
            }
            connection.setDoInput(true);
            // method 2 sends a request body
            connection.setDoOutput(method == 2);
            connection.setUseCaches(false);
        }
        catch (Exception e)
        {
            ExceptionLogUtils.logException(e, "BSHttp");
        }
    }

    public byte[] readContent()
    {
        // Null until a body of at least one byte has been read; callers need readContentLength as
        // well because the array usually has spare space.
        return (connection != null && contentLength > 0) ? content : null;
    }

    public int readContentLength()
    {
        // -1 means no connection, which is distinct from 0 for an empty or failed body.
        return (connection != null) ? contentLength : -1;
    }

    public String readDescription()
    {
        if (connection != null)
        {
            try
            {
                return connection.getResponseMessage();
            } catch (Exception e)
            {
                ExceptionLogUtils.logException(e, "BSHttp");
            }
        }

        return null;
    }

    public String readHeader(String field)
    {
        URLConnection connection = this.connection;
        if (connection != null)
        {
            try
            {
                return connection.getHeaderField(field);
            } catch (Exception e)
            {
                ExceptionLogUtils.logException(e, "BSHttp");
            }
        }

        return null;
    }

    public void writeHeader(String field, String value)
    {
        URLConnection connection = this.connection;
        if (connection != null)
        {
            try
            {
                // Request properties take effect only before flush connects; after that the
                // platform throws, and the exception is caught and logged here.
                connection.setRequestProperty(field, value);
            } catch (Exception e)
            {
                ExceptionLogUtils.logException(e, "BSHttp");
            }
        }
    }
}
