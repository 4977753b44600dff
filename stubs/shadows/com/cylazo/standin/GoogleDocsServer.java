// Stand-in for Google's account sign-in (ClientLogin, https://www.google.com/accounts/ClientLogin) and the
// Google Documents List feed v3 (https://docs.google.com/feeds/default/private/full), which can't be had.
// A test-time HTTPS server on 127.0.0.1:443: the run maps both host names to 127.0.0.1 (jdk.net.hosts.file,
// stubs/hosts) and trusts this server's certificate (javax.net.ssl.trustStore, a PKCS12 key store that
// start() makes with the JDK's keytool when it is missing). It accepts the one account it is started with
// (403 BadAuthentication for others) and keeps the documents it is sent: the feed lists them as Atom entries
// (title, kind and starred categories, edit link, etag, updated time) in the order they were made; an upload
// (POST with Slug and content type, gzip bodies too) adds one; a PUT of the entry renames or (un)stars it;
// DELETE removes it. PUT and DELETE check If-Match against the current etag (412 when stale).
package com.cylazo.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test code and the server's pooled handler threads share the document list, tokens, counter and
 * refusals. Because handle and the public mutators are synchronized on the server, requests are
 * served one at a time. One counter numbers both document ids and sign-in tokens.
 */
public final class GoogleDocsServer {
	private static final String FEED = "/feeds/default/private/full";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String LABELS = "http://schemas.google.com/g/2005/labels";

	/** One stored document. */
	public static final class Doc {
		public final String id;
		public final String type;
		public final byte[] content;
		public String title;
		public boolean starred;
		public String updated;
		int version;

		Doc(String id, String title, String type, byte[] content) {
			this.id = id;
			this.title = title;
			this.type = type;
			this.content = content;
		}

		String etag() {
			return "\"E" + id.substring(id.indexOf(':') + 1) + "." + version + "\"";
		}
	}

	private final String account;
	private final String password;
	private final HttpsServer server;
	private final List<Doc> docs = new ArrayList<>();
	private final Set<String> tokens = new HashSet<>();
	private int counter;
	private long clock = 1300000000000L;
	private final Map<String, Integer> refusals = new HashMap<>();

