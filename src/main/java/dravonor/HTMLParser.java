/*
 * Re-emits an HTML page as text through a Swing HTML parser callback, rewriting src and href
 * values into absolute URLs and routing links through the inline servlet URL. The caller sets the
 * writer, base URL, host URL and initial flag before parsing starts. Each callback then prints
 * straight to the writer. The exception is an anchor with attributes: its attributes are copied at
 * the start tag and its text collected, and the end tag writes one span with a numbered id around
 * a javascript link. When the initial flag is set, the head gains a stylesheet and scripts and the
 * body gains wrapper and overlay divs.
 */
package dravonor;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class HTMLParser extends HTMLEditorKit.ParserCallback {
  static String inlineBase = "/inlineServlet/";
  static String jsBase = "/inlineServlet/inlinejs/";
  /**
   * Rewritten links take the form of this prefix followed by the target URL, encoded by
   * queryValue.
   */
  static String inlineURL = inlineBase+"inline?url=";
  static String inlineCSS = 
        "<LINK href=\"" + jsBase + "paperstyle1.css\" " +
          "rel=\"stylesheet\" type=\"text/css\">";
  static String inlineJS1 = 
      "<script src=\"" + jsBase + "inline_.js\"></script>";
  static String inlineJS2 = 
      "<script src=\"" + jsBase + "inline_iframe.js\"></script>";
  static String inlineJS3 = 
      "<script src=\"" + jsBase + "inline_direct.js\"></script>";
  /**
   * Static, so it is shared by every instance and span ids stay distinct across all pages
   * converted in the same JVM; it is never reset.
   */
  static AtomicInteger idCounter = new AtomicInteger();

  /**
   * Non-null only while an anchor with attributes is held back; handleText and closeInlineAnchor
   * test it.
   */
  MutableAttributeSet aattr = null; // MutableAttributeSet is a subclass of AttributeSet
  String anchortext = "";
  public HTMLParser(){super();}

  PrintWriter writer;
  public void setWriter(PrintWriter w){
    writer = w;
  }

  /**
   * baseurl ends with a slash and resolves relative paths, while hosturl is scheme plus host and
   * resolves paths that start with "/"; a BASE tag can replace baseurl during parsing.
   */
  String baseurl = "";
  String hosturl = "";
  public void setBaseurl(String url){
    baseurl = url;
  }
  public void setHosturl(String url){
    hosturl = url;
  }

  boolean isInitial = false;
  public void setInitial(boolean b){
    isInitial = b;
  }

	/**
	 * Closes the writer and drops it, so this instance cannot write output afterwards.
	 */
	public void flush() throws BadLocationException{
    writer.flush();
    writer.close();
    writer = null;
	}

  public void handleText(char[] data, int pos) {
    if ( aattr !=null ){ // 既存のA属性があるときは、一時的にテキストを保留
      anchortext = anchortext.concat(new String(data));
    }
    else writer.println(escape(new String(data)));
  }

  private static String escape(String s) {
    // The ampersand is replaced first, so the entities added afterwards are not escaped a second
    // time.
    if ( s == null ) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
  }

  // url パラメータの値として、サーブレットで元に戻る形にする
  private static String queryValue(String s) {
    // The percent sign goes first, so the %26 and %2B added after it stay intact; a?x=1&y=2
    // becomes a?x=1%26y=2.
    return s.replace("%", "%25").replace("&", "%26").replace("+", "%2B");
  }

  /**
   * Comments are dropped from the output.
   */
  public void handleComment(char[] data, int pos) {
  }

  public void handleStartTag(HTML.Tag t, MutableAttributeSet attr, int pos) {
    if ( t == HTML.Tag.A ){
      // ここで、手続きを（本文が来るまでは）中断
      makeInlineAnchor(attr);
    }
    else if ( t == HTML.Tag.BODY && isInitial ){
       writer.println("<body bgcolor=white onload=\"init('');\">");
       writer.println("<IFRAME NAME=\"buffer\" SRC=\"about:blank\" STYLE=\"display: none;\"></IFRAME>");
       writer.println("<div id=\"base\">");
    }
    else {
      writer.print("<"+t);
      showAttributeSet(t, attr);
      writer.println(">");
    }
  }

  public void handleEndTag(HTML.Tag t, int pos) {    
    if ( t == HTML.Tag.A ){
      closeInlineAnchor();
    }
    else if ( t == HTML.Tag.BODY && isInitial ){
      writer.println("</div>");
      writer.println("<div id=\"endmark\" style=\"position:relative; width:1; height:600; background-color:transparent\"></div>\n"+
        "<div id=\"loupe\" style=\"position:absolute; left:30px; top:50px; width:400; height:20; background-color:#eeeeee; visibility:hidden\"></div>\n"+
        "<div id=\"prop\" style=\"position:absolute; left:30; top:30; width:400; height:200; background-color:#ffeeff; border:solid #eeddee; visibility:hidden\"></div>");
      writer.println("</"+t+">");
    }
    else {
      // The stylesheet link goes just before </head>, and the three scripts go just after it.
      if ( t == HTML.Tag.HEAD && isInitial ){
        writer.println(inlineCSS);
      }
      writer.println("</"+t+">");
      if ( t == HTML.Tag.HEAD && isInitial ){
        writer.println(inlineJS1);
        writer.println(inlineJS2);
        writer.println(inlineJS3);
      }
    }
  }

  public void handleSimpleTag(HTML.Tag t, MutableAttributeSet attr, int pos) {
    writer.print("<"+t);
    // The raw href is stored before the attributes are printed, so later relative URLs resolve
    // against the BASE target.
    if ( t==HTML.Tag.BASE && attr.getAttribute(HTML.Attribute.HREF) != null ){
      baseurl = (String) attr.getAttribute(HTML.Attribute.HREF);
    }
    showAttributeSet(t,attr);
    writer.println(">");
  }

  /**
   * Parse errors are ignored and output continues.
   */
  public void handleError(String errorMsg, int pos) {
  }

  protected void showAttributeSet(HTML.Tag t, MutableAttributeSet attr)  {
    if (attr.getAttributeCount() == 0)  return;
    writer.print(" ");
    Enumeration nameEnum = attr.getAttributeNames();
    while(nameEnum.hasMoreElements())     {
      Object name = nameEnum.nextElement();
      Object value = attr.getAttribute(name);
      String svalue;
    		// Attribute values that are not strings are not written at all.
    		if ( value instanceof String ){
      		svalue = (String)value;
        if ( name == HTML.Attribute.SRC ){
          if ( svalue.startsWith("/") ) svalue = hosturl.concat(svalue);
          if ( !svalue.startsWith("http://") && !svalue.startsWith("https://") ) svalue = baseurl.concat(svalue);
        }
        if ( name == HTML.Attribute.HREF ){
          if ( svalue.startsWith("/") ) svalue = hosturl.concat(svalue);
          if ( !svalue.startsWith("http://") && !svalue.startsWith("https://") ) svalue = baseurl.concat(svalue);
          svalue = inlineURL.concat(queryValue(svalue));
        }
      
        writer.print(""+ name + "=\"" + escape(svalue) + "\" ");
      }
    }

  }

  protected void makeInlineAnchor(MutableAttributeSet attr)  {
    // An anchor with no attributes is never held back, so its text is printed directly and neither
    // its start nor its end tag appears.
    if (attr.getAttributeCount() == 0)  return;

    // A copy is kept, independent of the set passed in, so the attributes are still available when
    // the end tag arrives.
    aattr = (MutableAttributeSet)attr.copyAttributes();
  }

  protected void closeInlineAnchor()  {
    // an anchor without attributes was never held back
    if ( aattr == null ) return;
    String id = String.valueOf(idCounter.getAndIncrement());

    writer.println("<span id=\""+id+"\">");
    
    writer.print("<a ");
    Enumeration nameEnum = aattr.getAttributeNames();
    while(nameEnum.hasMoreElements())     {
      Object name = nameEnum.nextElement();
      String svalue = (String)aattr.getAttribute(name);
		    if ( name == HTML.Attribute.HREF ){
        if ( svalue.startsWith("/") ) svalue = hosturl.concat(svalue);
        if ( !svalue.startsWith("http://") && !svalue.startsWith("https://") ) svalue = baseurl.concat(svalue);
        int hpos;
        // The fragment is cut off, so page.html#s2 loads page.html.
        if ((hpos = svalue.indexOf("#"))!=-1) svalue = svalue.substring(0,hpos);
        // Backslash and single quote are percent-encoded so the URL can sit inside a single-quoted
        // JavaScript string argument.
        String svalue2 = inlineURL.concat(queryValue(svalue)).replace("\\", "%5C").replace("'", "%27");

        // anchortextに、quotや、singleが含まれる場合、それらをストリップ
        if ( anchortext.indexOf("\"") != -1 ){
          // Splitting on the quote and joining the pieces removes every double quote, so say "hi"
          // becomes say hi.
          StringTokenizer st = new StringTokenizer(anchortext,"\"");
          StringBuffer b = new StringBuffer();
          b.append(st.nextToken());
          while ( st.hasMoreTokens() ){
            b.append("");
            b.append(st.nextToken());
          }
          anchortext = b.toString();
        }
        if ( anchortext.indexOf("'") != -1 ){
          StringTokenizer st = new StringTokenizer(anchortext,"'");
          StringBuffer b = new StringBuffer();
          b.append(st.nextToken());
          while ( st.hasMoreTokens() ){
            b.append("");
            b.append(st.nextToken());
          }
          anchortext = b.toString();
        }

        // The whole javascript: URL is escaped once more because it sits inside a double-quoted
        // attribute.
        writer.print("href=\"" + escape("javascript:inline('"+id+"','"+svalue2+"','"+anchortext+"');") + "\" ");
      }
      else
        writer.print(""+ name + "=\"" + escape(svalue) + "\" ");
    }
    writer.println(">");
    writer.println(escape(anchortext)+" </a>");
    writer.println("</span>");
      
    // Reset so the next anchor starts with no held attributes and empty text.
    aattr = null;
    anchortext = "";
  }
}
