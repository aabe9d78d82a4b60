package com.brironix.subaru.drive.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared helpers for XmlPullParser-based parsers; the read methods expect the parser on a
 * START_TAG and leave it on the matching END_TAG.
 */
public class BaseXmlParser {

	/**
	 * Date parser that accepts ISO8601 format timestamps with the timezone specified in any of the following formats:
	 * Zulu ("2012-01-31T10:00:00Z"), "+/-HH:mm" ("2013-01-31T12:00:00-02:00") or "+/-HHmm" (" 2013-01-31T12:00:00-0200")
	 * 
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(String dateString, ParsePosition position) {
			// SimpleDateFormat's Z pattern takes "GMT" or an RFC 822 offset like "-0200", so a
			// trailing "Z" becomes "GMT" here; "2012-01-31T10:00:00Z" is parsed as
			// "2012-01-31T10:00:00GMT".
			if (dateString.endsWith("Z")) {
				return super.parse(dateString.substring(0, dateString.length() - 1) + "GMT", position);
			}
			// Drops only a colon followed by exactly two digits at the end, so "-02:00" becomes
			// "-0200"; the colons in the time part are kept because they are not at the end.
			return super.parse(dateString.replaceFirst(":(?=[0-9]{2}$)", ""), position);
		}
	};

	/**
	 * Creates a new XML Pull parser for the input stream provided.
	 */
	protected static XmlPullParser createParser(InputStream input) throws XmlPullParserException { 
		// Namespace processing is turned off, so prefixed names arrive as written (for example
		// "a:b") and callers must match on the full name.
		final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the stream.
		parser.setInput(input, null);
		return parser;
	}
	
	/**
	 * Reads the contents of an element, assuming that the current event is START_TAG.
	 * The parser will be advanced to the next END_TAG of this same hierarchy, even
	 * if there was no text within.
	 * Returns null if no text found.
	 * If the tag is <tag></tag>, this method returns null.
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String xmlText = null;
		// Only a TEXT event right after START_TAG counts; if the next event is END_TAG (an empty
		// element) the parser is already where it should be and null is returned.
		if (parser.next() == XmlPullParser.TEXT) {
			xmlText = parser.getText();
			// nextTag moves from the text to the END_TAG; it throws if a child element follows the
			// text instead.
			parser.nextTag();
		}
		return xmlText;
	}
	
	/**
	 * Reads the contents of an element, assuming that the current event is START_TAG.
	 * The parser will be advanced to the next END_TAG of this same hierarchy, even
	 * if there was no text within.
	 * Returns the empty string if no text found.
	 * If the tag is <tag/>, this method returns the empty string.
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String xmlText = readXmlText(parser);
		// Calls readXmlText, so an element holding only a child tag can throw here too.
		return (xmlText == null ? "" : xmlText);
	}
	
	/**
	 * Reads the contents of an element as an integer, assuming that the current event is 
	 * START_TAG. The parser will be advanced to the next END_TAG of this same hierarchy. 
	 * Returns '0' if no text found. Throws a {@link NumberFormatException} if the tag 
	 * does not contain an integer.
	 * If the tag is <tag></tag>, this method returns 0;
	 */
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException { 
		String text = readXmlText(parser);
		// Null text becomes 0, but non-numeric text throws NumberFormatException instead of giving
		// a default.
		return convertToInt(text);
	}
	
	/**
	 * Reads the contents of an element as a boolean, assuming that the current event is 
	 * START_TAG. The parser will be advanced to the next END_TAG of this same hierarchy. 
	 * Returns false if no text found. If the tag contains any value other than "true" (case 
	 * sensitive), it will be interpreted as false.
	 * If the tag is <tag></tag>, this method returns false.
	 */
	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser));
	}

	/**
	 * Reads the contents of an element as a boolean, assuming that the current event is 
	 * START_TAG. The parser will be advanced to the next END_TAG of this same hierarchy. 
	 * If the tag contains any value other than "true" (case sensitive), it will be
	 * interpreted as false. If no text is found, it will return the default value provided.
	 * If the tag is <tag></tag>, this method returns the default value.
	 */
	protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser), defaultValue);
	}
	
	/**
	 * Skips a tag.
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException { 
		// Starts at 1 for the START_TAG the parser is on; each nested start adds one and each end
		// removes one, so the loop stops on the END_TAG that matches. The parser must be on a
		// START_TAG when this is called.
		int nestedLeveNeededToConclude = 1;
		while (nestedLeveNeededToConclude != 0) {
			switch (next(parser)) {
				case XmlPullParser.START_TAG:
					++nestedLeveNeededToConclude;
				break;
				
				case XmlPullParser.END_TAG:
					--nestedLeveNeededToConclude;
				break;
			}
		}
	}

	/**
	 * The next event; a document that ends inside an element is broken.
	 */
	protected static int next(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.next() == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("The document ends inside an element");
		}
		return parser.getEventType();
	}

	/**
	 * Converts a string with a number in it to a long value.  The default value
	 * provided is the value to use if the target string is null.
	 */
	public static long convertToLong(String value, long defaultValue) {
		// Only null uses the default; an empty or non-numeric string throws NumberFormatException.
		return value != null ? Long.parseLong(value) : defaultValue;
	}

	/**
	 * Converts a string with a number in it to an integer value.  The default value
	 * provided is the value to use if the target string is null.
	 */
	public static int convertToInt(String value, int defaultValue) {
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	/**
	 * Converts a string with a number in it to an integer value.
	 */
	public static int convertToInt(String value) {
		return convertToInt(value, 0);
	}
	
	/**
	 * Converts a string with a boolean in it to an boolean value.
	 */
	public static boolean convertToBoolean(String value) {
		return convertToBoolean(value, false);
	}
	
	/**
	 * Converts a string with a boolean in it to a boolean value.  The default value
	 * provided is the value to use if the target string is null.
	 */
	public static boolean convertToBoolean(String value, boolean defaultValue) {
		// Case-sensitive: "TRUE" or "1" give false, not the default.
		return value != null ? value.equals("true") : defaultValue;
	}
	
	/**
	 * Parses a string that contains an ISO-8601 date/time into a Date object.
	 */
	public static synchronized Date parseDateString(String dateString) throws ParseException {
		// The shared SimpleDateFormat is not thread-safe, so calls take turns; null or "" give
		// null and do not throw.
		return (dateString == null || dateString.isEmpty() ? null : _dateParser.parse(dateString));
	}
	
}
