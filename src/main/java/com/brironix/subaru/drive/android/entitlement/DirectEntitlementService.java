/*
 * Performs a sign-in request against the endpoint named by the Endpoints/DirectEntitlement
 * setting. getToken builds the request from the credentials, the device identifiers and the
 * Endpoints/DirectEntitlementVersion setting, then opens it through HttpUtils. On a success code
 * it hands the body to DirectEntitlementParser, and on a failure code it records only the HTTP
 * status. An opened connection is always disconnected, and errors from connecting or parsing
 * propagate to the caller.
 */
package com.brironix.subaru.drive.android.entitlement;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs in with user credentials at the direct entitlement endpoint
 * and returns the parsed response.
 */

@Singleton
public class DirectEntitlementService
{
	private DeviceUtils _deviceUtils;
	private HttpUtils _httpUtils;
	private DirectEntitlementParser _xmlParser;
	private SettingsService _settingsService;

	@Inject
	public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser)
	{
		super();

		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
	}

	/**
	 * A null or empty username or password, an empty endpoint setting, or no connection yields a
	 * response with httpResponseCode -1 and no token, not an exception.
	 */
	public DirectEntitlementResponse getToken(String username, String password) throws Exception
	{
		DirectEntitlementResponse result = new DirectEntitlementResponse();

		HttpURLConnection connection = null;

		if(Strings.isNullOrEmpty(username) == false &&
		   Strings.isNullOrEmpty(password) == false)
		{
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			String body = null;
			// Stays GET unless version 2 switches it to POST with an XML body.
			String method = "GET";

			int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");

			// Version 1 sends the credentials as query parameters, version 2 as an XML body
			if(version == 1)
			{
				parameters.add(new BasicNameValuePair("emailAddress", username));
				parameters.add(new BasicNameValuePair("password", password));
			}
			else if(version == 2)
			{
				method = "POST";
				body = _xmlParser.createCredentialsPayload(username, password);
			}

			// Device parameters are added for every version, after any credential parameters.
			parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

			try
			{
				String host = _settingsService.getString("Endpoints/DirectEntitlement");

				if(Strings.isNullOrEmpty(host) == false)
				{
					List<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Accept", "application/xml"));

					String path = UriUtils.combinePathParts(host, "/SignInWithCredentials");

					connection = _httpUtils.createConnection(path, parameters, body, headers, "application/xml", method, 0L);

					if(connection != null)
					{
						connection.connect();

						int responseCode = connection.getResponseCode();

						// On success the parsed response replaces result, so httpResponseCode
						// comes from the XML result element and not from the HTTP status.
						if(HttpUtils.isHttpSuccessful(responseCode))
						{
							result = _xmlParser.parseSignInResponse(connection.getInputStream());
						}
						else
						{
							// On failure only the status is kept, for example 401 with a null
							// token.
							result.httpResponseCode = responseCode;

							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
						}
					}
					else
					{
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", host);
					}
				}
				else
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
			}
			finally
			{
				// Runs even when connect, getResponseCode or parsing throws, so the connection is
				// released before the exception leaves the method.
				if(connection != null)
				{
					connection.disconnect();
				}
			}

			// Guarantees callers never receive null.
			if(result == null)
			{
				result = new DirectEntitlementResponse();
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		}

		return result;
	}
}
