package com.brironix.subaru.drive.android.entitlement;

import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementException;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementsRetrievalException;
import com.brironix.subaru.drive.android.entitlement.exceptions.ReceiptRegistrationException;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.logging.LoggingServiceParameterBuilder;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses Entitlement-related XML documents from an input stream, returning PoJos that represent the
 * data from the documents.  The input stream is closed once parsing is done.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

  /** Logging Service */
  private LoggingService _loggingService = null;

  /**
   * Constructs the XML Parser.
   */
  @Inject
  public EntitlementXmlParser(LoggingService loggingService) {
    super();
    _loggingService = loggingService;
  }

  /** The InputStream is closed once parsing is done. */
  public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException {
    TicketResponse result = new TicketResponse();
    try {
      XmlPullParser parser = createParser(inputStream);
      // nextTag skips the prolog and whitespace to the root start tag; a different root name makes
      // require throw, which is reported as an EntitlementParserException.
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, null, "response"); //$NON-NLS-1$
      // Every branch must leave the parser on the child's own end tag. Otherwise the first nested
      // END_TAG would end this loop before the root closes.
      while (parser.next() != XmlPullParser.END_TAG) {
        // Starts by looking for the entry tag
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("ticket")) { //$NON-NLS-1$
            // A repeated tag overwrites the earlier value, so the last occurrence wins.
            result.ticket = readXmlTextNoFail(parser);
          } else if (name.equals("isLoggedIn")) { //$NON-NLS-1$
            result.isLoggedIn = readTextAsBoolean(parser, false);
          } else {
            // Some other tag we don't care about, just skip it.
            skipTag(parser);
          }
        }
      }
    }
    catch (IOException e) {
      throw new EntitlementParserException(e);
    }
    catch (XmlPullParserException e) {
      throw new EntitlementParserException(e);
    }
    finally {
      if (inputStream != null) {
        // Close failures are ignored so they cannot replace the parsed result or the parse
        // exception already in flight.
        try {inputStream.close();} catch (Exception exception) {}
      }
    }
    return result;
  }

  /** The InputStream is closed once parsing is done. */
  public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException {
    EntitlementsResponse result = new EntitlementsResponse();
    // Created up front so callers always get a non-null ticketResponse, even when the document has
    // neither ticket nor isLoggedIn.
    result.ticketResponse = new TicketResponse();
    try {
      XmlPullParser parser = createParser(inputStream);
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse"); //$NON-NLS-1$
      while (parser.next() != XmlPullParser.END_TAG) {
        // Starts by looking for the entry tag
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("ticket")) { //$NON-NLS-1$
            result.ticketResponse.ticket = readXmlTextNoFail(parser);
          } else if (name.equals("isLoggedIn")) { //$NON-NLS-1$
            result.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
          } else if (name.equals("entitlements")) { //$NON-NLS-1$
            // A second entitlements element replaces the list instead of appending to it. The list
            // stays null when the element is absent.
            result.entitlements = parseEntitlements(parser);
          } else if (name.equals("integrators")) { //$NON-NLS-1$
            result.integrators = parseIntegrators(parser);
          } else {
            // Some other tag we don't care about, just skip it.
            skipTag(parser);
          }
        }
      }
    }
    catch (IOException e) {
      throw new EntitlementParserException(e);
    }
    catch (XmlPullParserException e) {
      throw new EntitlementParserException(e);
    }
    finally {
      if (inputStream != null) {
        try {inputStream.close();} catch (Exception exception) {}
      }
    }
    return result;
  }

  /**
   * Compared as constant.equals(errorCode), so a null errorCode simply fails to match instead of
   * throwing.
   */
  private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED"; //$NON-NLS-1$
  private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION"; //$NON-NLS-1$

  /**
   * This will parse the input stream, extract the different error codes and throw a specific exception
   * based on those codes. This implementation is specific to the Entitlements Service and it's expected
   * responses from a call to validate a Receipt (aka register an Entitlement). In this case there are a
   * number of codes from the server that we need to specifically detect and take some action given the
   * different codes.
   * 
   * @param inputStream
   *          representing an error response from the server. This stream is closed after parsing.
   * @throws EntitlementException
   *           See ReceiptRegistrationException and it's subclasses
   */
  public void throwReceiptRegistrationError(InputStream inputStream) throws EntitlementException {
    ResponseError error = parseError(inputStream);

    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
    payload.httpStatusCode = error.errorCode;

    // Building the log entry sends nothing. Only the branches that call send() record an event.
    LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
      .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
      .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
      .setPayload(payload);

    // Specific codes are checked before the generic ones. A 400 or 503 with any other errorCode
    // falls through to the generic handling below.
    switch (error.responseCode) {
      case 400:
        if ("INVALID_PURCHASE".equals(error.errorCode)) { //$NON-NLS-1$
          logBuilder
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE)
            .send();
          throw new ReceiptRegistrationException(
            ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);
        } else if ("INVALID_BROKER".equals(error.errorCode)) { //$NON-NLS-1$
          logBuilder
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER)
            .send();
          throw new ReceiptRegistrationException(
            ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
        } else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
          logBuilder
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION)
            .send();
          // @formatter:off
          throw new ReceiptRegistrationException(
            ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
          // @formatter:on
        }
        break;
      case 503:
        if ("STORE_DOWN".equals(error.errorCode)) { //$NON-NLS-1$
          logBuilder
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE)
            .send();
          throw new ReceiptRegistrationException(
            ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
        }
        break;
    }

    // The generic handler returns normally for unmatched cases, such as status 0 when httpStatus
    // was absent. The next line then guarantees this method never returns.
    throwGenericEntitlementError(error);
    throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
  }

  /**
   * This will parse the input stream, extract the different error codes and throw a specific exception
   * based on those codes. This implementation is specific to the Entitlements Service and it's expected
   * responses from a call to get a list of Entitlements for a collection of applications.
   * 
   * @param inputStream
   *          representing an error response from the server. This stream is closed after parsing.
   * @throws EntitlementException
   *           See EntitlementsRetrievalException and it's subclasses
   */
  public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementException {
    ResponseError error = parseError(inputStream);
    // A 503 without VERIFICATION_FAILED still reaches the generic 503 case and becomes
    // SERVICE_UNAVAILABLE.
    switch (error.responseCode) {
      case 503:
        if (VERIFICATION_FAILED.equals(error.errorCode)) {
          // @formatter:off
          throw new EntitlementsRetrievalException(
            ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
          // @formatter:on
        }
        break;
    }

    throwGenericEntitlementError(error);
    throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
  }

  /**
   * This will parse the input stream, extract the different error codes and throw a specific exception
   * based on those codes. This implementation is specific to the Entitlements Service and it's expected
   * responses from a call to get a ticket.
   * 
   * @param inputStream
   *          representing an error response from the server. This stream is closed after parsing.
   * @throws EntitlementException
   *           See EntitlementsRetrievalException and it's subclasses
   */
  public void throwTicketParseError(InputStream inputStream) throws EntitlementException {
    // Haven't Implemented any Specific handling here yet
    ResponseError error = parseError(inputStream);
    throwGenericEntitlementError(error);
    throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
  }

  /**
   * This will throw a specific exception based on the error codes (HTTP status 400, 401, 404, 500
   * and 503).
   * 
   * @param error
   *          error parsed from a server response
   * @throws EntitlementException
   *           if the error represents a response that can be handled specifically
   */
  private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
    payload.httpStatusCode = error.errorCode;

    LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
      .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
      .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
      .setPayload(payload);

    switch (error.responseCode) {
      case 400:
        // These two 400 codes throw without sending a log event. Only 401, 404, 500 and 503 are
        // logged here.
        if ("INVALID_TICKET".equals(error.errorCode)) { //$NON-NLS-1$
          throw new EntitlementException(
            ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
        } else if ("INVALID_ARGUMENTS".equals(error.errorCode)) { //$NON-NLS-1$
          throw new EntitlementException(
            ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
        }
        break;
      case 401:
        logBuilder
          .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN)
          .send();
        // This is the only case that passes false as the third argument.
        throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
      case 404:
        logBuilder
          .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
          .send();
        throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
      case 500:
        logBuilder
          .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
          .send();
        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
      case 503:
        logBuilder
          .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
          .send();
        throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
    }
  }

  /** Parses the passed InputStream and returns a ResponseError representing what we found. */
  private ResponseError parseError(InputStream inputStream) throws EntitlementException {
    ResponseError result = new ResponseError();
    try {
      XmlPullParser parser = createParser(inputStream);
      // Unlike the other parsers, no root name is required; any root element is accepted.
      parser.nextTag();
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("httpStatus")) { //$NON-NLS-1$
            // parseInt throws an unchecked NumberFormatException on empty or non-numeric text.
            // Neither catch below handles it, but the finally block still closes the stream.
            result.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
          } else if (name.equals("errorCode")) { //$NON-NLS-1$
            result.errorCode = readXmlTextNoFail(parser);
          } else if (name.equals("errorMessage")) { //$NON-NLS-1$
            result.errorMessage = readXmlTextNoFail(parser);
          } else {
            // Some other tag we don't care about, just skip it.
            skipTag(parser);
          }
        }
      }
    }
    catch (XmlPullParserException exception) {
      // The original exception is not attached as a cause, so only this fixed message reaches the
      // caller.
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
          "Unable to parse server error message"); //$NON-NLS-1$
    }
    catch (IOException exception) {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
          "Trouble reading server error message"); //$NON-NLS-1$
    } finally {
      if (inputStream != null) {
        try {inputStream.close();} catch (Exception exception) {}
      }
    }
    return result;
  }

  private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Callers enter only after matching the name, so this require documents the precondition
    // rather than filtering input.
    parser.require(XmlPullParser.START_TAG, null, "entitlements"); //$NON-NLS-1$
    // An empty entitlements element yields an empty list, not null.
    List<Entitlement> result = new ArrayList<Entitlement>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("entitlement")) { //$NON-NLS-1$
          result.add(parseEntitlement(parser));
        } else {
          // Some other tag we don't care about, just skip it.
          skipTag(parser);
        }
      }
    }
    return result;
  }

  private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, "entitlement"); //$NON-NLS-1$
    Entitlement result = new Entitlement();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("productId")) { //$NON-NLS-1$
          result.productId = readXmlTextNoFail(parser);
        } else if (name.equals("source")) { //$NON-NLS-1$
          result.type = readXmlTextNoFail(parser);
        } else if (name.equals("subscriberInfo")) { //$NON-NLS-1$
          // Writes the subscriber fields straight into the entitlement being built instead of
          // returning a separate object.
          parseSubscriberInfo(result, parser);
        } else {
          // Some other tag we don't care about, just skip it.
          skipTag(parser);
        }
      }
    }
    return result;
  }

  private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    List<IntegratorDetails> result = new LinkedList<IntegratorDetails>();
    parser.require(XmlPullParser.START_TAG, null, "integrators"); //$NON-NLS-1$
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("integratorDetails")) { //$NON-NLS-1$
          result.add(parseIntegratorDetails(parser));
        } else {
          // Some other tag we don't care about, just skip it.
          skipTag(parser);
        }
      }
    }
    return result;
  }

  private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    parser.require(XmlPullParser.START_TAG, null, "integratorDetails"); //$NON-NLS-1$
    IntegratorDetails result = new IntegratorDetails();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("integratorId")) { //$NON-NLS-1$
          result.id = readXmlTextNoFail(parser);
        } else if (name.equals("authToken")) { //$NON-NLS-1$
          result.authToken = readXmlTextNoFail(parser);
        } else {
          // Some other tag we don't care about, just skip it.
          skipTag(parser);
        }
      }
    }
    return result;
  }

  private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException,
      IOException {
    parser.require(XmlPullParser.START_TAG, null, "subscriberInfo"); //$NON-NLS-1$
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("id")) { //$NON-NLS-1$
          entitlement.subscriberId = readXmlTextNoFail(parser);
        } else if (name.equals("type")) { //$NON-NLS-1$
          entitlement.subscriberType = readXmlTextNoFail(parser);
        } else {
          // Some other tag we don't care about, just skip it.
          skipTag(parser);
        }
      }
    }
  }

  /**
   * These defaults survive when a tag is absent. Status 0 matches no case, and the empty codes
   * match no constant, so such errors end as UNKNOWN_ERROR.
   */
  private class ResponseError {
    public int responseCode = 0;
    public String errorCode = "";
    public String errorMessage = "";
  }

}
