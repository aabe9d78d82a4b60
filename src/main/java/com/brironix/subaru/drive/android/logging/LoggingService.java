/*
 * Sends client error and download events to a remote logging endpoint as HTTP query parameters.
 * Callers use one of the two logClientEvent overloads, directly or through the builder from
 * createLogBuilder. The longer overload flattens its extra fields into a single string and passes
 * it on as the message of the shorter one. The shorter overload formats the external error code
 * and error type, then sendClientEventInBackground queues sendClientEvent on the background
 * executor. sendClientEvent resolves the endpoint from settings, adds device and account
 * parameters, opens the connection and only logs the outcome locally, so callers never see
 * failures.
 */
package com.brironix.subaru.drive.android.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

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

@Singleton
public class LoggingService
{
	/**
	 * Each constant's toString returns its wire name, which sendClientEvent sends as the code
	 * parameter.
	 */
	public enum ClientEvent
	{
		VIEWER_ISSUELIST_ERROR("ViewerIssueListError"), VIEWER_CATALOG_ERROR("ViewerCatalogError"), VIEWER_MANIFEST_ERROR("ViewerManifestError"), VIEWER_ARTICLE_ERROR("ViewerArticleError"), VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"), VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"), VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"), VIEWER_RECEIPT_ERROR("ViewerReceiptError"), ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

		private String _event;

		private ClientEvent(String event)
		{
			_event = event;
		}

