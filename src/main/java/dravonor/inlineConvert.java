/*
 * A servlet fetches the page named by the url parameter and sends it back. Only http and https are
 * accepted. Content that is not HTML is copied byte for byte, and HTML is decoded and passed
 * through HTMLParser, which prints to the response writer.
 */
package dravonor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.text.html.parser.ParserDelegator;

public final class inlineConvert extends HttpServlet {
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		// Only the presence of ini matters here, not its value.
		if (req.getParameter("ini") != null) {
			convert(req, res, true);
		} else {
			convert(req, res, false);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		convert(req, res, true);
	}

	public void convert(HttpServletRequest req, HttpServletResponse res,
			boolean isInitial) throws IOException, ServletException {
		// 内容を解析
		String urlparam = req.getParameter("url");
		URL url = new URL(urlparam);
		String protocol = url.getProtocol();
		// Any other scheme is answered with 400 before a connection is opened.
		if (!"http".equalsIgnoreCase(protocol)
				&& !"https".equalsIgnoreCase(protocol)) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		URLConnection con = url.openConnection();
		InputStream in = con.getInputStream();

		String ct = con.getContentType();
		// A missing content type also takes this raw-copy path.
		if (ct == null || !(ct.startsWith("text/html"))) {
			res.setContentType(ct);
			ServletOutputStream sout = res.getOutputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			BufferedOutputStream bos = new BufferedOutputStream(sout);
			int c;
			while ((c = bis.read()) != -1)
				bos.write(c);
			bos.flush();
			bos.close();
			bis.close();
			return;
		}

		res.setContentType(ct);
		res.setLocale(Locale.getDefault());
		PrintWriter writer = res.getWriter();

		// charset の指定があればそれで読む
		int cs = ct.toLowerCase().indexOf("charset=");
		// For text/html; charset="UTF-8" the text after charset= is "UTF-8", and removing the
		// quotes leaves UTF-8; with no charset the JISAutoDetect decoder is used.
		Reader reader = new BufferedReader(new InputStreamReader(in,
				cs == -1 ? "JISAutoDetect" : ct.substring(cs + 8).replace("\"", "").trim()));
		HTMLParser parser;
		ParserDelegator delegator;
		delegator = new ParserDelegator();
		parser = new HTMLParser();
		parser.setWriter(writer);
		// パスの無い url には "/" を補う
		if (urlparam.indexOf("/", 8) == -1) urlparam = urlparam + "/";
		parser.setBaseurl(urlparam.substring(0, urlparam
				.lastIndexOf("/") + 1));
		parser.setHosturl(urlparam.substring(0, urlparam
				.indexOf("/", 8)));
		parser.setInitial(isInitial);
		// The true argument makes the parser ignore charset declarations inside the document,
		// since the reader already decodes it.
		delegator.parse(reader, parser, true);
		reader.close();
	}
}
