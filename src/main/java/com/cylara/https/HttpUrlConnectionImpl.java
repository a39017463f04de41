/*
 * Performs blocking HTTP GET and POST requests with HttpURLConnection, filling the inherited
 * responseCode and responseBody fields. Both get and post follow one sequence: openConnection
 * configures timeouts, the Host header and caller headers and builds the requestId used in logs,
 * headers are optionally logged, then readResponse reads the status and decodes the body as UTF-8.
 * Exceptions are logged rather than rethrown and the connection is disconnected in finally, so
 * callers receive this and must inspect the response fields.
 */
package com.cylara.https;

import android.text.TextUtils;

import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;


public final class HttpUrlConnectionImpl extends HttpRequest
{
	private HttpURLConnection urlConnection;

	public HttpUrlConnectionImpl(boolean enableLog, String requestUrl)
	{
		super(enableLog,requestUrl);
	}

	/**
	 * getInputStream throws for error statuses such as 404, so the error stream is used to still
	 * read the error body; it can be null, which readResponse checks.
	 */
	private static InputStream openInputStream(HttpURLConnection connection)
	{
		try
		{
			return connection.getInputStream();
		}
		catch(Exception e){
			return connection.getErrorStream();
		}
	}

	private void openConnection(String requestMethod, int timeoutMills) throws IOException
	{

		try
		{
			this.urlConnection=(HttpURLConnection)new URL(this.requestUrl).openConnection();
			this.urlConnection.setRequestMethod(requestMethod);
			this.urlConnection.setDoInput(true);
			// Only non-GET requests enable output; post turns it off again when there is no body.
			this.urlConnection.setDoOutput(!"GET".equals(requestMethod));
			this.urlConnection.setUseCaches(false);
			this.urlConnection.setConnectTimeout(timeoutMills);
			this.urlConnection.setReadTimeout(timeoutMills);
			// add Host Header
			URL url=new URL(this.requestUrl);

			// getPort returns -1 when the URL names no port, so the bare host is used; only an
			// explicit non-default port is appended. An https URL on port 8443 gives host:8443,
			// while one with no port, or http on port 80, gives just the host.
			if ((url.getPort() > 1) && ( (url.getPort() != 443
					&& TextUtils.equals("https", url.getProtocol())
			) || (url.getPort() != 80
					&& TextUtils.equals("http", url.getProtocol())
			)))
			{
				this.urlConnection.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
			}
			else
			{
				this.urlConnection.setRequestProperty("Host", url.getHost());
			}

			// add Header Params
			if (this.headers != null)
			{
				for (Map.Entry<String, String> entry : this.headers.entrySet())
				{
					String headerKey=entry.getKey();
					String headerValue=entry.getValue();
					// Entries with an empty key or value are skipped; because these are set after
					// Host, a caller-supplied Host replaces the computed one.
					if (!TextUtils.isEmpty(headerKey) && !TextUtils.isEmpty(headerValue)){
						this.urlConnection.setRequestProperty(headerKey, headerValue);
					}
				}
			}
			  // Derived from the connection's hash code; it prefixes every log line of this
			  // request.
			  requestId = new StringBuilder("[").append(this.urlConnection.hashCode()).append("]").toString();
			  description = requestId + "[" + this.urlConnection.getRequestMethod() + "," + this.urlConnection.getURL() + "]";
		}
		catch (Throwable th)
		{
			throw th;
		}
	}

	private void readResponse(HttpURLConnection connection) throws IOException
	{
		try
		{
			// For GET this call is what sends the request, since get never calls connect.
			this.responseCode = connection.getResponseCode();
			connection.getHeaderFields();
			InputStream stream=null;
			try
			{
				stream = openInputStream(connection);
				if(null!=stream){
					byte[] buffer = new byte[bufferSize];
					ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
					int n = 0;
					// read returns -1 at end of stream, ending the loop; the whole body is
					// buffered in memory before decoding.
					while ((n = stream.read(buffer)) > 0)
					{
						bos.write(buffer, 0, n);
					}
					responseBody = bos.toString("UTF-8");
					if (logEnabled)
					{
						Log.info("HttpURLConnectionImpl", requestId + "[" + this.responseCode + "]" + this.responseBody);
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				IoUtils.closeQuietly(stream);
			}
		}
		catch (Throwable th)
		{
			throw th;
		}
	}

	private static void logRequestHeaders(String connectionId, HttpURLConnection connection)
	{
		if (HttpRequest.logHeaders) {
			Map<String, List<String>> headerMap = connection.getRequestProperties();
			for (String header : headerMap.keySet()) {
				List<String> headerValues = headerMap.get(header);
				// Only the first value of each header is logged; a header with no values logs an
				// empty value.
				if (headerValues == null || headerValues.isEmpty()) {
					StringInfoLogHelper.appendAndLogInfo(StringBuilderHelper.concatStrings(connectionId, header, "="), "", "HttpURLConnectionImpl");
				} else {
					StringInfoLogHelper.appendAndLogInfo(StringBuilderHelper.concatStrings(connectionId, header, "="), headerValues.get(0), "HttpURLConnectionImpl");
				}
			}
		}
	}
	@Override
	public HttpRequest post(int timeoutMills)
	{
		OutputStream os=null;
		try
		{
			openConnection("POST",timeoutMills);
			byte[] requestBytes=null;
			if(!TextUtils.isEmpty(this.requestBody))
			{
				requestBytes=this.requestBody.getBytes();
				// Defaults to JSON only when the caller supplied no Content-Type header.
				if (this.headers == null || !this.headers.containsKey("Content-Type"))
				{
					this.urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				}
				// Uses the byte count, not the character count, so multi-byte characters are
				// measured correctly.
				this.urlConnection.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
			}
			else
			{
				this.urlConnection.setDoOutput(false);
				this.urlConnection.setRequestProperty("Content-Length", "0");
			}
			// Logged before connect because request properties can no longer be read or set once
			// the connection is made.
			logRequestHeaders(requestId,this.urlConnection);
			if(this.logEnabled)
			{
				Log.info("HttpURLConnectionImpl", new StringBuilder().append(toString()).append(TextUtils.isEmpty(this.requestBody) ? "" : this.requestBody).toString());
			}
			this.urlConnection.connect();
			if(null!=requestBytes) {
				os = this.urlConnection.getOutputStream();
				os.write(requestBytes);
			}

			readResponse(this.urlConnection);
		}
		catch (Exception e)
		{
			Log.error("HttpURLConnectionImpl", requestId + e);
			e.printStackTrace();
		}
		finally
		{
			IoUtils.closeQuietly(os);
			if(null!=this.urlConnection){
				this.urlConnection.disconnect();
			}
		}
		// Returns this even on failure; fields not reached by the failing step keep their previous
		// values.
		return this;
	}

	@Override
	public HttpRequest get(int timeoutMills)
	{
		try
		{
			openConnection("GET", timeoutMills);
			logRequestHeaders(requestId, this.urlConnection);
			if (this.logEnabled)
			{
				Log.info("HttpURLConnectionImpl", toString());
			}
			readResponse(this.urlConnection);
		}
		catch (Exception e)
		{
			Log.error("HttpURLConnectionImpl", requestId + e);
			e.printStackTrace();
		}
		finally
		{
			if(null!=this.urlConnection){
				this.urlConnection.disconnect();
			}
		}
		return this;
	}
}
