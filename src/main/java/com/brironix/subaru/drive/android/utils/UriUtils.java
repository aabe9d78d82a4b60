/*
 * Static helpers for Android and Java URIs. They convert strings into either kind, resolve
 * relative references against a base URI, and classify URIs by scheme. Some also check whether a
 * URI can be reached, build file paths and look up MIME types. Most checks build on
 * stringToAndroidUri, isFileUri and fileFromUri. fileFromUri throws for null, relative or non-file
 * URIs, and isFileUriValid turns those failures into false.
 */
package com.brironix.subaru.drive.android.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/*
 * This class contains various Utility methods for working with URIs (Uniform Resource Identifiers) and URLs (Uniform Resource Locators).
 */
public final class UriUtils {

    public static final Uri stringToAndroidUri(final String str) {
        return Uri.parse(str);
    }

    public static final URI stringToJavaUri(final String str) throws URISyntaxException {
        final Uri androidUri = stringToAndroidUri(str);
        final String scheme = androidUri.getScheme();
        final String fragment = androidUri.getFragment();
        if (androidUri.isOpaque()) {
            // Opaque URIs such as "mailto:x" have no authority or path, so they are rebuilt from
            // the scheme-specific part. Hierarchical URIs are rebuilt from their authority, path
            // and query, and the multi-argument java.net.URI constructors quote any characters
            // that are illegal in a URI.
            return new URI(scheme, androidUri.getSchemeSpecificPart(), fragment);
        } else {

            return new URI(scheme, androidUri.getAuthority(), androidUri.getPath(), androidUri.getQuery(),
                    fragment);
        }
    }

    public static final Uri resolveUri(final Uri baseUri, final String str) {
        Uri resolvedUri = stringToAndroidUri(str);
        // An absolute string is returned as parsed. For relative ones, baseUri must have a scheme,
        // because getScheme is dereferenced without a null check.
        if (!resolvedUri.isAbsolute()) {
            final Uri.Builder builder = baseUri.buildUpon();
            builder.appendEncodedPath(resolvedUri.getEncodedPath());
            final String fragment = resolvedUri.getEncodedFragment();
            // Under a file base, the string is appended whole to the base path. The exception is a
            // fragment on a name matching the pattern, such as "doc.pdf#3": there the fragment is
            // kept as a real fragment through the builder.
            if (baseUri.getScheme().equalsIgnoreCase("file")
                    && (fragment == null || !str.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
                resolvedUri = Uri.withAppendedPath(baseUri, str);
            } else {
                if (fragment != null) {
                    builder.encodedFragment(fragment);
                }
                final String query = resolvedUri.getEncodedQuery();
                if (query != null) {
                    builder.encodedQuery(query);
                }
                resolvedUri = builder.build();
            }
        }
        return resolvedUri;
    }

    /*
     * Returns a File for the path of an absolute file URI.
     */
    public static File fileFromUri(final Uri uri) {
        if (uri == null) {
            throw new NullPointerException("URI must not be null.");
        }

        // A relative URI has no scheme, so the file check rejects it too; the explicit relative
        // check is a second guard.
        if (uri.isRelative() || !UriUtils.isFileUri(uri)) {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }

        return new File(uri.getPath());
    }

    public static boolean isFileUri(final Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(final Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isResolvableUri(final Uri uri, final NetworkUtils networkUtils) {
        // A file URI counts only if the file exists; an http or https URI only when the device is
        // online; any other scheme always counts.
        return (isFileUri(uri) && fileFromUri(uri).exists())
                || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
    }

    public static boolean isUriValid(final String uri) {
        boolean isValid = false;
        if (!Strings.isNullOrEmpty(uri)) {
            final Uri stringToUri = UriUtils.stringToAndroidUri(uri);
            // "x:y" is valid, but "foo" is not, because it parses without a scheme.
            if (stringToUri != null && stringToUri.getScheme() != null) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static boolean isFileUriValid(final String uri) {
        boolean isValid = false;
        if (!Strings.isNullOrEmpty(uri)) {
            try {
                // fileFromUri throws rather than returning null, so any string that is not an
                // absolute file URI ends in the catch and gives false.
                if (UriUtils.fileFromUri(UriUtils.stringToAndroidUri(uri)) != null) {
                    isValid = true;
                }
            } catch (final Exception e) {
                // do nothing
            }
        }
        return isValid;
    }

    public static String combinePathParts(final String lhs, final String rhs) {

        String result = null;
        // Joins with exactly one slash: "a/"+"b", "a"+"/b", "a/"+"/b" and "a"+"b" all give "a/b".
        // A null argument throws.
        if ((lhs.endsWith("/") && !rhs.startsWith("/")) || (!lhs.endsWith("/") && rhs.startsWith("/"))) {
            result = lhs + rhs;
        } else if (lhs.endsWith("/") && rhs.startsWith("/")) {
            result = lhs + rhs.substring(1);
        } else {
            result = lhs + "/" + rhs;
        }
        return result;
    }

    public static String getMimeType(final Uri uri) {

        String mimeType = null;

        // The extension comes from the URI's string form. The result is null when the type map
        // knows no MIME type for it.
        final String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        return mimeType;
    }

}
