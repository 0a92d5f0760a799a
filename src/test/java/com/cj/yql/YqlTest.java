package com.cj.yql;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The yql tag in JSP pages that embedded Tomcat compiles and serves, against the YQL stand-in,
 * and GetPost called directly
 */
public class YqlTest {
	private static final String YQL = "http://query.yahooapis.com/v1/public/yql?q=";
	private static Tomcat tomcat;
	private static HttpServer echo;
	private static File webapp;
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		webapp = Files.createTempDirectory("webapp").toFile();
		tomcat = ExampleLauncher.start(0, 0, webapp.getPath());
		// answers with a count of its requests, the request line and the headers
		AtomicInteger count = new AtomicInteger();
		echo = HttpServer.create(new InetSocketAddress(0), 0);
		echo.createContext("/", ex -> {
			byte[] b = (count.incrementAndGet() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " "
					+ ex.getRequestHeaders().entrySet()).getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		ExampleLauncher.yql.stop(0);
		echo.stop(0);
	}

	/**
	 * A tag's proxyHost/proxyPort stay in the JVM's proxy settings: point them back at the stand-in
	 */
	@After
	public void proxyBack() {
		System.setProperty("proxyHost", "localhost");
		System.setProperty("proxyPort", "" + ExampleLauncher.yql.getAddress().getPort());
	}

	/**
	 * Writes a document and returns the query that selects it
	 */
	private static String doc(String name, String text) throws Exception {
		File file = new File(webapp, name + ".xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(UTF_8));
		return "select * from xml where url='" + file.toURI() + "'";
	}

	private static String results(String text) {
		return "<results>" + text + "</results></query>";
	}

	/**
	 * Serves a UTF-8 JSP page holding the given text after the taglib directive, in the session of
	 * the given cookie (null for a new one), and returns what the page shows
	 */
	private static String get(String jsp, String session) throws Exception {
		File page = new File(webapp, "p" + Integer.toHexString(jsp.hashCode()) + ".jsp");
		if (!page.exists()) {
			Files.write(page.toPath(), ("<%@ page contentType=\"text/html; charset=UTF-8\" pageEncoding=\"UTF-8\" %>"
					+ "<%@ taglib prefix=\"yql\" uri=\"http://cj.com/yql\" %>" + jsp).getBytes(UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
				+ tomcat.getConnector().getLocalPort() + "/" + page.getName()).openConnection();
		c.setReadTimeout(20000);
		if (session != null) {
			c.setRequestProperty("Cookie", session);
		}
		if (c.getHeaderField("Set-Cookie") != null) {
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/**
	 * A port that nothing listens on
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String yql(String attributes, String query) throws Exception {
		return get("<yql:yql" + attributes + ">" + query + "</yql:yql>", null);
	}

	@Test
	public void queryIntoPage() throws Exception {
		String page = yql("", doc("page", "<a>one</a>"));
		assertTrue(page, page.startsWith("<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" yahoo:count=\"1\""));
		assertTrue(page, page.endsWith(results("<a>one</a>")));
	}

	@Test
	public void pageVariable() throws Exception {
		String page = get("<yql:yql id=\"r\">" + doc("variable", "<a>two</a>") + "</yql:yql>[<%= r %>]", null);
		assertTrue(page, page.startsWith("[<query ") && page.endsWith(results("<a>two</a>") + "]"));
	}

	@Test
	public void json() throws Exception {
		String page = yql(" format=\"json\"", doc("json", "<a href=\"x\">json</a>"));
		assertTrue(page, page.startsWith("{\"query\":{\"count\":1,")
				&& page.endsWith("\"results\":\"<a href=\\\"x\\\">json</a>\"}}"));
	}

	@Test
	public void nonAscii() throws Exception {
		assertTrue(yql("", doc("utf8", "<a>Zürich</a>")).endsWith(results("<a>Zürich</a>")));
	}

	@Test
	public void applicationCache() throws Exception {
		String query = doc("application", "<a>old</a>");
		assertTrue(yql(" ttl=\"1\"", query).endsWith(results("<a>old</a>")));
		doc("application", "<a>new</a>");
		assertTrue("same answer within the ttl", yql(" ttl=\"1\"", query).endsWith(results("<a>old</a>")));
		assertTrue("no ttl always asks", yql(" ttl=\"0\"", query).endsWith(results("<a>new</a>")));
		Thread.sleep(1100);
		doc("application", "<a>newer</a>");
		assertTrue("asks again after the ttl", yql(" ttl=\"1\"", query).endsWith(results("<a>newer</a>")));
		doc("application", "<a>newest</a>");
		assertTrue("30 days", yql(" ttl=\"2592000\"", query).endsWith(results("<a>newer</a>")));
		query = doc("failed", "<a>reached</a>");
		assertTrue(yql(" ttl=\"60\" proxyHost=\"localhost\" proxyPort=\"" + closedPort() + "\"", query).startsWith("Could not "));
		assertTrue("a failure is not cached", yql(" ttl=\"60\" proxyHost=\"localhost\" proxyPort=\""
				+ ExampleLauncher.yql.getAddress().getPort() + "\"", query).endsWith(results("<a>reached</a>")));
	}

	@Test
	public void sessionCache() throws Exception {
		String query = doc("session", "<a>old</a>");
		String tag = "<yql:yql ttl=\"60\" scope=\"session\">" + query + "</yql:yql>";
		assertTrue(get(tag, null).endsWith(results("<a>old</a>")));
		String session = cookie;
		doc("session", "<a>new</a>");
		assertTrue("same session: cached", get(tag, session).endsWith(results("<a>old</a>")));
		assertTrue("another session asks again", get(tag, null).endsWith(results("<a>new</a>")));
	}

	@Test
	public void save() throws Exception {
		File file = new File(webapp, "saved.txt");
		String page = yql(" localPath=\"" + file + "\"", doc("save", "<a>saved</a>"));
		assertTrue(page.endsWith(results("<a>saved</a>")));
		assertEquals(page, new String(Files.readAllBytes(file.toPath()), UTF_8));
		File folder = Files.createTempDirectory(webapp.toPath(), "saved").toFile();
		page = yql(" localPath=\"" + folder + "\"", doc("save", "<a>in folder</a>"));
		assertEquals(page, new String(Files.readAllBytes(new File(folder, "yql.xml").toPath()), UTF_8));
	}

	@Test
	public void proxy() throws Exception {
		String page = yql(" proxyHost=\"localhost\" proxyPort=\"" + echo.getAddress().getPort() + "\"", "select 1");
		assertTrue(page, page.contains(" GET " + YQL + "select+1 "));
	}

	@Test
	public void headersAndParams() throws Exception {
		String tag = "<yql:yql ttl=\"60\" proxyHost=\"localhost\" proxyPort=\"" + echo.getAddress().getPort()
				+ "\"><yql:header name=\"Accept-Language\" value=\"de\"/><yql:param name=\"p\" value=\"%s\"/>"
				+ "select 2</yql:yql>";
		String first = get(String.format(tag, "1"), null);
		assertTrue(first, first.contains("Accept-language=[de]"));
		assertEquals("same param: cached", first, get(String.format(tag, "1"), null));
		assertNotEquals("another param asks again", first, get(String.format(tag, "2"), null));
	}

	@Test
	public void timeout() throws Exception {
		yql("", doc("timeout", "<a>first</a>"));
		try (ServerSocket silent = new ServerSocket(0)) {
			long start = System.currentTimeMillis();
			assertEquals("Could not read/save response from " + YQL + "select+3", yql(" timeout=\"500\" proxyHost="
					+ "\"localhost\" proxyPort=\"" + silent.getLocalPort() + "\"", "select 3"));
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void missingQuery() throws Exception {
		for (String tag : new String[] { "<yql:yql/>", "<yql:yql>  </yql:yql>" }) {
			assertTrue(tag, get(tag, null).contains("JspException: Yql tag: could not get query"));
		}
	}

	@Test
	public void refusedQuery() throws Exception {
		assertEquals("Could not read/save response from " + YQL + "select+nonsense", yql("", "select nonsense"));
	}

	@Test
	public void getPostRequests() throws Exception {
		String query = doc("getpost", "<a>got</a>");
		String service = "http://localhost:" + ExampleLauncher.yql.getAddress().getPort() + "/v1/public/yql";
		String form = "q=" + URLEncoder.encode(query, "UTF-8");
		String got = new GetPost().doAction("GET", service + "?" + form, null, null, null, null, null, 0);
		assertTrue(got, got.endsWith(results("<a>got</a>")));
		Hashtable params = new Hashtable();
		params.put("q", query);
		assertTrue("params form-encoded", new GetPost().doAction("POST", service, params, null, null, null, null, 0)
				.endsWith(results("<a>got</a>")));
		assertTrue("body as given", new GetPost().doAction("post", service, null, null, form, null, null, 0)
				.endsWith(results("<a>got</a>")));
		Hashtable headers = new Hashtable();
		headers.put("X-Test", "yes");
		String echoed = new GetPost().doAction("POST", "http://localhost:" + echo.getAddress().getPort() + "/e",
				null, headers, "body", null, null, 0);
		assertTrue(echoed, echoed.contains(" POST /e ") && echoed.contains("X-test=[yes]"));
	}

	@Test
	public void getPostSaveAndErrors() throws Exception {
		File image = new File(webapp, "image.png");
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		assertEquals("non-text data", new GetPost().doAction("GET", image.toURI().toString(), null, null, null,
				null, null, 0));
		GetPost save = new GetPost();
		File copy = new File(webapp, "copy.png");
		save.setLocalPath(copy.getPath());
		assertEquals("non-text data", save.doAction("GET", image.toURI().toString(), null, null, null, null, null, 0));
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
		String url = "http://localhost:" + closedPort() + "/";
		assertEquals("Could not read/save response from " + url, new GetPost().doAction("GET", url, null, null,
				null, null, null, 0));
		assertEquals("Could not post data to " + url, new GetPost().doAction("POST", url, null, null, "x", null,
				null, 0));
	}
}