		public String toString()
		{
			return _event;
		}
	}

	public enum ClientEventUnderlyingReason
	{
		CANNOT_PARSE_RESPONSE("CannotParseResponse"), REQUEST_FAILED("RequestFailed"), MD5_MISMATCH("MD5Mismatch"), ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"), CANNOT_OPEN_ARCHIVE("CannotOpenArchive"), ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"), FILE_SYSTEM_ERROR("AccessFilesystemFailed"), ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"), CANNOT_ADD_RECEIPT("CannotAddReceipt"), PURCHASE_FAILED("PurchaseFailed"), CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"), MISSING_PURCHASE_INFO("MissingPurchaseInfo"), WRONG_USER_SIGNED_IN("WrongUserSignedIn"), USER_NOT_SIGNED_IN("UserNotSignedIn"), PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"), CANNOT_CONTACT_STORE("CannotContactStore"), CANNOT_LOAD_ARTICLE("CannotLoadArticle"), CANNOT_FIND_RECEIPT("CannotFindReceipt"), BILLING_SERVICE_FAILURE("BillingServiceFailure"), INVALID_BROKER("InvalidBroker"), ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"), PUBLICATION_CONFIGURATION("PublicationConfiguration"), UNKNOWN("unknown"), INVALID_PURCHASE("InvalidPurchase");

		private String _reason;

		private ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}

		public String toString()
		{
			return _reason;
		}
	}

	public enum ClientEventErrorType
	{
		XML_PARSE("xmlParse"), JSON_PARSE("jsonParse"), INCOMPLETE_DOWNLOAD("jsonParse"), ENTITLEMENT("entitlement"), FAILURE_RESPONSE("failureResponse"), MISSING_DATA("missingData"), EXTRACTION("extraction"), VALIDATE("validate"), UNAVAILABLE("unavailable"), UNCATELOGED("uncateloged"), REGISTER_DEVICE("registerDevice");

		private String _type;

		private ClientEventErrorType(String type)
		{
			_type = type;
		}

		public String toString()
		{
			return _type;
		}
	}

	public static class ClientEventPayload
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		public ClientEventPayload()
		{

		}

		/**
		 * Null properties stay in the map; getKeyValuePairsString leaves them out of the formatted
		 * text.
		 */
		public Map<String, String> getPropertiesMap()
		{
			Map<String, String> result = new HashMap<String, String>();

			result.put("httpStatusCode", httpStatusCode);
			result.put("httpStatusString", httpStatusString);
			result.put("message", message);
			result.put("requestUrl", requestUrl);
			result.put("entitlementTicket", entitlementTicket);

			return result;
		}
	}

	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService()
	{}

	/**
	 * Only null values are dropped from the description, so an empty external error code still
	 * yields externalErrorCode= in it; the message is sent separately as the data parameter.
	 */
	public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType eventErrorType, String message)
	{
		String eventString = event == null ? null : event.toString();
		Map<String, String> extraFields = new HashMap<String, String>();
		extraFields.put("externalErrorCode", externalErrorCode);
		extraFields.put("errorType", eventErrorType != null ? eventErrorType.toString() : null);

		String extraFieldsString = getKeyValuePairsString(extraFields);

		sendClientEventInBackground(issueId, eventString, extraFieldsString, message);
	}

	/**
	 * The joined extra fields and payload properties become the message, so they travel in the
	 * data parameter while the description holds only externalErrorCode and errorType. With only
	 * articleId a1 and reason MD5_MISMATCH set, the message is articleId=a1
	 * underlayingReason=MD5Mismatch, in whatever order the HashMap yields. When every extra field
	 * is null but a payload is given, the message starts with a space.
	 */
	public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType eventErrorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, ClientEventUnderlyingReason reason, ClientEventPayload payload)
	{
		Map<String, String> extraFields = new HashMap<String, String>();
		extraFields.put("articleId", articleId);
		extraFields.put("integratorId", integratorId);
		extraFields.put("responseSizeActual", responseSizeActual);
		extraFields.put("responseSizeExpected", responseSizeExpected);
		extraFields.put("underlayingReason", reason == null ? null : reason.toString());

		String extraFieldsString = getKeyValuePairsString(extraFields);

		logClientEvent(issueId, event, externalErrorCode, eventErrorType, payload != null ? extraFieldsString + " " + getKeyValuePairsString(payload.getPropertiesMap()) : extraFieldsString);
	}

	public LoggingServiceParameterBuilder createLogBuilder()
	{
		return new LoggingServiceParameterBuilder(this);
	}

	public void sendClientEventInBackground(final String issueId, final String eventString, final String additionalFieldsString, final String message)
	{
		Runnable backgroundOperation = new Runnable()
		{
			@Override
			public void run()
			{
				sendClientEvent(issueId, eventString, additionalFieldsString, message);
			}
		};

		// Returns at once; the request runs later on the executor thread, so the caller's thread
		// is never blocked by network work.
		_backgroundExecutor.execute(backgroundOperation);
	}

	public void sendClientEvent(String issueId, String eventString, String additionalFieldsString, String message)
	{
		// Without a configured endpoint the event is dropped with no local log entry.
		String loggingServiceUrl = getServiceUrl();

		if (Strings.isNullOrEmpty(loggingServiceUrl))
			return;

		HttpURLConnection connection = null;
		// The default parameters are always sent. Each of the four event values is added only when
		// non-empty, so an event with nothing set still sends the device and account fields.
		List<NameValuePair> queryParams = getDefaultQueryParams();

		if (!Strings.isNullOrEmpty(issueId))
			queryParams.add(new BasicNameValuePair("issueId", issueId));
		if (!Strings.isNullOrEmpty(eventString))
			queryParams.add(new BasicNameValuePair("code", eventString));
		if (!Strings.isNullOrEmpty(additionalFieldsString))
			queryParams.add(new BasicNameValuePair("description", additionalFieldsString));
		if (!Strings.isNullOrEmpty(message))
			queryParams.add(new BasicNameValuePair("data", message));

		try
		{
			String fullUrl = UriUtils.combinePathParts(loggingServiceUrl, "/logClientEvent");
			connection = _httpUtils.createConnection(fullUrl, queryParams);

			// A null connection from createConnection means nothing is sent and nothing is logged.
			if (connection != null)
			{
				// A 5000 ms read timeout bounds how long the executor thread waits for the
				// response.
				connection.setReadTimeout(5000);

				connection.connect();

				if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
				{
					DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
				}
				else
				{
					DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
				}
			}
		}
		catch (IOException e)
		{
			// IO failures are logged and swallowed, so neither callers nor the executor see an
			// exception; the finally block disconnects on both paths.
			DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	protected String getClientVersion()
	{
		return _deviceUtils.getClientVersion();
	}

	protected List<NameValuePair> getDefaultQueryParams()
	{
		// A new list is built per call because sendClientEvent appends event parameters to it.
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

		queryParams.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		queryParams.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		queryParams.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		queryParams.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

		return queryParams;
	}

	/**
	 * An explicit LoggingService endpoint gets a loggingservice path segment appended unless it
	 * already ends with that text. When that setting is absent or empty, the FulfillmentOrigin
	 * setting is used as it stands, without the suffix, and may itself be null or empty.
	 */
	protected String getServiceUrl()
	{
		String loggingServiceUrl = _settingsService.getString("Endpoints/LoggingService");

		if (Strings.isNullOrEmpty(loggingServiceUrl))
		{
			String fulfilmentOrigin = _settingsService.getString("Endpoints/FulfillmentOrigin");
			loggingServiceUrl = fulfilmentOrigin;
		}
		else
		{
			if (!loggingServiceUrl.endsWith("loggingservice"))
			{
				loggingServiceUrl = UriUtils.combinePathParts(loggingServiceUrl, "loggingservice");
			}
		}

		return loggingServiceUrl;
	}

	/**
	 * Joins non-null entries as key=value separated by single spaces. For a=1, b=null, c=2 the
	 * loop builds a=1 c=2 plus a trailing space, which the substring removes. An empty map or
	 * all-null values give an empty string, and pair order follows the map's iteration order.
	 */
	protected String getKeyValuePairsString(Map<String, String> fields)
	{
		String result = "";

		for (Map.Entry<String, String> entry : fields.entrySet())
		{
			if (entry.getValue() != null)
			{
				result += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
			}
		}

		if (!Strings.isNullOrEmpty(result))
		{
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}
}
