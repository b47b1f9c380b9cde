/*
 * Integration tests for a servlet at /inline that fetches the page named by a url parameter and
 * rewrites it. A JDK HttpServer serves canned bodies from the shared pages map, and an embedded
 * Jetty runs the webapp from src/main/webapp. Both must be started by start before any test,
 * because site and app hold their chosen ports. Each test registers pages, calls the servlet
 * through get or a POST, then checks the output with regexes or drives it in HtmlUnit.
 */
package dravonor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class InlineServletTest {
  static Server jetty;
  static HttpServer origin;
  static String app, site;
  // origin の path -> { content type, body }
  static Map<String, Object[]> pages = new HashMap<String, Object[]>();

  @BeforeClass
  public static void start() throws Exception {
    origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    origin.createContext("/", ex -> {
      Object[] p = pages.get(ex.getRequestURI().getPath());
      // Unknown paths answer 404 with an empty body, and a null type sends no Content-Type header
      // at all.
      byte[] body = p == null ? new byte[0] : (byte[]) p[1];
      if (p != null && p[0] != null) ex.getResponseHeaders().set("Content-Type", (String) p[0]);
      ex.sendResponseHeaders(p == null ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    origin.start();
    site = "http://127.0.0.1:" + origin.getAddress().getPort();

    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    jetty.setHandler(new WebAppContext("src/main/webapp", "/inlineServlet"));
    jetty.start();
    // Jetty was bound to port 0, so the real port comes from its first connector; app ends with a
    // slash so get can append "inline?".
    app = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/inlineServlet/";
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
    origin.stop(0);
  }

  /**
   * The body is always UTF-8 bytes whatever type is declared, so a charset test must declare UTF-8
   * to match.
   */
  static void page(String path, String type, String html) throws Exception {
    pages.put(path, new Object[] { type, html.getBytes("UTF-8") });
  }

  static HttpURLConnection get(String query) throws Exception {
    // The query is appended unencoded; it works here only because the test urls hold no & or # of
    // their own.
    return (HttpURLConnection) new URL(app + "inline?" + query).openConnection();
  }

  static byte[] body(HttpURLConnection con) throws Exception {
    // Any status other than 200 fails the calling test, so otherProtocolRefused reads the status
    // without this helper.
    assertEquals(200, con.getResponseCode());
    InputStream in = con.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1) out.write(c);
    return out.toByteArray();
  }

  static String text(HttpURLConnection con) throws Exception {
    // ISO-8859-1 maps each byte to one char, so non-ASCII bytes survive unchanged for exact
    // comparison.
    return new String(body(con), "ISO-8859-1");
  }

  // link to the servlet's url of target inside its own span
  static void assertInlineLink(String out, String target, String text) {
    // Both ids are captured because the span id must equal the first argument of inline(...); the
    // target is prefixed with HTMLParser.inlineURL.
    Matcher m = Pattern.compile("<span id=\"(\\d+)\">\\s*<a href=\"javascript:inline\\('(\\d+)','"
        + Pattern.quote(HTMLParser.inlineURL + target) + "','" + Pattern.quote(text) + "'\\);\" >").matcher(out);
    assertTrue(out, m.find());
    assertEquals(m.group(1), m.group(2));
  }

  /**
   * Served under /d/, sub.html must resolve to site/d/sub.html, /root.html to site/root.html, the
   * absolute link stays as is, and the image src is made absolute but not wrapped.
   */
  static final String DOC = "<html><head><title>T</title></head><body><p>Hello"
      + " <a href=\"sub.html\">Sub</a> <a href=\"/root.html\">Root</a>"
      + " <a href=\"https://example.org/x\">Far</a> <img src=\"pic.png\"></body></html>";

  static void assertConverted(String out) {
    assertInlineLink(out, site + "/d/sub.html", "Sub");
    assertInlineLink(out, site + "/root.html", "Root");
    assertInlineLink(out, "https://example.org/x", "Far");
    assertTrue(out, out.contains("src=\"" + site + "/d/pic.png\""));
  }

  @Test
  public void firstPageByGetAndPost() throws Exception {
    page("/d/index.html", "text/html", DOC);
    HttpURLConnection post = (HttpURLConnection) new URL(app + "inline").openConnection();
    post.setDoOutput(true);
    OutputStream o = post.getOutputStream();
    o.write(("url=" + URLEncoder.encode(site + "/d/index.html", "UTF-8")).getBytes("UTF-8"));
    o.close();
    // A GET with the ini flag and a POST with a form-encoded url must yield the same full page.
    for (String out : new String[] { text(get("ini&url=" + site + "/d/index.html")), text(post) }) {
      assertConverted(out);
      // Requires inlineCSS directly before </head> and the three script pieces after it, in order.
      assertTrue(out, out.matches("(?s).*" + Pattern.quote(HTMLParser.inlineCSS) + "\\s*</head>\\s*"
          + Pattern.quote(HTMLParser.inlineJS1) + "\\s*" + Pattern.quote(HTMLParser.inlineJS2) + "\\s*"
          + Pattern.quote(HTMLParser.inlineJS3) + ".*"));
      assertTrue(out, out.matches("(?s).*<body bgcolor=white onload=\"init\\(''\\);\">\\s*<IFRAME NAME=\"buffer\".*"
          + "<div id=\"base\">.*Hello.*</div>\\s*<div id=\"endmark\".*<div id=\"loupe\".*<div id=\"prop\".*</body>.*"));
    }
  }

  @Test
  public void fragmentWithCharset() throws Exception {
    page("/d/frag.html", "text/html; charset=UTF-8", DOC.replace("Hello", "Hello \u65e5\u672c"));
    String out = text(get("url=" + site + "/d/frag.html"));
    assertConverted(out);
    // The UTF-8 bytes of the text must come out unchanged, read here as ISO-8859-1.
    assertTrue(out, out.contains(new String("Hello \u65e5\u672c".getBytes("UTF-8"), "ISO-8859-1")));
    // Without ini the servlet adds none of the full-page frame or scripts.
    assertFalse(out, out.contains("IFRAME") || out.contains("loupe") || out.contains("inline_.js"));
  }

  @Test
  public void otherContentPassesThrough() throws Exception {
    // The bytes include "<a>", so any HTML rewriting would change them and break the equality.
    byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, (byte) 0xff, '<', 'a', '>' };
    pages.put("/pic.png", new Object[] { "image/png", png });
    HttpURLConnection con = get("url=" + site + "/pic.png");
    assertArrayEquals(png, body(con));
    assertEquals("image/png", con.getContentType());
    pages.put("/untyped", new Object[] { null, png });
    assertArrayEquals(png, body(get("url=" + site + "/untyped")));
  }

  @Test
  public void otherProtocolRefused() throws Exception {
    assertEquals(400, get("url=file:///etc/hosts").getResponseCode());
  }

  @Test
  public void baseBareAnchorAndEscaping() throws Exception {
    page("/e/rules.html", "text/html", "<html><head><base href=\"http://127.0.0.1:9/b/\"></head><body>"
        + "<a>bare</a> <a href=\"x.html\">X</a> <p title='say \"hi\"'>1 &lt; 2 &amp; 3</p></body></html>");
    String out = text(get("url=" + site + "/e/rules.html"));
    assertInlineLink(out, "http://127.0.0.1:9/b/x.html", "X");
    // An anchor without href becomes plain text placed before the first link span.
    assertTrue(out, out.matches("(?s).*<body>\\s*bare\\s*<span.*"));
    // The inner double quotes must be re-escaped as &quot; once the attribute is written in double
    // quotes.
    assertTrue(out, out.contains("title=\"say &quot;hi&quot;\""));
    assertTrue(out, out.contains("1 &lt; 2 &amp; 3"));
    // a url without path, a base without href, a query and link text in pieces
    page("/", "text/html", "<html><head><base target=\"_top\"></head><body>"
        + "<a href=\"q.html?x=1&amp;y=a+b%20c\">one <b>two</b> three</a></body></html>");
    // &amp; decodes to &, then the link escapes it as %26, + as %2B and % as %25, giving %2520;
    // text split by <b> joins as "one two three".
    assertInlineLink(text(get("url=" + site)), site + "/q.html?x=1%26y=a%2Bb%2520c", "one two three");
  }

  @Test
  public void clickedLinkOpensInline() throws Exception {
    page("/w/a.html", "text/html", "<html><body><a href=\"b.html\">to b</a></body></html>");
    page("/w/b.html", "text/html", "<html><body>Page B <a href=\"c.html\">to c</a></body></html>");
    page("/w/c.html", "text/html", "<html><body>Page C</body></html>");
    try (WebClient browser = new WebClient()) {
      HtmlPage p = browser.getPage(app + "inline?ini&url=" + site + "/w/a.html");
      // The parent span is kept so its text can be checked after the inserted content changes the
      // page.
      DomNode span = p.getAnchorByText("to b").getParentNode();
      // Two clicks still show B's content once, so a repeated click does not insert it again.
      for (int i = 0; i < 2; i++) {
        p.getAnchorByText("to b").click();
        browser.waitForBackgroundJavaScript(5000);
      }
      assertEquals("to b\nPage B to c", span.asNormalizedText());
      p.getAnchorByText("to c").click();
      browser.waitForBackgroundJavaScript(5000);
      // The nested link's page is added inside the same outer span.
      assertTrue(span.asNormalizedText(), span.asNormalizedText().endsWith("to c\nPage C"));
      assertFalse(p.getHtmlElementById("loupe").isDisplayed());
    }
  }
}
