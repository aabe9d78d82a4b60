package com.brironix.subaru.drive.android.configuration;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.configuration.exceptions.ConfigParserException;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This is a singleton, so _hasRetrievedEndpoints keeps its value across calls for as long as the
 * instance lives.
 */
@Singleton
class ConfigService {

	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;
	private boolean _hasRetrievedEndpoints = false;

	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
		this._configParser = configParser;
		this._httpUtils = httpUtils;
	}

	/**
	 * Retrieves the list of endpoints available for viewers of the specified publisher.
	 * @param configUri The address from which to retrieve the list of endpoints.
	 * @param publisherId The ID of the publisher for whom endpoints will be retrieved.
	 * @param integratorId The ID of the integrator for whom endpoints will be retrieved.
	 * @param lastModified The last modified date that was received from the service before.
	 * @return A list of endpoint names and URIs that can be used by the viewer.
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(String configUri, String publisherId, String integratorId, String lastModified) {
		// This never throws for I/O or parse errors. A failure, a 304, a null connection or any
		// other status all return null lastModifiedDate and empty endpoints.
		HttpURLConnection connection = null;
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		ViewerRoleResponse roleResponse = new ViewerRoleResponse();

		urlParameters.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(integratorId)) {
			urlParameters.add(new BasicNameValuePair("integratorId", integratorId));
		}
		
		try {
			// For example, base "cfg" with publisher "42" gives "cfg/1/accounts/42", with query
			// parameters role=viewer and, if set, integratorId.
			String requestUri = configUri + "/1";
			if (!Strings.isNullOrEmpty(publisherId)) {
				requestUri += ("/accounts/" + publisherId);
			}
			connection = _httpUtils.createConnection(requestUri, urlParameters);
			if (connection != null) {
				// Only the read is bounded here, at 5000 ms.
				connection.setReadTimeout(5000);
				// This is a conditional request, so an unchanged config returns 304 and leaves
				// endpoints empty.
				if (!Strings.isNullOrEmpty(lastModified)) {
					connection.setRequestProperty("If-Modified-Since", lastModified);
				}
				connection.connect();
				int status = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(status)) {
					// pick up the name/value pairs here
					roleResponse.lastModifiedDate = connection.getHeaderField("Last-Modified");
					roleResponse.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
          // The flag is set only after a successful parse. A parse exception skips it, and a 304
          // leaves it unchanged, so it stays false if the first answer is 304.
          _hasRetrievedEndpoints = true;
				} else if (HttpURLConnection.HTTP_NOT_MODIFIED == status) {
					// no problem
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
		} catch (ConfigParserException ex) {
			DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
		} finally {
			// Disconnect runs on every path, including after the exceptions above.
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return roleResponse;
	}
	
	public boolean hasRetrievedEndpoints() {
	  return _hasRetrievedEndpoints;
	}
	
	/**
	 * The defaults give callers a non-null endpoints map even when nothing was fetched.
	 */
	class ViewerRoleResponse {
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}
}
