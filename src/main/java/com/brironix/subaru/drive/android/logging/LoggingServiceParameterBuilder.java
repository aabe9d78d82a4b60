/*
 * Fluent builder that collects client-event fields and hands them to LoggingService in one call.
 * Each setter stores a value and returns the builder for chaining. send() passes every field to
 * the long logClientEvent overload, while send(String) uses only issue id, event, external error
 * code and error type plus the given message. Fields are not reset after sending, so one builder
 * can send repeatedly.
 */
package com.brironix.subaru.drive.android.logging;

import com.brironix.subaru.drive.android.logging.LoggingService.ClientEvent;
import com.brironix.subaru.drive.android.logging.LoggingService.ClientEventErrorType;
import com.brironix.subaru.drive.android.logging.LoggingService.ClientEventPayload;
import com.brironix.subaru.drive.android.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder
{
	private LoggingService _service;
	private String _issueId;
	private ClientEvent _event;
	/**
	 * Defaults to an empty string rather than null, so the description includes externalErrorCode=
	 * unless a caller sets it to null.
	 */
	private String _externalErrorCode = "";
	private ClientEventErrorType _errorType;
	/**
	 * No setter in this class assigns these three, so they stay null and are left out of the
	 * formatted fields.
	 */
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	private ClientEventUnderlyingReason _reason;
	private ClientEventPayload _payload;

	public LoggingServiceParameterBuilder(LoggingService service)
	{
		_service = service;
	}

	public LoggingServiceParameterBuilder setIssueId(String issueId)
	{
		_issueId = issueId;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEvent(ClientEvent event)
	{
		_event = event;
		return this;
	}
	
	public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
	{
		_externalErrorCode = externalErrorCode;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType)
	{
		_errorType = errorType;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId)
	{
		_articleId = articleId;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason)
	{
		_reason = reason;
		return this;
	}
	
	public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload)
	{
		_payload = payload;
		return this;
	}
	
	public void send()
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
	}
	
	public void send(String message)
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, message);
	}
}
