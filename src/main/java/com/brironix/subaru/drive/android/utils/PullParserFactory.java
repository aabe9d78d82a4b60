/*
 * Hands out XML pull parsers through a lazily created shared instance. buildParser first asks
 * Android's Xml class for a parser. When that throws an AssertionError, it falls back to the
 * XmlPullParserFactory made with the instance. Checked parser exceptions from either path are
 * rethrown as RuntimeException.
 */
package com.brironix.subaru.drive.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        // Create the fallback factory used when Xml.newPullParser() is unavailable.
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if (null == _instance) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser parser = null;

        try {
            try {
                // Each call returns a new parser, and the caller must set its input.
                parser = Xml.newPullParser();
            } catch (AssertionError assertError) {
                // Fall back to the factory below
            }

            if (null == parser) {
                parser = _factory.newPullParser();
            }

        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

        return parser;
    }
}
