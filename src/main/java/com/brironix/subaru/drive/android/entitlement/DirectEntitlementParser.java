/*
 * Builds the XML credentials body for sign-in and reads the sign-in reply XML into a
 * DirectEntitlementResponse, wrapping I/O, XML and number errors in
 * DirectEntitlementParserException. DirectEntitlementService receives the singleton instance by
 * injection, and neither method here reads or writes fields, so one instance can serve every
 * request.
 */
package com.brironix.subaru.drive.android.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}

	public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException
	{		
		// A null username or password becomes an empty element, and each value is escaped as XML
		// text, so a username of a&b is sent as a&amp;b.
		Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();		
		return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", xmlEscaper.escape(((username == null) ? "" : username)), xmlEscaper.escape(((password == null) ? "" : password)));
	}

	public DirectEntitlementResponse parseSignInResponse(InputStream xml) throws DirectEntitlementParserException
	{
		DirectEntitlementResponse result = new DirectEntitlementResponse();

		if(xml != null)
		{
			try
			{
				XmlPullParser parser = createParser(xml);

				// The loop ends at the first END_TAG it reaches, so each handled child must
				// consume its own end tag or the loop stops early.
				while(parser.next() != XmlPullParser.END_TAG)
				{
					if(parser.getEventType() != XmlPullParser.START_TAG)
					{
						continue;
					}

					String name = parser.getName();

					if(name.equals("result"))
					{
						// A missing or non-numeric httpResponseCode attribute makes parseInt throw
						// NumberFormatException, which is reported as
						// DirectEntitlementParserException.
						result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
						result.errorCode = parser.getAttributeValue(null, "errorCode");
					}
					else if(name.equals("authToken"))
					{
						result.token = readXmlTextNoFail(parser);
					}					
					else 
					{
						skipTag(parser);
					}
				}
			}
			catch(IOException exception)
			{
				throw new DirectEntitlementParserException(exception);
			}
			catch(XmlPullParserException exception)
			{
				throw new DirectEntitlementParserException(exception);
			}
			catch (NumberFormatException exception) 
			{
				throw new DirectEntitlementParserException(exception);
			}
			finally
			{
				// The stream is closed whether parsing succeeds or throws, and close errors are
				// dropped so they cannot replace the result or the original exception.
				if(xml != null)
				{
					try	
					{ 
						xml.close(); 
					}
					catch(Exception exception) 
					{ 
						/* Do nothing. */  
					}
				}
			}
		}

		return result;
	}  
}
