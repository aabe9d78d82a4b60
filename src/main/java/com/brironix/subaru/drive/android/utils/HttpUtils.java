/*
 * Classifies HTTP status codes and opens configured HttpURLConnections through the injected
 * factory. The public createConnection overloads fill in defaults (GET, no body, zero range, form
 * content type) and lead into the private eight-argument overload. That overload appends the
 * encoded query, sets timeouts, method, Range and caller headers, and writes any body. Body
 * parameters on a non-POST request are moved into the query string. These methods never call
 * connect(), but writing a body opens the output stream, which starts the request.
 */
package com.brironix.subaru.drive.android.utils;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils
{
	@Inject HttpUrlConnectionFactory _httpFactory;

	@Inject
	public HttpUtils() {}

	public static boolean isHttpSuccessful(int httpStatus)
	{
		// Only 2xx counts: from 200 inclusive to 300 exclusive.
		return httpStatus >= HttpURLConnection.HTTP_OK && httpStatus < HttpURLConnection.HTTP_MULT_CHOICE;
	}

	public static boolean isHttpError(int httpStatus)
	{
		// Client and server errors, covering 400 through 599.
		return httpStatus >= HttpURLConnection.HTTP_BAD_REQUEST && httpStatus < 600;
	}

	public static boolean canSupportRange(int httpStatus)
	{
		// Only 206 Partial Content shows that the server honoured a Range request.
		return httpStatus == HttpURLConnection.HTTP_PARTIAL;
	}

	public HttpURLConnection createConnection(String urlString, List<NameValuePair> params, long range)
	{
		// The only path that sets supportsCompressed to true, so this GET always sends a Range
		// header, bytes=0- when range is 0.
		return createConnection(urlString, params, null, null, null, "GET", range, true);
	}

	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams)
	{
		return createConnection(urlString, null, urlParams, "GET");
	}

	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, List<Header> headers, String requestMethod)
	{
		return createConnection(urlString, urlParams, bodyParams, headers, requestMethod, 0);
	}

	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, String requestMethod)
	{
		return createConnection(urlString, urlParams, bodyParams, requestMethod, 0);
	}
	
	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, String requestMethod, long range)
	{
		return createConnection(urlString, urlParams, bodyParams, null, requestMethod, range);
	}
	
	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, List<Header> headers, String requestMethod, long range)
	{
		boolean postMethod = requestMethod.equals("POST");
		// For any method except POST, body parameters are merged into the query, body first, and
		// an empty body string is passed so nothing is written. For example, a GET with body a=1
		// and URL b=2 requests url?a=1&b=2.
		if (!postMethod && bodyParams != null && !bodyParams.isEmpty())
		{
			List<NameValuePair> allParams = new ArrayList<>();
			allParams.addAll(bodyParams);
			if (urlParams != null)
			{
				allParams.addAll(urlParams);
			}
			return createConnection(urlString, allParams, "", headers, requestMethod, range);
		}
		else
		{
			// For POST, or when there are no body parameters, null encodes to an empty string,
			// which the final overload treats as no body.
			String encodedBodyParams = encodeUrlParameters(bodyParams);
			return createConnection(urlString, urlParams, encodedBodyParams, headers, requestMethod, range);
		}
	}

	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, String urlEncodedBodyParams, List<Header> headers, String requestMethod, long range)
	{
		return createConnection(urlString, urlParams, urlEncodedBodyParams, headers, "application/x-www-form-urlencoded", requestMethod, range);
	}
	
	public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, String urlEncodedBodyParams, List<Header> headers, String contentType, String requestMethod, long range)
	{
		return createConnection(urlString, urlParams, urlEncodedBodyParams, headers, contentType, requestMethod, range, false);
	}
	
	private HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParams, String urlEncodedBodyParams, List<Header> headers, String contentType, String requestMethod, long range, boolean supportsCompressed)
	{
		DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlString);
		String encodedParams = encodeUrlParameters(urlParams);
		// A null or empty parameter list adds no question mark.
		String requestUrl = urlString + ((encodedParams != null && !encodedParams.isEmpty()) ? "?" + encodedParams : "");
		// If the factory returns null, no setup happens and null is returned.
		HttpURLConnection urlConnection = _httpFactory.createConnection(requestUrl);
		
		OutputStream os = null;
		if (urlConnection != null)
		{
			try
			{
				// 10 seconds to connect and 60 seconds between reads.
				urlConnection.setConnectTimeout(10 * 1000);
				urlConnection.setReadTimeout(60 * 1000);
				urlConnection.setRequestMethod(requestMethod);

				if (range > 0 || supportsCompressed)
				{
					// For example, range 1000 sends bytes=1000-, which asks for everything from
					// byte 1000 to the end.
					urlConnection.addRequestProperty("Range", "bytes=" + range + "-");
				}
				
				if (headers != null)
				{
					for (Header header : headers)
					{
						urlConnection.addRequestProperty(header.getName(), header.getValue());	
					}
				}
				
				if (!Strings.isNullOrEmpty(urlEncodedBodyParams))
				{
					// An empty contentType still falls back to form encoding.
					String contentTypeHeader = Strings.isNullOrEmpty(contentType) ? "application/x-www-form-urlencoded" : contentType;
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", contentTypeHeader);
					// Uses the same getBytes() call as the write below, so the declared length
					// matches the bytes sent.
					urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlEncodedBodyParams.getBytes().length));
	
					os = urlConnection.getOutputStream();
					os.write(urlEncodedBodyParams.getBytes());
					os.flush();
				}
			}
			catch (IOException e)
			{
				// On an IO failure the error is logged and the connection is still returned,
				// configured only up to the step that failed.
				DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException closeException)
					{
						DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					}
				}
			}
		}
		
		return urlConnection;
	}
	
	public String encodeUrlParameters(List<NameValuePair> urlParams)
	{
		// Null gives an empty string. Otherwise each pair is encoded as UTF-8 and the pairs are
		// joined with an ampersand.
		return (urlParams != null) ? URLEncodedUtils.format(urlParams, "utf-8") : "";
	}
}
