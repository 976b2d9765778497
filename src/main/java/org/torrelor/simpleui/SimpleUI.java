/*
 * Renders HTML to a Writer for one request, using a prototype plus per-request copies. onStartup
 * on the prototype creates the resource map and the top and bottom resource lists, and instance
 * clones the concrete class and shares those collections with the copy. Tag helpers write markup
 * and push each open element onto cStack, and the closing helpers pop them, which lets tables
 * count columns and wrap rows. Templates are loaded once into a static cache, and each ?[key]
 * marker in them is replaced by what the request resolves. Links for pages, actions and app
 * commands are built from the servlet and request path attributes.
 */
package org.torrelor.simpleui;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.torrelor.simpleui.utils.UtilUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUI implements SimpleUIInterface {

	private static final Logger LOG = LoggerFactory.getLogger( SimpleUI.class );
	
	/**
	 * Shared by reference between the prototype and every instance it creates, so a resource added
	 * on any of them is visible to all.
	 */
	protected Map<String,URL> resourceMap;
	protected List<String> topResources;
	protected List<String> bottomResources;
	
	/**
	 * Start and end markers of a template key; writeParse replaces each ?[key] with the value the
	 * request resolves for key.
	 */
	public static final String RS="?[", RE="]";

	/** global static object **/
	public static final String BEAN_COMPONENT = "comp"; /// current component
	public static final String BEAN_VAUE = "val";       /// current value
	public static final String BEAN_ATTR = "attr";      /// SimpleUIRequest attributes
	public static final String BEAN_APP = "app";        /// Context app
	public static final String BEAN_REQUEST = "req";    /// SimpleUIRequest

	public static final String COMPONENT = "component";
	public static final String LINK = "link";
	public static final String HREF = "href";
	public static final String ICON = "icon";

	private Writer wr;

	/**
	 * Open-element stack where element [0] of each entry is its key. sTable adds an extra table
	 * entry holding [1] style class, [2] column count and [3] index of the next column in the
	 * current row.
	 */
	protected Stack<Object[]> cStack = new Stack<Object[]>();
	protected SimpleUIServlet.SimpleUIRequest request;
	
	/**
	 * Per-instance prefix for newId, and each instance starts its own counter at zero.
	 */
	protected long id = System.currentTimeMillis();
	protected long idCount = 0;
	
	public boolean isPage = false;
	public boolean isHead = false;
	public boolean isConatiner=false;

	/**
	 * Template text by resource name, static so all instances and requests share it; nothing in
	 * this class removes entries.
	 */
	protected static Map<String,String> tempaltes = new ConcurrentHashMap<String,String>();

	@Override
	public void onStartup(ServletContext ctx) throws IOException {
		resourceMap = new HashMap<String,URL>();
		topResources = new ArrayList<String>();
		bottomResources = new ArrayList<String>();
	}

	@Override
	public SimpleUI instance( Writer wr, SimpleUIServlet.SimpleUIRequest request ) throws IOException {
		try {
			// Needs a public no-argument constructor on the concrete subclass, and any failure,
			// reflective or thrown by the constructor, comes back wrapped in an IOException. The
			// copy gets its own cStack, id and flags but the prototype's collections.
			SimpleUI ui = getClass().newInstance();
			ui.wr = wr;
			ui.request = request;
			ui.resourceMap = resourceMap;
			ui.topResources = topResources;
			ui.bottomResources = bottomResources;
			return ui;
		} catch( Throwable e ) {
			throw new IOException( e );
		}
	}
	
	public void close() throws IOException {
		if( wr != null ) {
			// bottom runs before the flush so anything it writes still reaches the writer; setting
			// wr to null makes a second close do nothing and makes isClosed true.
			if( isPage ) { bottom(); }
			wr.flush();
			wr.close();
			wr = null;
		}
	}
	
    public SimpleUI addResource( String path, URL url ) {
    	resourceMap.put( path, url );
    	return this;
    }
    
    public SimpleUI addResourcesWeb( ServletContext ctx, String webDir ) throws IOException {
    	// The servlet container returns null for a directory it does not have and lists only
    	// direct children, so subdirectories are not walked.
    	Set<String> files = ctx.getResourcePaths( webDir );
    	if( files == null ) {return this;}
    	for( String path : files ) {
    		addResource( path, ctx.getResource( path ) );
    	}
    	return this;
    }
    
	public URL findResource( String path ) { return resourceMap.get( path ); }
	public Map<String,URL> resources() { return resourceMap; }

    /**
     * Insertion order is kept and duplicates are dropped by a linear contains check; these lists
     * are shared across instances like resourceMap.
     */
    public void addTopResource( String resource ) { if(!topResources.contains( resource )) {topResources.add( resource );}}
    public void addBottomResource( String resource ) { if(!bottomResources.contains( resource )) {bottomResources.add( resource );} }
    public List<String> getTopResources() { return topResources; }
    public List<String> getBottomResources() { return bottomResources; }

	public boolean haveResource(SimpleUIServlet.SimpleUIRequest uireq, String path) { return resourceMap.containsKey( path ); }
	/**
	 * Returns null for a path not in the map; otherwise the caller owns and must close the opened
	 * stream.
	 */
	public InputStream getResource(SimpleUIServlet.SimpleUIRequest uireq, String path) throws IOException {
		URL url = resourceMap.get( path );
		if( url == null ) {return null;}
		return url.openStream();
	}
 
    public boolean isClosed() { return wr == null; }
    public SimpleUIServlet.SimpleUIRequest request() { return request; }
    public SimpleUIServlet servlet() { return request.uiServlet; }
    
    /**
     * For example the first two calls give <millis>_0 and <millis>_1, where millis is the
     * instance's creation time.
     */
    public String newId() { return id + "_" + (idCount++); }

	/**
	 * Needs wr, which is null once close has run; a null html is skipped.
	 */
	public void write( String html ) throws IOException {
		if( html != null ) {wr.write( html );}
	}
	
	/**
	 * Dispatches on runtime type: arrays and lists are written element by element recursively,
	 * null is skipped, and other objects go through String.valueOf. Map entries are written as
	 * key:value with no separator, so {a=1, b=2} gives a:1b:2 in the map's iteration order.
	 */
	public void write( Object obj ) throws IOException {
		if (obj instanceof String) { write ((String)obj); }
		else if (obj instanceof Map) {
			for (Map.Entry<String,Object> e :((Map<String,Object>) obj).entrySet()) {
				write (e.getKey() + ":" + e.getValue());
			}
		} else if (obj instanceof Object [] ) {
			Object [] o = (Object[]) obj;
			for (int i = 0; i < o.length; i++) {
				write (o[i]);
			}
		} else if (obj instanceof List) {
			List o = (List) obj;
			for (int i = 0; i < o.size(); i++) {
				write (o.get(i));
			}
		} else if (obj != null) {
			write( String.valueOf(obj) );
		}
	
	}

	/**
	 * The char is boxed to a Character and reaches the writer through String.valueOf as a newline.
	 */
	public void writeLn( Object html ) throws IOException { write( html ); write( '\n' );}

	public SimpleUI addScriptSrc( String scriptSrc ) {
		// Scripts are collected on the request rather than written here, so they can be output
		// later in the page.
		this.request.addScript( "<script src=\"" + scriptSrc + "\"></script>");
		return this;
	}
	
	public SimpleUI addScript( String script ) {
		this.request.addScript( "<script>" + script + "</script>");
		return this;
	}
	
	/**
	 * These three only set flags, and close calls bottom while isPage is still set.
	 */
	public SimpleUI page() throws IOException { isPage = true; return this; }
	public SimpleUI head() throws IOException { isHead = true; return this; }
	public SimpleUI bottom() throws IOException { isHead = false; isPage=false; return this; }

	public SimpleUI hDoctype() throws IOException { write("<!DOCTYPE html>"); return this; }
	public SimpleUI sHtml(String lang,String dir,String cl) throws IOException { sTag("html","lang",lang,"dir",dir,"class",cl); return this;}
	public SimpleUI eHtml() throws IOException { eTag("html"); return this; }

	public SimpleUI sHead() throws IOException { sTag("head"); return this; }
	public SimpleUI eHead() throws IOException { eTag("head"); return this; }
	public SimpleUI hTitle(String title) throws IOException { tag("title",title); return this;}
	/**
	 * The eTag overload with attributes writes a self-closing element and leaves cStack unchanged.
	 */
	public SimpleUI hMetaHttpEquiv(String httpEquiv,String content) throws IOException { eTag("meta","http-equiv",httpEquiv,"content",content); return this; }
	public SimpleUI hMeta(String name,String content) throws IOException { eTag("meta","name",name,"content",content); return this; }
	public SimpleUI hMeta(String charset) throws IOException { eTag("meta","charset",charset); return this; }
	public SimpleUI hLink(String rel,String href,String type) throws IOException { eTag("link","rel",rel,"href",href,"type",type); return this;}
	public SimpleUI hLink(String rel,String href,String integrity,String crossorigin) throws IOException { eTag("link","rel",rel,"href",href,"integrity", integrity,"crossorigin",crossorigin); return this;}

	public SimpleUI sBody() throws IOException { sTag("body"); return this; }
	public SimpleUI sBody(String dataFixedHeader) throws IOException { sTag("body","data-fixed-header",dataFixedHeader); return this;}
	public SimpleUI eBody() throws IOException { eTag("body"); return this; }

	public SimpleUI sHeader() throws IOException { sTag("header"); return this; }
	public SimpleUI eHeader() throws IOException { eTag("header"); return this; }

	/**
	 * An empty body is passed so the element gets a closing </script> tag instead of being
	 * self-closing.
	 */
	public SimpleUI hScript(String src, String integrity,String crossorigin) throws IOException { tag("script","","src",src,"integrity",integrity,"crossorigin",crossorigin); return this;}
	public SimpleUI hScript(String javascript) throws IOException { tag("script",javascript); return this;}
	public SimpleUI hH1(String text) throws IOException { tag("h1",text); return this;}
	public SimpleUI hH2(String text) throws IOException { tag("h2",text); return this;}
	public SimpleUI hH3(String text) throws IOException { tag("h3",text); return this;}

	public SimpleUI sForm() throws IOException {
		// Opens a form only when none is open anywhere on the stack, so repeated calls produce a
		// single form with method post.
		if(posStack("form")==-1){ sTag("form","method","post"); }
		return this;
	}
	/**
	 * Closes only if form is the innermost open element; otherwise nothing is written.
	 */
	public SimpleUI eForm() throws IOException { if(isStack("form")){eTag("form");} return this;}
	
	public SimpleUI sTable(String styleClass,String style,int cols) throws IOException {
		sTag("table","class",styleClass,"style",style);
		// Pushed after the table tag's entry, so it sits above it and is the entry that peekStack
		// and getStack find for table.
		addStack("table",styleClass,cols,0);
		return this;
	}
	public SimpleUI eTable() throws IOException {
		// Closes an open cell and row first, checking only the innermost element each time.
		if( isStack("td")) {eTd();}
		if( isStack("tr")) {eTr();}
		eTag("table");
		delStack("table"); // the column entry of sTable beside the tag's
		return this;
	}
	public SimpleUI sTr() throws IOException {
		// Requires the column entry on top of the stack, that is right after sTable or after eTr,
		// or an IOException is thrown. The column index is reset for the new row.
		Object[] t = peekStack("table");
		String sc = (String)t[1];
		sTag("tr","class",sc+"_line"); t[3]=0;
		return this;
	}
	public SimpleUI eTr() throws IOException { eTag("tr"); return this;}

	public SimpleUI hTd(String styleClass, int colSpan, String html) throws IOException {
		sTd(styleClass,colSpan);
		write(html);
		eTd();
		return this;
	}

	public SimpleUI sTd() throws IOException { return sTd(null,null); }
	public SimpleUI sTd(String styleClass,Integer colSpan) throws IOException {
		// Only checks that a row is the innermost open element, so the previous cell must already
		// be closed.
		peekStack("tr");
		Object[] t = getStack("table");
		String sc = (String)t[1];
		int cols = (int)t[2];
		int index = (int)t[3];
		if( styleClass == null ) {styleClass = sc+"_col";}
		// Wraps to a new row once the row is full: with cols 3, the fourth sTd closes the row, sTr
		// resets the index to 0, and the cell opens as column 1. Each cell counts as one column
		// whatever its colSpan.
		if( index >= cols ) { eTr(); sTr(); index = (int) t[3]; }
		sTag("td","class",styleClass,"colspan",colSpan);
		t[3] = index+1;
		return this;
	}
	public SimpleUI eTd() throws IOException { eTag("td"); return this;}


	/**
	 * With a null class the html is written bare, with no span around it.
	 */
	public SimpleUI hSpan(String sc,String html) throws IOException {
		if( sc != null ) { tag("span",html,"class",sc); }
		else { write(html); }
		return this;
	}

	public SimpleUI hDiv(String sc,String html) throws IOException {
		if( sc != null ) { tag("div",html,"class",sc); }
		else { write(html); }
		return this;
	}

	public SimpleUI sDiv(String sc,String id) throws IOException { sTag("div","id",id,"class",sc); return this;}
	public SimpleUI eDiv() throws IOException { eTag("div"); return this;}




	/**
	 * Attributes come as key, value pairs. A pair with a null key or value is skipped, a trailing
	 * unpaired key is ignored, and double quotes in values become single quotes. The body is
	 * written as given.
	 */
	public void tag( String tag, String body, Object... keyVal )  throws IOException {
		write("<" + tag);
		for(int i=0; i<keyVal.length-1;i+=2){
			if(keyVal[i]==null||keyVal[i+1]==null){continue;}
			write(" " + keyVal[i] + "=\"" + String.valueOf(keyVal[i+1]).replace('"', '\'') + "\"");
		}
		write(">"+body+"</"+tag+">");
	}
	public void sTag(String tag, Object... keyVal) throws IOException {
		write("<" + tag);
		for(int i=0; i<keyVal.length-1;i+=2){
			if(keyVal[i]==null||keyVal[i+1]==null){continue;}
			write(" " + keyVal[i] + "=\"" + String.valueOf(keyVal[i+1]).replace('"', '\'') + "\"");
		}
		write(">");
		// Recorded so eTag, isStack and posStack can find this element later.
		addStack( tag );
	}
	/**
	 * A call with only the tag name binds to this overload rather than the varargs one, so it
	 * closes the element on the stack.
	 */
	public void eTag(String tag) throws IOException {
		write("</" + tag + ">");
		delStack(tag);
	}
	public void eTag(String tag, Object... keyVal) throws IOException {
		write("<" + tag);
		for(int i=0; i<keyVal.length-1;i+=2){
			if(keyVal[i]==null||keyVal[i+1]==null){continue;}
			write(" " + keyVal[i] + "=\"" + String.valueOf(keyVal[i+1]).replace('"', '\'') + "\"");
		}
		write("/>");
	}

	/**
	 * Looks only at the innermost entry, matching its key with equals.
	 */
	public boolean isStack( Object key ) { return cStack.size() > 0 && cStack.peek()[0].equals( key );}
	public Object[] peekStack() { if(cStack.size()>0) { return cStack.peek();} return null; }
	public Object[] peekStack( Object key ) throws IOException {
		if(cStack.size()>0&& cStack.peek()[0].equals(key)){ return cStack.peek(); }
		throw new IOException( "missing stack '" + key + "' ("+stackToString()+")" );
	}
	public void addStack( Object ... obj ) throws IOException { cStack.add( obj ); }
	/**
	 * Pops entries until one with the key is removed, dropping any inner entries above it without
	 * writing their closing tags. If none matches, the stack ends empty and an IOException is
	 * thrown.
	 */
	public Object[] delStack( Object key ) throws IOException {
		while( cStack.size() > 0 ) {
			Object[] o = cStack.pop();
			if( o[0].equals( key ) ) {return o;}
		}
		throw new IOException( "del missing '" + key + "' ("+stackToString()+")" );
	}
	/**
	 * Searches from the top down but returns the index counted from the bottom of the stack, or -1
	 * if absent.
	 */
	public int posStack(Object key) {
		for(int i=cStack.size()-1;i>=0;i--){ if(cStack.get(i)[0].equals(key)){return i;} }
		return -1;
	}
	public Object[] getStack(Object key) {
		for(int i=cStack.size()-1;i>=0;i--){ if(cStack.get(i)[0].equals(key)){return cStack.get(i);} }
		return null;
	}
	public Object getStack(Object key, int index) {
		for(int i=cStack.size()-1;i>=0;i--){ if(cStack.get(i)[0].equals(key)){return cStack.get(i)[index];} }
		return null;
	}
	/**
	 * Produces the entry count and then each entry, such as 2:[form],[table, grid, 3, 0], for the
	 * error messages of peekStack and delStack.
	 */
	protected String stackToString() {
		StringBuilder sb = new StringBuilder(cStack.size()+":");
		for ( int i=0; i< cStack.size();i++){
			if (i>0) {sb.append(",");}
			sb.append (Arrays.toString(cStack.get(i)));
		}
		return sb.toString();
	}


	public String encodeAttribute( String attr ) {
		if( attr == null ) {return null;}
		return attr.replace( '"', '\'' );
	}

	/**
	 * Create html href link
	 * @param page  page name
	 * @param keyValues array of additional key values (pairs with a null key or value are skipped)
	 * @return Link - Text representing the href
	 * @throws IOException  on error
	 */
	public String toHref(Object page,String...keyValues) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append( UtilUI.toPath(request().get(SimpleUIServlet.ATTR_SERVLET_PATH),String.valueOf(page)) );
		// With no pairs only the path is returned. Otherwise each pair is prefixed by &, so ("p",
		// "a", "1") gives <path>?&a=1, and if every pair is skipped the link ends in ?. The
		// single-argument URLEncoder.encode uses the platform default charset.
		if(keyValues==null||keyValues.length==0){ return sb.toString(); }
		sb.append('?');
		for(int i=0;keyValues!=null&&i<keyValues.length-1;i+=2){
			if(keyValues[i]==null || keyValues[i+1]==null){continue;}
			sb.append ("&"+ URLEncoder.encode(keyValues[i]) + "=" + URLEncoder.encode(keyValues[i+1]));
		}
		return sb.toString();
	}
	/**
	 * Execute Command in context of page
	 * @param cmd   the command to execute
	 * @param keyValues array of additional key values (pairs with a null key or value are skipped)
	 * @return Action - Text representing the action
	 * @throws IOException
	 */
	public String toAction( String cmd, String... keyValues) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Targets the current request path, so the action runs in the context of the page being
		// shown; toAction("save", "id", "7") gives <path>?action=save&id=7.
		sb.append( UtilUI.toPath(request().get(SimpleUIServlet.ATTR_SERVLET_PATH),request().get(SimpleUIServlet.ATTR_REQUEST_PATH)) );
		sb.append( "?action="+ URLEncoder.encode(cmd) );
		for(int i=0;keyValues!=null&&i<keyValues.length-1;i+=2){
			if(keyValues[i]==null || keyValues[i+1]==null){continue;}
			sb.append ("&"+ URLEncoder.encode(keyValues[i]) + "=" + URLEncoder.encode(keyValues[i+1]));
		}
		return sb.toString();
	}
	public String toApp(String cmd, String...values) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append( request().get(SimpleUIServlet.ATTR_SERVLET_PATH) ).append(SimpleUIServlet.PATH_APP);
		// A null cmd is encoded as the text null, and the values after it are appended as path
		// segments without encoding.
		sb.append( URLEncoder.encode(String.valueOf(cmd))  );
		for(int i=0;values!=null&&i<values.length;i++){
			sb.append('/').append( values[i] );
		}
		return sb.toString();
	}
	public String toIcon(String name) {
		if( name == null || name.length() == 0 ) {return null;}
		// Input that is already icon markup passes through; otherwise home becomes <i class="fa
		// fa-home"></i>.
		if( name.startsWith( "<i class" ) ) {return name;}
		return "<i class=\"fa fa-"+name+"\"></i>";
	}

	public SimpleUI writeParse( String template, Object component) throws IOException {
		if (template == null) { return this; }

		/// check template
		/// ?[ -> ]
		int index, next, pos;
		index = template.indexOf(RS,pos=0);
		// Scans for each ?[ and the next ] after it, writes the text before a marker literally,
		// and writes the value the request resolves for the key between them. For Hi ?[name]! it
		// writes Hi , the value for name, then !. A marker with no closing ] ends the scan, and
		// the rest, marker included, is written as text.
		if(index!=-1){next=template.indexOf(RE,index+RS.length());}
		else { next = -1; }
		while( index != -1 && next != -1 ) {
			if(index>pos) {write(template.substring(pos,index));}

			String key=template.substring(index+ RS.length(),next);
			pos=next+RE.length();
			write(request.resolve(key,component));

			index=template.indexOf(RS,pos);
			if(index!=-1){next=template.indexOf(RE,index);}
		}
		write(template.substring(pos));

		return this;
	}

	public Object resolve(String key, Object component) throws IOException {
		return request.resolve(key,component);
	}

	/**
	 * Write a template resource file, resolving its keys against the component
	 * @param templateResourceFile
	 * @param component
	 * @throws IOException
	 */
	public void writeFile( String templateResourceFile, Object component) throws IOException {
		// Throws IOException when the template cannot be found.
		String template = getTempalte( templateResourceFile );
		writeParse( template, component );
	}

	/**
	 * Load a template resource, cached by file name
	 * @param templateResourceFile
	 * @return String template
	 * @throws IOException
	 */
	public String getTempalte(String templateResourceFile) throws IOException {
		// A cache hit returns without locking, while a miss loads under the map's lock.
		String template = tempaltes.get(templateResourceFile);
		if(template==null){
			synchronized (tempaltes) {
			// The thread resource stream is tried first, then the class's own resources.
			InputStream in = SimpleUIServlet.getThreadResourceStream(request,templateResourceFile);
			if(in==null){in=SimpleUIServlet.getClassResourceStream(this,templateResourceFile);}
			if(in==null){throw new IOException( "tempalte unkown '"+templateResourceFile+"'");}
			try {
				// The \A delimiter makes next return the whole stream as one string read as UTF-8,
				// and the finally block closes the stream whether or not reading succeeds.
				tempaltes.put(templateResourceFile,template=new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} finally {
				in.close();
			}
			}
		}
		return template;
	}


}
