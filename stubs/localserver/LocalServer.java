/*
 * Stand-in for the app's outside servers: the fulfillment server (origin, edge, exploded content),
 * the entitlement service, the direct sign-in service and the logging service. A loopback HTTP
 * server (JDK com.sun.net.httpserver) that serves a library folder (folio folders with
 * folio.properties, portrait.png, landscape.png and article folders holding Folio.xml; users in
 * users.properties). Store receipts are verified as the stand-in stores in stubs/com sign them.
 * Run: java localserver.LocalServer [port] [library folder].
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class LocalServer
{
	public static final int DEFAULT_PORT = 18181;

	/** folio.properties keys sent as they are, in this order, as elements of a folio descriptor. */
	private static final String[] FOLIO_FIELDS = { "productId", "price", "magazineTitle", "folioNumber", "description", "date",
		"serverVersion", "formatVersion", "targetViewerVersion", "targetDimensions", "orientation", "isRightBinding",
		"portraitPreviewVersion", "landscapePreviewVersion", "distributionState", "subpath", "filter" };

	/** Fixed entry time, so that a part's zip and its md5 stay the same while its files do. */
	private static final long ZIP_ENTRY_TIME = 946684800000L;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	/** A key and its string or plain value in a flat JSON object. */
	private static final Pattern JSON_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)");
	/** Stands in the receipts of a ticket for a registered subscription, which entitles it to every priced folio. */
	private static final String SUBSCRIPTION = "";

	private final File _library;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final boolean _verbose;
	/** Ticket to signed-in user id, "" while signed out. */
	private final Map<String, String> _tickets = new ConcurrentHashMap<>();
	private final Map<String, String> _authTokens = new ConcurrentHashMap<>();
	/** Ticket to the products that store receipts registered with it entitle it to. */
	private final Map<String, Set<String>> _receipts = new ConcurrentHashMap<>();
	/** Download-complete nonce to folio id. */
	private final Map<String, String> _nonces = new ConcurrentHashMap<>();
	private final Map<File, Part> _parts = new ConcurrentHashMap<>();
	private final List<Map<String, String>> _loggedEvents = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File library = new File(args.length > 1 ? args[1] : "stubs/sample-library");
		LocalServer server = new LocalServer(port, library, true);
		System.out.println("Serving " + library.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort());
	}

	public static LocalServer start(int port, File library) throws IOException
	{
		return new LocalServer(port, library, false);
	}

	private LocalServer(int port, File library, boolean verbose) throws IOException
	{
		_library = library;
		_verbose = verbose;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
		_server.start();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Query parameters of each logClientEvent request received, oldest first. */
	public List<Map<String, String>> getLoggedEvents()
	{
		return new ArrayList<>(_loggedEvents);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			route(new Request(exchange));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error(exchange, 500, "SERVER_ERROR", e.toString());
		}
		finally
		{
			if (_verbose)
			{
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
			}
			exchange.close();
		}
	}

	private void route(Request r) throws IOException
	{
		String[] p = r.path;
		if (r.is("fulfillment", "folios"))
			folioList(r);
		else if (r.is("fulfillment", "downloadAllowed"))
			downloadAllowed(r);
		else if (r.is("fulfillment", "folios", "*", "entitlement"))
			verifyEntitlement(r, p[2]);
		else if (r.is("fulfillment", "folios", "*", "downloadComplete") && r.isPost())
			downloadComplete(r, p[2]);
		else if (r.is("edge", "folios", "*", "preview", "*"))
			preview(r, p[2], p[4]);
		else if (r.is("edge", "folios", "*", "manifest"))
			manifest(r, p[2]);
		else if (r.is("edge", "folios", "*", "parts", "*"))
			partDownload(r, p[2], p[4]);
		else if (r.is("content", "folios", "*", "metadata"))
			metadata(r, p[2]);
		else if (r.is("entitlement", "ticket"))
			registerDevice(r);
		else if (r.is("entitlement", "integrators", "*", "accounts", "*", "tickets") && r.isPost())
			signIn(r);
		else if (r.is("entitlement", "user", "logout") && r.isPost())
			signOut(r);
		else if (r.is("entitlement", "accounts", "*") && r.isPost())
			entitlements(r);
		else if ((r.is("entitlement", "accounts", "*", "receipt") || r.is("entitlement", "accounts", "*", "issues", "*", "receipt")) && r.isPost())
			registerReceipt(r, p.length == 4);
		else if (r.is("direct", "SignInWithCredentials") && r.isPost())
			directSignIn(r);
		else if (r.is("loggingservice", "logClientEvent"))
			logClientEvent(r);
		else
			error(r.exchange, 404, "NOT_FOUND", "No such endpoint");
	}

	// ---- fulfillment

	/** GET /fulfillment/folios?ticket[&targetDimension=WxH,...][&productId=P], If-Modified-Since. */
	private void folioList(Request r) throws IOException
	{
		if (userOf(r) == null)
		{
			error(r.exchange, 401, "INVALID_TICKET", "Unknown ticket");
			return;
		}
		String productId = r.param("productId");
		long lastModified = lastModified(_library.toPath()) / 1000 * 1000;
		String ifModifiedSince = r.exchange.getRequestHeaders().getFirst("If-Modified-Since");
		r.exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
			ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
		if (productId == null && ifModifiedSince != null && lastModified <= parseHttpDate(ifModifiedSince))
		{
			r.exchange.sendResponseHeaders(304, -1);
			return;
		}

		String dimensions = r.param("targetDimension");
		List<String> wanted = dimensions == null || dimensions.equals("all") ? null : Arrays.asList(dimensions.split(","));
		StringBuilder xml = new StringBuilder("<folios>");
		for (Folio folio : folios())
		{
			String dimension = folio.props.getProperty("targetDimensions");
			if ((productId == null || productId.equals(folio.productId())) && (wanted == null || dimension == null || wanted.contains(dimension)))
			{
				xml.append(folioXml(folio));
			}
		}
		xml(r.exchange, 200, xml.append("</folios>").toString());
	}

	private void downloadAllowed(Request r) throws IOException
	{
		if (userOf(r) == null)
			error(r.exchange, 401, "INVALID_TICKET", "Unknown ticket");
		else
			xml(r.exchange, 200, "<downloadAllowed>true</downloadAllowed>");
	}

	/** Free folios pass; a priced one only when the ticket's user is entitled to its product. */
	private void verifyEntitlement(Request r, String folioId) throws IOException
	{
		Folio folio = checkedFolio(r, folioId, true);
		if (folio != null)
		{
			String nonce = UUID.randomUUID().toString();
			_nonces.put(nonce, folio.id);
			xml(r.exchange, 200, "<entitlementVerification>" + element("downloadCompleteNonce", nonce) + folioXml(folio)
				+ "</entitlementVerification>");
		}
	}

	private void downloadComplete(Request r, String folioId) throws IOException
	{
		String nonce = r.param("nonce");
		if (userOf(r) == null)
			error(r.exchange, 401, "INVALID_TICKET", "Unknown ticket");
		else if (nonce != null && folioId.equals(_nonces.remove(nonce)))
			xml(r.exchange, 200, "<downloadComplete>true</downloadComplete>");
		else
			error(r.exchange, 400, "INVALID_ARGUMENTS", "Unknown download-complete nonce");
	}

	private void metadata(Request r, String folioId) throws IOException
	{
		Folio folio = checkedFolio(r, folioId, false);
		if (folio != null)
			xml(r.exchange, 200, folioXml(folio));
	}

	/** One part per article folder, in the default section "", zipped from the folder. */
	private void manifest(Request r, String folioId) throws IOException
	{
		Folio folio = checkedFolio(r, folioId, true);
		if (folio == null)
			return;
		String version = folio.props.getProperty("serverVersion", "1");
		StringBuilder xml = new StringBuilder("<folio>").append(element("id", folio.id)).append(element("serverVersion", version));
		StringBuilder articles = new StringBuilder("<articles>");
		long downloadSize = 0;
		int index = 0;
		for (File dir : folio.articleDirs())
		{
			Part part = part(dir);
			downloadSize += part.zip.length;
			articles.append("<article>").append(element("id", dir.getName())).append(element("serverId", dir.getName()))
				.append(element("serverVersion", version)).append(element("downloadSize", Long.toString(part.zip.length)))
				.append(element("uncompressedSize", Long.toString(part.uncompressedSize))).append(element("md5", part.md5))
				.append(element("index", Integer.toString(index))).append(element("downloadPriority", index == 0 ? "high" : "low"))
				.append(articleMetadata(dir)).append("</article>");
			index++;
		}
		xml.append(element("downloadSize", Long.toString(downloadSize)))
			.append("<sections><section>").append(element("name", "")).append(element("serverVersion", version)).append("</section></sections>")
			.append(articles).append("</articles></folio>");
		xml(r.exchange, 200, xml.toString());
	}

	/** The title, kicker, author and description of the article's Folio.xml, shown before the part is downloaded. */
	private static String articleMetadata(File dir) throws IOException
	{
		StringBuilder xml = new StringBuilder();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new File(dir, "Folio.xml"));
			for (String tag : new String[] { "title", "kicker", "author", "description" })
			{
				String value = text(document, tag);
				if (value != null)
					xml.append(element(tag, value));
			}
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read " + dir + "/Folio.xml", e);
		}
		return xml.toString();
	}

	/** GET /edge/folios/{id}/parts/{articleId}?ticket&version, honouring Range: bytes=N-. */
	private void partDownload(Request r, String folioId, String partId) throws IOException
	{
		Folio folio = checkedFolio(r, folioId, true);
		if (folio == null)
			return;
		File dir = new File(folio.dir, partId);
		if (!folio.articleDirs().contains(dir))
		{
			error(r.exchange, 404, "NOT_FOUND", "No such part");
			return;
		}
		byte[] zip = part(dir).zip;
		String range = r.exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
		r.exchange.getResponseHeaders().set("Content-Type", "application/vnd.adobe.article+zip");
		if (matcher == null || !matcher.matches())
		{
			send(r.exchange, 200, zip, 0);
			return;
		}
		long start = Long.parseLong(matcher.group(1));
		if (start >= zip.length)
		{
			r.exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			r.exchange.sendResponseHeaders(416, -1);
			return;
		}
		r.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
		send(r.exchange, 206, zip, (int) start);
	}

	private void preview(Request r, String folioId, String orientation) throws IOException
	{
		Folio folio = folio(folioId);
		File image = folio == null ? null : new File(folio.dir, orientation + ".png");
		if (image == null || !image.isFile() || !(orientation.equals("portrait") || orientation.equals("landscape")))
		{
			error(r.exchange, 404, "NOT_FOUND", "No such preview");
			return;
		}
		r.exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(r.exchange, 200, Files.readAllBytes(image.toPath()), 0);
	}

	/** Answers the error itself and returns null unless the ticket is known, the folio exists and, if asked, the ticket is entitled. */
	private Folio checkedFolio(Request r, String folioId, boolean needsEntitlement) throws IOException
	{
		String user = userOf(r);
		Folio folio = folio(folioId);
		if (user == null)
			error(r.exchange, 401, "INVALID_TICKET", "Unknown ticket");
		else if (folio == null)
			error(r.exchange, 404, "NOT_FOUND", "No such folio");
		else if (needsEntitlement && !folio.isFree() && !entitled(r.param("ticket"), user).containsKey(folio.productId()))
			error(r.exchange, 403, "NOT_ENTITLED", "The ticket is not entitled to " + folioId);
		else
			return folio;
		return null;
	}

	private String folioXml(Folio folio) throws IOException
	{
		StringBuilder xml = new StringBuilder("<folio>").append(element("id", folio.id))
			.append(element("issueId", folio.props.getProperty("issueId", folio.id)))
			.append(element("isFree", Boolean.toString(folio.isFree())));
		for (String field : FOLIO_FIELDS)
		{
			if (folio.props.getProperty(field) != null)
				xml.append(element(field, folio.props.getProperty(field)));
		}
		long downloadSize = 0;
		for (File dir : folio.articleDirs())
			downloadSize += part(dir).zip.length;
		return xml.append(element("downloadSize", Long.toString(downloadSize))).append("</folio>").toString();
	}

	// ---- entitlement service

	/** GET /entitlement/ticket?store&deviceId&targetDimension[&ticket]: a known ticket is kept, else a new one is issued. */
	private void registerDevice(Request r) throws IOException
	{
		String ticket = knownTicket(r);
		ticketResponse(r, ticket, _tickets.get(ticket));
	}

	/** POST /entitlement/integrators/{i}/accounts/{a}/tickets?ticket, form authToken: binds the ticket to the token's user. */
	private void signIn(Request r) throws IOException
	{
		String token = r.param("authToken");
		String user = token == null ? null : _authTokens.get(token);
		if (user == null)
		{
			error(r.exchange, 401, "UNAUTHORIZED", "Unknown auth token");
			return;
		}
		String ticket = knownTicket(r);
		_tickets.put(ticket, user);
		ticketResponse(r, ticket, user);
	}

	private void signOut(Request r) throws IOException
	{
		String ticket = knownTicket(r);
		_tickets.put(ticket, "");
		ticketResponse(r, ticket, "");
	}

	/** POST /entitlement/accounts/{a}?ticket, form productId*: the user's products (users.properties) and the ticket's receipts. */
	private void entitlements(Request r) throws IOException
	{
		String ticket = knownTicket(r);
		String user = _tickets.get(ticket);
		List<String> asked = r.params("productId");
		StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse>").append(element("ticket", ticket))
			.append(element("isLoggedIn", Boolean.toString(!user.isEmpty()))).append("<entitlements>");
		for (Map.Entry<String, String> product : entitled(ticket, user).entrySet())
		{
			if (asked.isEmpty() || asked.contains(product.getKey()))
				xml.append("<entitlement>").append(element("productId", product.getKey())).append(element("source", product.getValue())).append("</entitlement>");
		}
		xml(r.exchange, 200, xml.append("</entitlements></entitlementsDetailsResponse>").toString());
	}

	/**
	 * POST /entitlement/accounts/{a}/receipt (subscription) or .../issues/{folioId}/receipt?ticket, form receipt: a receipt
	 * that a stand-in store issued entitles the ticket to its product, a subscription to every priced folio.
	 */
	private void registerReceipt(Request r, boolean subscription) throws IOException
	{
		String user = userOf(r);
		String product = r.param("receipt") == null ? null : verifiedProduct(r.param("receipt"));
		if (user == null)
			error(r.exchange, 401, "INVALID_TICKET", "Unknown ticket");
		else if (product == null)
			error(r.exchange, 400, "INVALID_PURCHASE", "No stand-in store issued this receipt");
		else
		{
			_receipts.computeIfAbsent(r.param("ticket"), ticket -> ConcurrentHashMap.newKeySet()).add(subscription ? SUBSCRIPTION : product);
			ticketResponse(r, r.param("ticket"), user);
		}
	}

	/** Product id to entitlement source: the user's products, the ticket's receipts and, if subscribed, the priced folios. */
	private Map<String, String> entitled(String ticket, String user) throws IOException
	{
		Map<String, String> products = new LinkedHashMap<>();
		for (String product : products(user))
			products.put(product, "integrator");
		for (String product : _receipts.getOrDefault(ticket, Collections.emptySet()))
			products.putIfAbsent(product, "receipt");
		for (Folio folio : products.remove(SUBSCRIPTION) == null ? Collections.<Folio>emptyList() : folios())
		{
			if (!folio.isFree() && folio.productId() != null)
				products.putIfAbsent(folio.productId(), "subscription");
		}
		return products;
	}

	/**
	 * The product of a receipt signed as the stand-in stores sign it, else null. Play: {signedData, signature}, the
	 * signature being the Base64 SHA-256 digest of the purchase data. Amazon: {purchaseToken, userId}, the token being
	 * "sku:id:" and the digest of "sku:id:userId".
	 */
	private static String verifiedProduct(String receipt)
	{
		Map<String, String> json = json(receipt);
		String data = json.get("signedData");
		String token = json.get("purchaseToken");
		if (data != null)
			return digest(data).equals(json.get("signature")) ? json(data).get("productId") : null;
		int signature = token == null ? -1 : token.lastIndexOf(':');
		int id = signature < 0 ? -1 : token.lastIndexOf(':', signature - 1);
		if (id < 0 || !digest(token.substring(0, signature) + ":" + json.get("userId")).equals(token.substring(signature + 1)))
			return null;
		return token.substring(0, id);
	}

	private void ticketResponse(Request r, String ticket, String user) throws IOException
	{
		xml(r.exchange, 200, "<response>" + element("ticket", ticket) + element("isLoggedIn", Boolean.toString(!user.isEmpty())) + "</response>");
	}

	/** The request's ticket when known; otherwise a new signed-out ticket. */
	private String knownTicket(Request r)
	{
		String ticket = r.param("ticket");
		if (ticket == null || !_tickets.containsKey(ticket))
		{
			ticket = UUID.randomUUID().toString();
			_tickets.put(ticket, "");
		}
		return ticket;
	}

	private String userOf(Request r)
	{
		String ticket = r.param("ticket");
		return ticket == null ? null : _tickets.get(ticket);
	}

	// ---- direct sign-in and logging

	/** POST /direct/SignInWithCredentials, body &lt;credentials&gt;&lt;emailAddress/&gt;&lt;password/&gt;&lt;/credentials&gt;. */
	private void directSignIn(Request r) throws IOException
	{
		String email = null;
		String password = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
			email = text(document, "emailAddress");
			password = text(document, "password");
		}
		catch (Exception e)
		{
			// An unreadable body is refused below like wrong credentials.
		}
		String expected = email == null || email.isEmpty() ? null : users().getProperty(email + ".password");
		if (expected == null || !expected.equals(password))
		{
			xml(r.exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
			return;
		}
		String token = UUID.randomUUID().toString();
		_authTokens.put(token, email);
		xml(r.exchange, 200, "<result httpResponseCode=\"200\" errorCode=\"\">" + element("authToken", token) + "</result>");
	}

	private void logClientEvent(Request r) throws IOException
	{
		Map<String, String> event = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : r.query.entrySet())
			event.put(entry.getKey(), entry.getValue().get(0));
		_loggedEvents.add(event);
		send(r.exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), 0);
	}

	// ---- library

	private static final class Folio
	{
		final String id;
		final File dir;
		final Properties props;

		Folio(File dir, Properties props)
		{
			this.dir = dir;
			this.props = props;
			this.id = props.getProperty("id", dir.getName());
		}

		boolean isFree()
		{
			return Boolean.parseBoolean(props.getProperty("isFree"));
		}

		String productId()
		{
			return props.getProperty("productId");
		}

		/** Sub-folders holding a Folio.xml: first those named in the optional "articles" key, then the others by name. */
		List<File> articleDirs()
		{
			List<File> dirs = new ArrayList<>();
			for (String name : props.getProperty("articles", "").split(","))
			{
				if (!name.trim().isEmpty())
					dirs.add(new File(dir, name.trim()));
			}
			for (File child : sorted(dir.listFiles()))
			{
				if (!dirs.contains(child))
					dirs.add(child);
			}
			dirs.removeIf(child -> !new File(child, "Folio.xml").isFile());
			return dirs;
		}
	}

	private static final class Part
	{
		final String signature;
		final byte[] zip;
		final String md5;
		final long uncompressedSize;

		Part(String signature, byte[] zip, String md5, long uncompressedSize)
		{
			this.signature = signature;
			this.zip = zip;
			this.md5 = md5;
			this.uncompressedSize = uncompressedSize;
		}
	}

	private List<Folio> folios() throws IOException
	{
		List<Folio> folios = new ArrayList<>();
		for (File dir : sorted(_library.listFiles()))
		{
			File properties = new File(dir, "folio.properties");
			if (properties.isFile())
				folios.add(new Folio(dir, load(properties)));
		}
		return folios;
	}

	private Folio folio(String id) throws IOException
	{
		for (Folio folio : folios())
		{
			if (folio.id.equals(id))
				return folio;
		}
		return null;
	}

	/** The article folder zipped with its files in path order; rebuilt when a file's size or date changes. */
	private Part part(File dir) throws IOException
	{
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.toPath()))
		{
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		StringBuilder signature = new StringBuilder();
		long uncompressedSize = 0;
		for (Path file : files)
		{
			signature.append(file).append(':').append(Files.size(file)).append(':').append(Files.getLastModifiedTime(file).toMillis()).append('\n');
			uncompressedSize += Files.size(file);
		}
		Part part = _parts.get(dir);
		if (part != null && part.signature.equals(signature.toString()))
			return part;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (Path file : files)
			{
				ZipEntry entry = new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
				entry.setTime(ZIP_ENTRY_TIME);
				zip.putNextEntry(entry);
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		byte[] zipBytes = bytes.toByteArray();
		part = new Part(signature.toString(), zipBytes, md5(zipBytes), uncompressedSize);
		_parts.put(dir, part);
		return part;
	}

	/** users.properties: {userId}.password and {userId}.entitlements (comma-separated product ids). */
	private Properties users() throws IOException
	{
		File file = new File(_library, "users.properties");
		return file.isFile() ? load(file) : new Properties();
	}

	private List<String> products(String user) throws IOException
	{
		List<String> products = new ArrayList<>();
		if (!user.isEmpty())
		{
			for (String product : users().getProperty(user + ".entitlements", "").split(","))
			{
				if (!product.trim().isEmpty())
					products.add(product.trim());
			}
		}
		return products;
	}

	private static long lastModified(Path root) throws IOException
	{
		try (Stream<Path> walk = Files.walk(root))
		{
			long latest = 0;
			for (Path path : (Iterable<Path>) walk::iterator)
				latest = Math.max(latest, Files.getLastModifiedTime(path).toMillis());
			return latest;
		}
	}

	private static long parseHttpDate(String date)
	{
		try
		{
			return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException e)
		{
			return -1;
		}
	}

	private static Properties load(File file) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(file))
		{
			properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
		}
		return properties;
	}

	private static List<File> sorted(File[] files)
	{
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}

	private static String digest(String data)
	{
		try
		{
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The string values of a flat JSON object (nested objects are not read). */
	private static Map<String, String> json(String json)
	{
		Map<String, String> values = new HashMap<>();
		Matcher pair = JSON_PAIR.matcher(json);
		while (pair.find())
		{
			if (pair.group(2) != null)
				values.put(unescape(pair.group(1)), unescape(pair.group(2)));
		}
		return values;
	}

	private static String unescape(String text)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\')
			{
				c = text.charAt(++i);
				if (c == 'u')
				{
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if ("bfnrt".indexOf(c) >= 0)
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
			}
			out.append(c);
		}
		return out.toString();
	}

	private static String md5(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String text(Document document, String tag)
	{
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	// ---- HTTP

	private static final class Request
	{
		final HttpExchange exchange;
		final String[] path;
		final Map<String, List<String>> query;
		final Map<String, List<String>> form;
		final byte[] body;

		Request(HttpExchange exchange) throws IOException
		{
			this.exchange = exchange;
			this.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			this.query = parseParams(exchange.getRequestURI().getRawQuery());
			try (InputStream input = exchange.getRequestBody())
			{
				this.body = input.readAllBytes();
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
				? parseParams(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
		}

		boolean is(String... pattern)
		{
			if (pattern.length != path.length)
				return false;
			for (int i = 0; i < pattern.length; i++)
			{
				if (!pattern[i].equals("*") && !pattern[i].equals(path[i]))
					return false;
			}
			return true;
		}

		boolean isPost()
		{
			return exchange.getRequestMethod().equals("POST");
		}

		/** Query parameters, then form parameters. */
		List<String> params(String name)
		{
			List<String> values = new ArrayList<>(query.getOrDefault(name, Collections.emptyList()));
			values.addAll(form.getOrDefault(name, Collections.emptyList()));
			return values;
		}

		String param(String name)
		{
			List<String> values = params(name);
			return values.isEmpty() ? null : values.get(0);
		}

		private static Map<String, List<String>> parseParams(String encoded)
		{
			Map<String, List<String>> params = new LinkedHashMap<>();
			if (encoded != null && !encoded.isEmpty())
			{
				for (String pair : encoded.split("&"))
				{
					int equals = pair.indexOf('=');
					String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
					String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
					params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
				}
			}
			return params;
		}
	}

	private static String element(String name, String value)
	{
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/** Error body in the entitlement service's format. */
	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
	{
		xml(exchange, status, "<error>" + element("httpStatus", Integer.toString(status)) + element("errorCode", code)
			+ element("errorMessage", message) + "</error>");
	}

	private static void xml(HttpExchange exchange, int status, String xml) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8), 0);
	}

	private static void send(HttpExchange exchange, int status, byte[] data, int offset) throws IOException
	{
		int length = data.length - offset;
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream output = exchange.getResponseBody())
		{
			output.write(data, offset, data.length - offset);
		}
	}
}
