/*
 * Talks to the fulfillment server over HttpURLConnection. Each public method builds a URL from an
 * endpoint base looked up in SettingsService plus a /folios/{id} path, and puts the ticket
 * parameter from EntitlementService first in the query. It then connects, checks the status and
 * hands the body to the nested ReplyParser, which turns the flat XML into FolioDescriptor or
 * EntitlementVerificationResponse values. Most failures, a missing ticket included, are logged and
 * returned as null or false instead of thrown. The part-download connection throws instead, and
 * the preview download lets InterruptedException through. Each call opens and disconnects its own
 * connection, so the singleton holds no state between calls beyond its injected services.
 */
package com.brironix.subaru.drive.android.distribution;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.model.DistributionState;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.DownloadPriority;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.model.vo.SectionDescriptor;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the fulfillment (distribution) server. The folio list, download permission,
 * entitlement verification and download-complete report go to Endpoints/FulfillmentOrigin;
 * previews, manifests and part zips come from Endpoints/FulfillmentEdge; folio metadata from
 * Endpoints/ExplodedContentService. Every request but the preview carries the entitlement ticket,
 * and the replies are flat XML documents.
 */
@Singleton
public class DistributionService
{
	/**
	 * Result of a folio list request. A 304 leaves descriptors null; a 401 means the ticket has
	 * expired.
	 */
	public static class GetFoliosResponse
	{
		/**
		 * Set only when the status passes HttpUtils.isHttpSuccessful and the body parses; every
		 * other status, 401 included, leaves it null.
		 */
		public List<FolioDescriptor> descriptors = null;
		/**
		 * The status exactly as getResponseCode returned it; requestFolios always sets it before
		 * returning a response object.
		 */
		public int responseCode = 0;
		public boolean ticketIsExpired = false;
		/**
		 * The server's Last-Modified header when it sent one, otherwise the date the caller passed
		 * in, so the caller always gets back a date it can send as If-Modified-Since next time.
		 */
		public String lastModified = null;

		@Override
		public String toString()
		{
			// Prints only the number of descriptors (null when none were parsed), so a long folio
			// list does not flood the log.
			return MoreObjects.toStringHelper(this).add("responseCode", responseCode).add("ticketIsExpired", ticketIsExpired)
				.add("lastModified", lastModified).add("descriptors", descriptors == null ? null : descriptors.size()).toString();
		}
	}

	/**
	 * These are setting keys, not URLs: url() looks each one up in SettingsService to get the base
	 * address the path is joined to.
	 */
	private static final String ORIGIN = "Endpoints/FulfillmentOrigin";
	private static final String EDGE = "Endpoints/FulfillmentEdge";
	private static final String EXPLODED_CONTENT = "Endpoints/ExplodedContentService";

	private final SettingsService _settingsService;
	private final EntitlementService _entitlementService;
	private final HttpUtils _httpUtils;
	private final BitmapFactory _bitmapFactory;

	@Inject
	public DistributionService(SettingsService settingsService, EntitlementService entitlementService, HttpUtils httpUtils, BitmapFactory bitmapFactory)
	{
		_settingsService = settingsService;
		_entitlementService = entitlementService;
		_httpUtils = httpUtils;
		_bitmapFactory = bitmapFactory;
	}

	public boolean isAuthenticated()
	{
		return _entitlementService.isAuthenticated();
	}

	/**
	 * GET {origin}/folios?ticket&targetDimension, with If-Modified-Since when a date is known.
	 */
	public GetFoliosResponse getFolios(String lastModified, String renditions)
	{
		// A fresh mutable list is needed because requestFolios inserts the ticket at its front.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// When renditions is null the targetDimension parameter is simply left out of the query.
		if (renditions != null)
		{
			params.add(new BasicNameValuePair("targetDimension", renditions));
		}
		return requestFolios(params, lastModified);
	}