	private GoogleDocsServer(String account, String password) throws Exception {
		this.account = account;
		this.password = password;
		String store = keyStore();
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				reply(x, 500, "text/plain", e.toString());
			} finally {
				x.close();
			}
		});
		server.start();
	}

	/** Starts the server; it accepts only this account and password. */
	public static GoogleDocsServer start(String account, String password) throws Exception {
		return new GoogleDocsServer(account, password);
	}

	public void stop() {
		server.stop(0);
	}

	/** Stores a document as an upload would; updated null means now. */
	public synchronized Doc add(String title, String type, String content, boolean starred, String updated) {
		Doc d = store(title, type, content.getBytes(StandardCharsets.UTF_8));
		d.starred = starred;
		d.updated = updated != null ? updated : d.updated;
		return d;
	}

	private Doc store(String title, String type, byte[] content) {
		// Every type but application/pdf gets the document kind, whereas the real service also has
		// spreadsheet and presentation kinds. The bytes are kept exactly as sent.
		Doc d = new Doc(("application/pdf".equals(type) ? "pdf:" : "document:") + ++counter, title, type, content);
		d.updated = tick();
		docs.add(d);
		return d;
	}

	public synchronized List<Doc> documents() {
		return new ArrayList<>(docs);
	}

	public synchronized Doc find(String title) {
		for (Doc d : docs) {
			if (d.title.equals(title)) return d;
		}
		return null;
	}

	/** Ends every sign-in: the tokens given out so far are refused from now on (401), as expired ones are. */
	public synchronized void expireSignIns() {
		tokens.clear();
	}

	/** Answers the next request for this path with this HTTP status (a server fault). */
	public synchronized void refuse(String path, int status) {
		refusals.put(path, status);
	}

	private String tick() {
		clock = Math.max(clock + 1000, System.currentTimeMillis());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(clock);
	}

	private synchronized void handle(HttpExchange x) throws Exception {
		InputStream in = x.getRequestBody();
		if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		byte[] body = in.readAllBytes();
		String method = x.getRequestMethod();
		String path = x.getRequestURI().getPath();
		String host = x.getRequestHeaders().getFirst("Host");
		Integer refusal = refusals.remove(path);
		if (refusal != null) {
			reply(x, refusal, "text/plain", "Error=ServiceUnavailable\n");
		} else if (path.equals("/accounts/ClientLogin") && host.startsWith("www.google.com")) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			if (account.equals(form.get("Email")) && password.equals(form.get("Passwd"))
					&& "writely".equals(form.get("service"))) {
				String token = "T" + ++counter;
				tokens.add(token);
				reply(x, 200, "text/plain", "SID=S" + counter + "\nLSID=L" + counter + "\nAuth=" + token + "\n");
			} else {
				reply(x, 403, "text/plain", "Error=BadAuthentication\n");
			}
		} else if (!host.startsWith("docs.google.com") || !path.startsWith(FEED)) {
			reply(x, 404, "text/plain", "Not found");
		} else if (!signedIn(x.getRequestHeaders().getFirst("Authorization"))) {
			reply(x, 401, "text/plain", "Token invalid");
		} else if (path.equals(FEED + "/-/mine") && method.equals("GET")) {
			StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='" + ATOM
					+ "' xmlns:gd='http://schemas.google.com/g/2005'><title>Documents</title>");
			for (Doc d : docs) {
				feed.append(entry(d, false));
			}
			reply(x, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>").toString());
		} else if (path.equals(FEED) && method.equals("POST")) {
			String slug = x.getRequestHeaders().getFirst("Slug");
			String type = x.getRequestHeaders().getFirst("Content-Type").split(";")[0].trim();
			Doc d = store(URLDecoder.decode(slug.replace("+", "%2B"), "UTF-8"), type, body);
			reply(x, 201, "application/atom+xml; charset=UTF-8", entry(d, true));
		} else {
			Doc d = null;
			for (Doc each : docs) {
				if (path.equals(FEED + "/" + each.id)) d = each;
			}
			String ifMatch = x.getRequestHeaders().getFirst("If-Match");
			if (d == null) {
				reply(x, 404, "text/plain", "Not found");
			} else if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(d.etag())) {
				reply(x, 412, "text/plain", "Etags mismatch");
			} else if (method.equals("DELETE")) {
				docs.remove(d);
				reply(x, 200, "text/plain", "");
			} else if (method.equals("PUT")) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
				// Only the title and the starred label are read from the PUT body; any other field
				// in the sent entry is ignored.
				d.title = e.getElementsByTagNameNS(ATOM, "title").item(0).getTextContent();
				d.starred = false;
				NodeList cats = e.getElementsByTagNameNS(ATOM, "category");
				for (int i = 0; i < cats.getLength(); i++) {
					Element c = (Element) cats.item(i);
					d.starred |= LABELS.equals(c.getAttribute("scheme")) && "starred".equals(c.getAttribute("label"));
				}
				d.version++;
				d.updated = tick();
				reply(x, 200, "application/atom+xml; charset=UTF-8", entry(d, true));
			} else {
				reply(x, 405, "text/plain", "Method not allowed");
			}
		}
	}

	private boolean signedIn(String authorization) {
		return authorization != null && authorization.startsWith("GoogleLogin auth=")
				&& tokens.contains(authorization.substring(17));
	}

	private static String entry(Doc d, boolean root) throws IOException {
		String kind = d.id.substring(0, d.id.indexOf(':'));
		String href = "https://docs.google.com" + FEED + "/" + URLEncoder.encode(d.id, "UTF-8");
		return "<entry gd:etag='" + esc(d.etag()) + "'"
				+ (root ? " xmlns='" + ATOM + "' xmlns:gd='http://schemas.google.com/g/2005'>" : ">")
				+ "<id>https://docs.google.com/feeds/id/" + URLEncoder.encode(d.id, "UTF-8") + "</id>"
				+ "<updated>" + d.updated + "</updated>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/docs/2007#"
				+ kind + "' label='" + kind + "'/>"
				+ (d.starred ? "<category scheme='" + LABELS + "' term='" + LABELS + "#starred' label='starred'/>" : "")
				+ "<title>" + esc(d.title) + "</title>"
				+ "<link rel='edit' href='" + href + "'/>"
				+ "<gd:resourceId>" + d.id + "</gd:resourceId></entry>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The key store named by javax.net.ssl.trustStore, made with keytool for both host names if missing. */
	private static String keyStore() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			path = File.createTempFile("standin", ".p12").getPath();
			new File(path).delete();
			System.setProperty("javax.net.ssl.trustStore", path);
		}
		if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		}
		File file = new File(path);
		if (!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", path, "-storetype", "PKCS12", "-storepass",
					System.getProperty("javax.net.ssl.trustStorePassword"), "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=docs.google.com",
					"-ext", "SAN=dns:docs.google.com,dns:www.google.com").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) throw new IOException("keytool: " + out);
		}
		return path;
	}
}