	/**
	 * GET {origin}/folios?ticket&productId: the same list, holding only the folios of one product.
	 */
	public GetFoliosResponse getFolio(String productId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("productId", productId));
		return requestFolios(params, null);
	}

	/**
	 * Returns null when no request could be made or the reply could not be read.
	 */
	private GetFoliosResponse requestFolios(List<NameValuePair> params, String lastModified)
	{
		HttpURLConnection connection = null;
		try
		{
			// Putting the ticket first makes the query read ticket=...&targetDimension=... A
			// missing ticket throws DistributionException here, and the catch below turns it into
			// a null result.
			params.addAll(0, ticketParams());
			List<Header> headers = new ArrayList<Header>();
			if (lastModified != null)
			{
				headers.add(new BasicHeader("If-Modified-Since", lastModified));
			}
			connection = _httpUtils.createConnection(url(ORIGIN, "/folios"), params, null, headers, "GET");
			// connect() turns a null connection from createConnection into an IOException, which
			// also ends in the catch and a null result.
			connect(connection);

			GetFoliosResponse response = new GetFoliosResponse();
			response.responseCode = connection.getResponseCode();
			String serverLastModified = connection.getHeaderField("Last-Modified");
			// Example: a 304 reply without a Last-Modified header still hands back the caller's
			// date, so the next request repeats the same condition.
			response.lastModified = serverLastModified != null ? serverLastModified : lastModified;
			// Only a status accepted by isHttpSuccessful has its body parsed; for a 304 or any
			// error status, descriptors stays null and the caller reads responseCode.
			if (HttpUtils.isHttpSuccessful(response.responseCode))
			{
				response.descriptors = ReplyParser.parseFolios(connection.getInputStream());
			}
			else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				// Only 401 is flagged as an expired ticket; any other failure status is reported
				// through responseCode alone.
				response.ticketIsExpired = true;
			}
			return response;
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to get the folio list");
			// Returning null instead of a response object means no status was obtained at all, as
			// opposed to an error status from the server.
			return null;
		}
		finally
		{
			// Runs on every path, including both returns above; disconnect() skips a connection
			// that was never created.
			disconnect(connection);
		}
	}

	/**
	 * GET {origin}/downloadAllowed?ticket. False also when the server cannot be asked.
	 */
	public boolean verifyDownloadAllowed()
	{
		HttpURLConnection connection = null;
		try
		{
			connection = get(ORIGIN, "/downloadAllowed", ticketParams());
			// The && reads and parses the body only after a success status; a failure status or a
			// parse exception both end as false.
			return HttpUtils.isHttpSuccessful(connection.getResponseCode())
				&& ReplyParser.parseDownloadAllowed(connection.getInputStream());
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to verify that downloads are allowed");
			return false;
		}
		finally
		{
			disconnect(connection);
		}
	}

	/**
	 * GET {origin}/folios/{folioId}/entitlement?ticket. Null when the ticket is not entitled to
	 * the folio or the server cannot be asked.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = get(ORIGIN, folioPath(folio, "/entitlement"), ticketParams());
			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				// A parse failure goes to the catch and yields null, the same result as a refused
				// entitlement.
				return ReplyParser.parseEntitlementVerification(connection.getInputStream());
			}
			DpsLog.w(DpsLogCategory.DISTRIBUTION, "Entitlement for %s refused with response code %d", folio.getId(), responseCode);
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to verify the entitlement for %s", folio.getId());
		}
		finally
		{
			disconnect(connection);
		}
		// Reached after a refused status or any exception, once finally has disconnected.
		return null;
	}

	/**
	 * GET {edge}/folios/{folioId}/manifest?ticket&version: the folio's sections and parts.
	 */
	public FolioDescriptor retrieveManifest(Folio folio)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The version requested is the folio's current server version, so the manifest matches
		// what the folio now records.
		params.add(new BasicNameValuePair("version", Integer.toString(folio.getCurrentServerVersion())));
		return retrieveFolioDescriptor(folio, EDGE, "/manifest", params);
	}

	/**
	 * GET {exploded content}/folios/{folioId}/metadata?ticket: the folio's full descriptor.
	 */
	public FolioDescriptor retrieveMetadata(Folio folio)
	{
		// A new mutable list is passed because retrieveFolioDescriptor inserts the ticket into it.
		return retrieveFolioDescriptor(folio, EXPLODED_CONTENT, "/metadata", new ArrayList<NameValuePair>());
	}

	private FolioDescriptor retrieveFolioDescriptor(Folio folio, String endpoint, String path, List<NameValuePair> params)
	{
		HttpURLConnection connection = null;
		try
		{
			// The ticket goes in at index 0, so for the manifest the query reads ticket first and
			// then version.
			params.addAll(0, ticketParams());
			connection = get(endpoint, folioPath(folio, path), params);
			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				return ReplyParser.parseFolio(connection.getInputStream());
			}
			DpsLog.e(DpsLogCategory.DISTRIBUTION, "Request %s for %s failed with response code %d", path, folio.getId(), responseCode);
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Request %s for %s failed", path, folio.getId());
		}
		finally
		{
			disconnect(connection);
		}
		return null;
	}

	/**
	 * POST {origin}/folios/{folioId}/downloadComplete?ticket, form nonce. True when accepted.
	 */
	public boolean sendDownloadComplete(Folio folio, String nonce)
	{
		HttpURLConnection connection = null;
		try
		{
			// The nonce travels in the form body, while the ticket stays in the query string built
			// by ticketParams.
			List<NameValuePair> body = new ArrayList<NameValuePair>();
			body.add(new BasicNameValuePair("nonce", nonce));
			connection = _httpUtils.createConnection(url(ORIGIN, folioPath(folio, "/downloadComplete")), ticketParams(), body, "POST");
			connect(connection);
			// The reply body is never read; the status alone decides whether the report was
			// accepted.
			return HttpUtils.isHttpSuccessful(connection.getResponseCode());
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to send download complete for %s", folio.getId());
			return false;
		}
		finally
		{
			disconnect(connection);
		}
	}

	/**
	 * {edge}/folios/{folioId}/preview/{portrait|landscape}?version. The version only keeps image
	 * caches apart, so the URL needs no ticket.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation)
	{
		// Any orientation other than PORTRAIT takes the landscape preview version.
		int version = orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion();
		List<NameValuePair> params = Collections.<NameValuePair>singletonList(new BasicNameValuePair("version", Integer.toString(version)));
		// Locale.US keeps the lowercasing the same on every device, so a PORTRAIT orientation
		// whose string form is "PORTRAIT" always gives the segment preview/portrait.
		return url(EDGE, folioPath(folio, "/preview/" + orientation.toString().toLowerCase(Locale.US)))
			+ "?" + _httpUtils.encodeUrlParameters(params);
	}

	/**
	 * Downloads the full-size preview; null on failure.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
	{
		HttpURLConnection connection = null;
		try
		{
			// No parameters are passed because getLibraryPreviewURL already holds the full query
			// string.
			connection = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
			connect(connection);
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
			{
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "Preview of %s refused with response code %d", folio.getId(), connection.getResponseCode());
				return null;
			}
			// readFully closes the stream. Its InterruptedException is not caught by the
			// IOException handler and reaches the caller, but finally still disconnects.
			byte[] data = readFully(connection.getInputStream());
			return _bitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to download the preview of %s", folio.getId());
			return null;
		}
		finally
		{
			disconnect(connection);
		}
	}

	/**
	 * GET {edge}/folios/{folioId}/parts/{partId}?ticket&version with Range: bytes={byteOffset}-,
	 * not yet connected.
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long byteOffset) throws DistributionException, IOException
	{
		List<NameValuePair> params = ticketParams();
		params.add(new BasicNameValuePair("version", Integer.toString(part.getCurrentServerVersion())));
		// The server id is preferred, and the local id is used only when the server id is null or
		// empty.
		String partId = Strings.isNullOrEmpty(part.getServerId()) ? part.getId() : part.getServerId();
		// The connection is returned unconnected, with the byte offset handed to createConnection,
		// so the caller can connect and read the part itself.
		HttpURLConnection connection = _httpUtils.createConnection(url(EDGE, folioPath(part.getFolio(), "/parts/" + Uri.encode(partId))), params, byteOffset);
		if (connection == null)
		{
			// A null connection is thrown as NETWORK_UNAVAILABLE, since the caller gets no result
			// object to inspect here.
			throw new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for " + part, null, null, 0);
		}
		return connection;
	}

	/**
	 * Builds a new mutable list on every call so that callers can add or insert parameters. A null
	 * or empty ticket throws INVALID_TICKET, which the catch-all methods above turn into null or
	 * false.
	 */
	private List<NameValuePair> ticketParams() throws DistributionException
	{
		String ticket = _entitlementService.getTicket();
		if (Strings.isNullOrEmpty(ticket))
		{
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "No entitlement ticket", null, null, 0);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ticket", ticket));
		return params;
	}

	private String url(String endpoint, String path)
	{
		return UriUtils.combinePathParts(_settingsService.getString(endpoint), path);
	}

	private static String folioPath(Folio folio, String path)
	{
		// Uri.encode keeps the folio id inside a single path segment; for example an id "a b/c"
		// becomes a%20b%2Fc.
		return "/folios/" + Uri.encode(folio.getId()) + path;
	}

	private HttpURLConnection get(String endpoint, String path, List<NameValuePair> params) throws IOException
	{
		HttpURLConnection connection = _httpUtils.createConnection(url(endpoint, path), params);
		connect(connection);
		return connection;
	}

	private static void connect(HttpURLConnection connection) throws IOException
	{
		// createConnection can return null; turning that into an IOException lets each caller's
		// catch handle it like any other network failure.
		if (connection == null)
		{
			throw new IOException("No connection available");
		}
		connection.connect();
	}

	private static void disconnect(HttpURLConnection connection)
	{
		if (connection != null)
		{
			connection.disconnect();
		}
	}

	/**
	 * Copies the stream through a 16 KB buffer into memory and checks for thread interruption
	 * after each read. The stream is closed whether the copy completes, fails or is interrupted.
	 */
	private static byte[] readFully(InputStream input) throws IOException, InterruptedException
	{
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1)
			{
				// Thread.interrupted() clears the flag, so the thrown InterruptedException is what
				// carries the interrupt to the caller.
				if (Thread.interrupted())
				{
					throw new InterruptedException();
				}
				output.write(buffer, 0, bytesRead);
			}
			return output.toByteArray();
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Reads the server's XML replies. Every reader closes its stream.
	 */
	private static class ReplyParser extends BaseXmlParser
	{
		/**
		 * Expects a folios root element, reads each folio child into a descriptor and skips any
		 * other child. An empty root gives an empty list, not null.
		 */
		static List<FolioDescriptor> parseFolios(InputStream input) throws XmlPullParserException, IOException, ParseException
		{
			try
			{
				// openDocument throws XmlPullParserException if the first element is not folios.
				XmlPullParser parser = openDocument(input, "folios");
				List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
				while (nextChild(parser))
				{
					if (parser.getName().equals("folio"))
					{
						folios.add(readFolio(parser));
					}
					else
					{
						skipTag(parser);
					}
				}
				return folios;
			}
			finally
			{
				input.close();
			}
		}

		/**
		 * The whole document is one folio element, as returned by the manifest and metadata
		 * requests.
		 */
		static FolioDescriptor parseFolio(InputStream input) throws XmlPullParserException, IOException, ParseException
		{
			try
			{
				return readFolio(openDocument(input, "folio"));
			}
			finally
			{
				input.close();
			}
		}

		/**
		 * Fields whose elements are absent stay null, and unknown children are skipped, so a reply
		 * without a nonce still parses.
		 */
		static EntitlementVerificationResponse parseEntitlementVerification(InputStream input) throws XmlPullParserException, IOException, ParseException
		{
			try
			{
				XmlPullParser parser = openDocument(input, "entitlementVerification");
				EntitlementVerificationResponse result = new EntitlementVerificationResponse();
				while (nextChild(parser))
				{
					String name = parser.getName();
					if (name.equals("downloadCompleteNonce"))
					{
						result.downloadCompleteNonce = readXmlText(parser);
					}
					else if (name.equals("folio"))
					{
						result.folioDescriptor = readFolio(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
				return result;
			}
			finally
			{
				input.close();
			}
		}

		static boolean parseDownloadAllowed(InputStream input) throws XmlPullParserException, IOException
		{
			try
			{
				// The downloadAllowed root's own text is read as the boolean answer.
				return readTextAsBoolean(openDocument(input, "downloadAllowed"));
			}
			finally
			{
				input.close();
			}
		}

		/**
		 * nextTag moves past the prolog and whitespace to the first start tag, and require throws
		 * unless that tag is the expected root.
		 */
		private static XmlPullParser openDocument(InputStream input, String root) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = createParser(input);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, root);
			return parser;
		}

		/**
		 * Moves to the next child start tag; false at the parent's end tag.
		 */
		private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			// Leaves the parser on a child's start tag. Each handler must consume that child
			// through its end tag, otherwise the next call stops at the child's END_TAG and the
			// remaining siblings are lost. Text and other events between children are passed over.
			int event;
			while ((event = parser.next()) != XmlPullParser.END_TAG)
			{
				if (event == XmlPullParser.START_TAG)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Starts on the folio start tag and ends on its end tag. Elements the switch does not know
		 * are skipped, and fields whose elements are absent keep the FolioDescriptor defaults.
		 */
		private static FolioDescriptor readFolio(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
		{
			FolioDescriptor folio = new FolioDescriptor();
			while (nextChild(parser))
			{
				String name = parser.getName();
				if (name.equals("id")) folio.id = readXmlText(parser);
				else if (name.equals("issueId")) folio.issueId = readXmlText(parser);
				else if (name.equals("productId")) folio.productId = readXmlText(parser);
				else if (name.equals("isFree")) folio.isFree = readTextAsBoolean(parser);
				else if (name.equals("price")) folio.price = readXmlText(parser);
				else if (name.equals("magazineTitle")) folio.magazineTitle = readXmlText(parser);
				else if (name.equals("folioNumber")) folio.folioNumber = readXmlText(parser);
				else if (name.equals("description")) folio.description = readXmlText(parser);
				else if (name.equals("date")) folio.date = parseDateString(readXmlText(parser));
				else if (name.equals("serverVersion")) folio.serverVersion = readTextAsInt(parser);
				else if (name.equals("formatVersion")) folio.formatVersion = Version.fromString(readXmlTextNoFail(parser));
				else if (name.equals("targetViewerVersion")) folio.targetViewerVersion = Version.fromString(readXmlTextNoFail(parser));
				else if (name.equals("targetDimensions")) folio.targetDimensions = TargetDimension.fromString(readXmlText(parser));
				else if (name.equals("orientation")) folio.orientation = SupportedOrientations.fromString(readXmlText(parser));
				else if (name.equals("isRightBinding")) folio.isRightBinding = readTextAsBoolean(parser);
				else if (name.equals("downloadSize")) folio.downloadSize = convertToLong(readXmlText(parser), 0);
				else if (name.equals("portraitPreviewVersion")) folio.portraitPreviewVersion = readTextAsInt(parser);
				else if (name.equals("landscapePreviewVersion")) folio.landscapePreviewVersion = readTextAsInt(parser);
				else if (name.equals("distributionState")) folio.distributionState = DistributionState.fromString(readXmlText(parser));
				else if (name.equals("subpath")) folio.subpath = readXmlText(parser);
				else if (name.equals("filter")) folio.filter = readXmlText(parser);
				else if (name.equals("sections")) readSections(parser, folio.sectionDescriptors);
				else if (name.equals("articles")) readArticles(parser, folio.articleDescriptors);
				else skipTag(parser);
			}
			return folio;
		}

		/**
		 * Reads each section child of sections; other children are skipped whole, and the inner
		 * loop reads the section's own fields.
		 */
		private static void readSections(XmlPullParser parser, List<SectionDescriptor> sections) throws XmlPullParserException, IOException
		{
			while (nextChild(parser))
			{
				if (!parser.getName().equals("section"))
				{
					skipTag(parser);
					continue;
				}
				SectionDescriptor section = new SectionDescriptor();
				while (nextChild(parser))
				{
					String name = parser.getName();
					// An empty name is the folio's default section.
					if (name.equals("name")) section.name = readXmlTextNoFail(parser);
					else if (name.equals("serverVersion")) section.serverVersion = readTextAsInt(parser);
					else skipTag(parser);
				}
				// A section is added even when it has neither a name nor a serverVersion.
				sections.add(section);
			}
		}

		/**
		 * Same nesting as readSections: article children become descriptors, fields the switch
		 * does not know are skipped, and article sizes default to 0.
		 */
		private static void readArticles(XmlPullParser parser, List<ArticleDescriptor> articles) throws XmlPullParserException, IOException
		{
			while (nextChild(parser))
			{
				if (!parser.getName().equals("article"))
				{
					skipTag(parser);
					continue;
				}
				ArticleDescriptor article = new ArticleDescriptor();
				while (nextChild(parser))
				{
					String name = parser.getName();
					if (name.equals("id")) article.id = readXmlText(parser);
					else if (name.equals("serverId")) article.serverId = readXmlText(parser);
					else if (name.equals("serverVersion")) article.serverVersion = readTextAsInt(parser);
					else if (name.equals("downloadSize")) article.downloadSize = convertToLong(readXmlText(parser), 0);
					else if (name.equals("uncompressedSize")) article.uncompressedSize = convertToLong(readXmlText(parser), 0);
					else if (name.equals("md5")) article.md5 = readXmlText(parser);
					else if (name.equals("section")) article.section = readXmlText(parser);
					else if (name.equals("index")) article.index = readTextAsInt(parser);
					else if (name.equals("downloadPriority")) article.downloadPriority = DownloadPriority.fromString(readXmlText(parser));
					else if (name.equals("title")) article.title = readXmlText(parser);
					else if (name.equals("kicker")) article.kicker = readXmlText(parser);
					else if (name.equals("author")) article.author = readXmlText(parser);
					else if (name.equals("description")) article.description = readXmlText(parser);
					else skipTag(parser);
				}
				articles.add(article);
			}
		}
	}
}
