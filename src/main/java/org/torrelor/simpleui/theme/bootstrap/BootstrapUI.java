/*
 * Renders HTML pages that use the Bootstrap CSS and JavaScript framework by writing markup through
 * a wrapped SimpleUI object, which holds the writer, the request and the page-state flags. A
 * startup instance is created in onStartup, and instance() copies it once per request with the
 * given writer. Page output must follow a fixed order: page() writes the document head and opens
 * the body, head() writes the navigation bar, the content helpers write into the body, and
 * bottom() (called from close()) adds the scripts and ends the document. Scripts that components
 * register on the request while rendering are written in bottom(), after the library scripts.
 */
package org.torrelor.simpleui.theme.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletContext;

import org.torrelor.simpleui.SimpleUI;
import org.torrelor.simpleui.SimpleUIInterface;
import org.torrelor.simpleui.SimpleUIServlet;
import org.torrelor.simpleui.SimpleUIServlet.SimpleUIRequest;
import org.torrelor.simpleui.SimpleUIServlet.UIWriter;
import org.torrelor.simpleui.components.UIComponent;
import org.torrelor.simpleui.components.UIComponentInterface;
import org.torrelor.simpleui.components.UITypes;
import org.torrelor.simpleui.components.UITypes.ButtonType;
import org.torrelor.simpleui.components.UITypes.ColSize;
import org.torrelor.simpleui.components.UITypes.HorizontalAlign;
import org.torrelor.simpleui.components.UITypes.StyleClass;
import org.torrelor.simpleui.components.UITypes.Transformation;
import org.torrelor.simpleui.components.UITypes.Tree;
import org.torrelor.simpleui.components.UITypes.VerticalAlign;
import org.torrelor.simpleui.components.UITypes.VisibleType;
import org.torrelor.simpleui.utils.UtilUI;

/**
 * Most builder methods return this so calls can be chained, and almost all output goes through
 * ui.write or the ui tag helpers.
 */
public class BootstrapUI implements SimpleUIInterface {

	/**
	 * Set by onStartup on the startup object and replaced in each copy made by instance(), so
	 * instance() needs onStartup to have run first.
	 */
	protected SimpleUI ui;
	/**
	 * Chooses between external library URLs carrying integrity hashes and copies served from this
	 * theme's own /css/, /js/ and /vendor/ resources.
	 */
	public boolean useCdn=false;

	@Override
	public void onStartup(ServletContext ctx) throws IOException {
		// The startup SimpleUI is kept so that instance() can derive a per-request SimpleUI from
		// it.
		ui=new SimpleUI();
		ui.onStartup(ctx);
	}



	@Override
	public BootstrapUI instance(Writer wr, SimpleUIRequest request) throws IOException {
		// Only the settings useCdn, colSize and size are copied; the copy gets its own SimpleUI
		// built from the given writer and request.
		BootstrapUI newui=new BootstrapUI();
		newui.ui=ui.instance(wr, request);
		newui.useCdn=useCdn; newui.colSize=colSize; newui.size=size;
		return newui;
	}

	public SimpleUIRequest request() {
		return ui.request();
	}

	public SimpleUIServlet servlet() {
		return ui.request().uiServlet();
	}

	@Override
	public boolean haveResource(SimpleUIRequest uireq, String path) {
		// The base UI is asked first, so its resources win over this theme's paths with the same
		// prefix.
		if(ui.haveResource(uireq, path))return true;

		// add resources
		if(path.startsWith("/vendor/") ||
				path.startsWith("/css/") ||
				path.startsWith("/js/")) {
			return true;
		}

		return false;

	}

	@Override
	public InputStream getResource(SimpleUIRequest uireq, String path) throws IOException {
		// A null stream from the base UI means it does not own the path, so the theme prefixes are
		// tried next.
		InputStream in=ui.getResource(uireq,path);
		if(in!=null)return in;

		// add resources
		if(path.startsWith("/vendor/") ||
			path.startsWith("/css/") ||
			path.startsWith("/js/")) {
			// Loaded relative to BootstrapUI.class, so the files must be packaged with this theme
			// class.
			return SimpleUIServlet.getClassResourceStream(BootstrapUI.class, path);
		}

		// Null tells the caller that no resource exists for this path.
		return null;
	}

	public SimpleUI ui() {
		return ui;
	}

	@Override
	public void close() throws IOException {
		// A page that was started but not yet ended gets its scripts and closing tags before the
		// base UI is closed; bottom() clears isPage, so it runs once.
		if(ui.isPage)bottom();
		ui.close();
	}


	@Override
	public String toHref(Object page, String... keyValues) throws IOException {
		return ui.toHref(page, keyValues);
	}

	@Override
	public String toAction(String cmd, String... keyValues) throws IOException {
		return ui.toAction(cmd, keyValues);
	}

	@Override
	public String toIcon(String name) {
		return ui.toIcon(name);
	}

	public String newId() {
		return ui.newId();
	}

	@Override
	public void writeFile(String template, Object component) throws IOException {
		ui.writeFile(template, component);
	}

	/**
	 * The size for columns, the default is ColSize.def
	 */
	public ColSize colSize = ColSize.def;

	/**
	 * The size of elements like form inputs, buttons ..
	 */
	protected String size;

	/**
	 * The size for columns, the default is ColSize.def
	 */
	public BootstrapUI setColSize(ColSize colSize) {
		this.colSize = colSize;
		return this;
	}

	@Override
	public void write(Object obj) throws IOException {
		ui.write(obj);
	}

	@Override
	@UIWriter
	public BootstrapUI page() throws IOException {
		// The flag is set before any output so that head() and close() know the document has been
		// opened.
		ui.isPage = true;

		// The cast needs the app title entry to be a String; any other type throws
		// ClassCastException.
		String title = (String) ui.request().appMap().get(SimpleUIServlet.ATTR_APP_TITLE);

		ui.hDoctype().sHtml("en", null, null).sHead().hTitle(title);

		ui.hMeta("utf-8");
		// Together these three headers ask browsers and proxies not to cache the generated page.
		ui.hMetaHttpEquiv("pragma", "no-cache");
		ui.hMetaHttpEquiv("cache-control", "no-cache");
		ui.hMetaHttpEquiv("expires", "0");

		ui.hMeta("viewport", "width=device-width, initial-scale=1, shrink-to-fit=no");

		// Bootstrap
		if (useCdn) {	// the css resources
			ui.hLink("stylesheet", "https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0-beta/css/bootstrap.min.css",
					"sha384-/Y6pD6FV/Vv2HJnA6t+vslU6fwYXjCFtcEpHbNJ0lyAFsXTsjBbfaDjzALeQsN6M","anonymous");
		} else {
			// toHref turns the theme-local path into a URL that getResource later serves.
			ui.hLink("stylesheet", toHref("/css/bootstrap.min.css"), null);
		}

		// Add top resources
		List<String> res=ui.getTopResources();
		// The null check in the loop condition lets a missing resource list write nothing.
		for(int i=0;res!=null && i<res.size();i++) {
			ui.hLink("stylesheet", toHref(res.get(i)), null);
		}

		// The head closes here, so every stylesheet has to be added above this line.
		ui.eHead().sBody();
		return this;
	}

	@Override
	@UIWriter
	public BootstrapUI head() throws IOException {
		// Calling head() without page() first still yields a valid document, because page() is run
		// implicitly.
		if(!ui.isPage)page();			// page always first

		ui.isHead = true;

		String title = (String) ui.request().appMap().get(SimpleUIServlet.ATTR_APP_TITLE);
		// The registered pages become the menu entries of the navigation bar.
		Tree<UIComponentInterface> pages = ui.request().uiServlet().getPages();

		head(title, pages);
		return this;
	}

	@UIWriter
	public BootstrapUI sContainer(boolean fluid) throws IOException {
		// Opening a container triggers head(), and through it page(), if they have not run yet.
		if(!ui.isHead)head();			// head always first
		
		ui.isConatiner = true;

		if (fluid) {
			// Three divs are opened here, so eContainer must be called with the same fluid value;
			// for example, sContainer(true) followed by eContainer(false) leaves two divs
			// unclosed.
			ui.write("<div class=\"container-fluid\"><div class=\"row\"><div class=\"col-12\">");
		} else {
			ui.write("<div class=\"container m-3\">");
		}
		return this;
	}

	public BootstrapUI eContainer(boolean fluid) throws IOException {	// close of the sContainer
		ui.isConatiner = false;
		if (fluid) {
			ui.write("</div></div></div>");
		} else {
			ui.write("</div>");
		}
		return this;
	}

	@Override
	@UIWriter
	public BootstrapUI bottom() throws IOException {

		// isHead is cleared before the isPage check, so even a call without an open page resets
		// the header state.
		ui.isHead = false;
		// Returning early keeps the scripts and closing tags from being written twice when
		// bottom() is called again or from close().
		if(!ui.isPage)return this;
		ui.isPage = false;

		// The message modal has to be written before request().script() below, because sModal
		// registers its opening script on the request.
		cMessage();

		// JS
		if (useCdn) {
			ui.hScript("https://code.jquery.com/jquery-3.2.1.min.js",
					"sha256-hwg4gsxgFZhOsEEamdOYGBf13FyQuiTwlAQgxVSNgt4=","anonymous");
		} else {
			ui.hScript(toHref("/vendor/jquery/jquery.min.js"), null, null);
		}
		if (useCdn) {
			ui.hScript("https://cdnjs.cloudflare.com/ajax/libs/popper.js/1.11.0/umd/popper.min.js",
					"sha384-b/U6ypiBEHpOf/4+1nzFpr53nxSS+GLCkfwBdFNTxtclqqenISfwAzpKaMNFNmj4","anonymous");
		} else {
			ui.hScript(toHref("/vendor/popper/popper.min.js"), null, null);
		}
		if (useCdn) {
			ui.hScript("https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0-beta/js/bootstrap.min.js",
					"sha384-h0AbiXch4ZDo7tp9hKZ4TsHbi047NrKGLO3SEJAg45jXxnGIfYzk4Si90RDIqNm1","anonymous");
		} else {
			ui.hScript(toHref("/js/bootstrap.min.js"), null, null);
		}

		// Add bottom resources
		List<String> res=ui.getBottomResources();
		for(int i=0;res!=null && i<res.size();i++) {
			ui.hScript(toHref(res.get(i)), null, null);
		}

		// This writes the scripts that components added with addScript during rendering, such as
		// the ready handlers for modals.
		ui.write(ui.request().script());

		ui.eBody().eHtml();
		return this;
	}

	public BootstrapUI cMessage() throws IOException {
		String message = ui.request().message();

		if (message != null) {
			// Double quotes become single quotes, CR becomes a space and LF becomes a line break
			// tag; for example a\"b CR LF c becomes a'b <br>c.
			message = message.replace("\"", "'").
					replace('\r', ' ').
					replace("\n", "<br>");
			cModal("Message", message);
		}

		return this;
	}

	// Writes the navigation bar with brand, page menu and search.
	public BootstrapUI head(String title, Tree<UIComponentInterface> pages) throws IOException {

		// The nav element is opened here and closed in eNav, and the collapse div opened by
		// cNavMenu stays open so that the search form lands inside it.
		sNav();
		cNavBrand(title,ui.toHref("/"));
		cNavMenu(pages);
		cNavSearch();
		eNav();

		return this;
	}

	// ---------------- navs ---------------

	public void sNav() throws IOException {
		ui.sTag("nav", "class", "navbar navbar-expand-lg navbar-dark bg-dark");
	}

	public void cNavBrand(String label, String href) throws IOException {
		String brand = "<a class=\"navbar-brand\" href=\"" + href + "\">" + label + "</a>";
		// Parsed with this object as context, so any template placeholders resolve against the
		// BootstrapUI.
		ui.writeParse(brand, this);

		// Its data-target points to the id of the collapse div that cNavMenu writes, so the button
		// shows and hides the menu on narrow screens.
		String toggle="<button class=\"navbar-toggler\" type=\"button\" data-toggle=\"collapse\" data-target=\"#navbarSupportedContent\" aria-controls=\"navbarSupportedContent\" aria-expanded=\"false\" aria-label=\"Toggle navigation\"><span class=\"navbar-toggler-icon\"></span></button>";
		ui.writeParse(toggle, this);
	}

	public void cNavMenu(Tree<UIComponentInterface> menu) throws IOException {

		// The div opened here is not closed in this method; eNav writes its closing tag.
		String menStart = "<div class=\"collapse navbar-collapse\" id=\"navbarSupportedContent\"><ul class=\"navbar-nav mr-auto\">";
		ui.writeParse(menStart, this);

		// A null menu writes only the empty list; entries that are neither UIComponent nor Tree
		// are skipped.
		for(int i=0;menu!=null && i<menu.size();i++) {
			String link;
			if(menu.get(i) instanceof UIComponent) {

				// The ?[...] placeholders in this template are filled by ui.writeParse from the
				// menu entry.
				link="<li class=\"nav-item\"><a class=\"nav-link\" href=\"?[href|#]\">?[label]</a></li>";
				ui.writeParse(link, menu.get(i));

			} else if(menu.get(i) instanceof Tree) {
				// A subtree becomes a dropdown named by getName(), and each of its children is
				// rendered as a dropdown item with the same kind of template.
				Tree sub=(Tree) menu.get(i);
				String label=sub.getName();
				ui.write("<li class=\"nav-item dropdown\"><a class=\"nav-link dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\" role=\"button\" aria-haspopup=\"true\" aria-expanded=\"false\">"+label+"</a><div class=\"dropdown-menu\">");
				for(int t=0;t<sub.size();t++) {
					link="<a class=\"dropdown-item\" href=\"?[href|#]\">?[label]</a>";
					ui.writeParse(link, sub.get(t));
				}
				ui.write("</div></li>");

			}

		}

		ui.write("</ul>");

	}

	public void cNavSearch() throws IOException {
		String search ="<form class=\"form-inline my-2 my-lg-0\"><input class=\"form-control mr-sm-2\" type=\"text\" placeholder=\"Search\" aria-label=\"Search\"><button class=\"btn btn-outline-success my-2 my-sm-0\" type=\"submit\">Search</button></form>";
		ui.writeParse(search, this);
	}

	public void eNav() throws IOException {
		// This first closing tag ends the collapse div that cNavMenu opened.
		ui.write("</div>");
		ui.write("</nav>");
	}

	// ---------- texts ----------------

	public BootstrapUI h1(String text, String small) throws IOException {
		return h(1,text,small);
	}

	public BootstrapUI h2(String text, String small) throws IOException {
		return h(2,text,small);
	}
	public BootstrapUI h3(String text, String small) throws IOException {
		return h(3,text,small);
	}
	public BootstrapUI h4(String text, String small) throws IOException {
		return h(4,text,small);
	}
	public BootstrapUI h5(String text, String small) throws IOException {
		return h(5,text,small);
	}
	public BootstrapUI h6(String text, String small) throws IOException {
		return h(6,text,small);
	}
	/**
	 * The level goes straight into the tag name, so only 1 to 6 give standard headings; a null
	 * small skips the subtitle.
	 */
	protected BootstrapUI h(int size, String text, String small) throws IOException {
		ui.write("<h"+size+">");
		ui.write(text);
		if(small!=null)ui.write("<small>"+small+"</small>");
		ui.write("</h"+size+">");
		return this;
	}

	public BootstrapUI p(UITypes.VerticalAlign align, UITypes.Transformation trans, boolean lead, String text) throws IOException {
		// For example, lead=true with both enums set to none gives class 'lead', while lead=false
		// with an alignment gives ' text-' plus the alignment's string form.
		String cl="";
		if(lead)cl="lead";
		// The enum values are added through their toString, so their names must match Bootstrap
		// class suffixes.
		if(align!=VerticalAlign.none)cl+=" text-"+align;
		if(trans!=Transformation.none)cl+=" text-"+trans;
		ui.write("<p class='"+cl+"'>");
		ui.write(text);
		ui.write("</p>");
		return this;
	}

	public BootstrapUI mark(String text) throws IOException {
		ui.write("<mark>"+text+"</mark>");
		return this;
	}
	public BootstrapUI del(String text) throws IOException {
		ui.write("<del>"+text+"</del>");
		return this;
	}
	public BootstrapUI s(String text) throws IOException {
		ui.write("<s>"+text+"</s>");
		return this;
	}
	public BootstrapUI ins(String text) throws IOException {
		ui.write("<ins>"+text+"</ins>");
		return this;
	}
	public BootstrapUI u(String text) throws IOException {
		ui.write("<u>"+text+"</u>");
		return this;
	}
	public BootstrapUI em(String text) throws IOException {
		ui.write("<em>"+text+"</em>");
		return this;
	}
	public BootstrapUI small(String text) throws IOException {
		ui.write("<small>"+text+"</small>");
		return this;
	}
	public BootstrapUI strong(String text) throws IOException {
		ui.write("<strong>"+text+"</strong>");
		return this;
	}
	public BootstrapUI abbr(String longText,String text, boolean reduce) throws IOException {
		// With reduce set, the initialism class makes Bootstrap show the abbreviation in a
		// slightly smaller font.
		if(reduce)ui.write("<abbr title='"+longText+"' class='initialism'>"+text+"</abbr>");
		else ui.write("<abbr title='"+longText+"'>"+text+"</abbr>");
		return this;
	}
	public BootstrapUI kbd(String text) throws IOException {
		ui.write("<kbd>"+text+"</kbd>");
		return this;
	}
	public BootstrapUI address(String text) throws IOException {
		ui.write("<address>"+text+"</address>");
		return this;
	}
	public BootstrapUI blockquote(String text, boolean reversa) throws IOException {
		if(reversa)ui.write("<blockquote class='reversa'>"+text+"</blockquote>");
		else ui.write("<blockquote>"+text+"</blockquote>");
		return this;
	}
	public BootstrapUI footer(String text) throws IOException {
		ui.write("<footer class='blockquote-footer'>"+text+"</footer>");
		return this;
	}
	public BootstrapUI cite(String label,String text) throws IOException {
		ui.write("<cite title='"+label+"'>"+text+"</cite>");
		return this;
	}
	public BootstrapUI var(String text) throws IOException {
		ui.write("<var>"+text+"</var>");
		return this;
	}
	public BootstrapUI code(String text) throws IOException {
		ui.write("<code>"+text+"</code>");
		return this;
	}
	public BootstrapUI pre(String text) throws IOException {
		ui.write("<pre>"+text+"</pre>");
		return this;
	}
	public BootstrapUI samp(String text) throws IOException {
		ui.write("<samp>"+text+"</samp>");
		return this;
	}
	public BootstrapUI sUl(boolean inline, boolean unstyled) throws IOException {
		// Both flags give 'list-inline list-unstyled', only unstyled gives ' list-unstyled', and
		// neither gives an empty class.
		String cl="";
		if(inline)cl+="list-inline";
		if(unstyled)cl+=" list-unstyled";
		ui.write("<ul class='"+cl+"'>");
		return this;
	}
	public BootstrapUI eUl() throws IOException {
		ui.write("</ul>");
		return this;
	}

	public BootstrapUI sOl(boolean inline, boolean unstyled) throws IOException {
		String cl="";
		if(inline)cl+="list-inline";
		if(unstyled)cl+=" list-unstyled";
		ui.write("<ol class='"+cl+"'>");
		return this;
	}
	public BootstrapUI eOl() throws IOException {
		ui.write("</ol>");
		return this;
	}
	public BootstrapUI li(String text) throws IOException {
		ui.write("<li>"+text+"</li>");
		return this;
	}
	public BootstrapUI sDl(boolean row) throws IOException {
		if(row)ui.write("<dl class='row'>");
		else ui.write("<dl>");
		return this;
	}
	public BootstrapUI dDt(String term, String description, int termGridsOf12, int descGridsOf12) throws IOException {
		// A width above zero adds a grid class; for example termGridsOf12=3 gives col-<colSize>-3,
		// and zero or less leaves the cell without a grid class.
		if(termGridsOf12>0)ui.write("<dt class='col-"+colSize+"-"+termGridsOf12+"'>"+term+"</dt>");
		else ui.write("<dt>"+term+"</dt>");
		if(descGridsOf12>0)ui.write("<dd class='col-"+colSize+"-"+descGridsOf12+"'>"+description+"</dd>");
		else ui.write("<dd>"+description+"</dd>");
		return this;
	}

	//------------------- layouts -------------------

	public BootstrapUI table(boolean striped, boolean bordered, boolean hover, boolean condensed,
			boolean inverse, boolean reflow, boolean responsive) throws IOException{
		// Modifier classes are added in a fixed order after the base class; for example striped
		// and hover give 'table table-striped table-hover'.
		String cl="table";
		if(striped)cl+=" table-striped";
		if(bordered)cl+=" table-bordered";
		if(hover)cl+=" table-hover";
		if(condensed)cl+=" table-condensed";
		if(inverse)cl+=" table-inverse";
		if(reflow)cl+=" table-reflow";
		if(responsive)cl+=" table-responsive";

		ui.write("<table class='"+cl+"'>");

		return this;
	}
	/**
	 * With no headers the thead is omitted but tbody is still opened, so tableFoot must always end
	 * the table after the tableLine calls.
	 */
	public BootstrapUI tableHead(boolean inverse, Object ...heads) throws IOException{
		if(heads!=null && heads.length>0) {
			if(inverse)ui.write("<thead class='thead-inverse'><tr>");
			else ui.write("<thead><tr>");
			for(int i=0;i<heads.length;i++) {
				ui.write("<th>");
				// Cells go through write(Object), so components and other objects are rendered by
				// the base UI and not only plain text.
				write(heads[i]);
				ui.write("</th>");
			}
			ui.write("</tr></thead>");
		}
		ui.write("<tbody>");

		return this;
	}
	public BootstrapUI tableLine(Object ...cols) throws IOException{
		// A null or empty call writes no row.
		if(cols!=null && cols.length>0) {
			ui.write("<tr>");
			for(int i=0;i<cols.length;i++) {
				ui.write("<td>");
				write(cols[i]);
				ui.write("</td>");
			}
			ui.write("</tr>");
		}
		return this;
	}
	public BootstrapUI tableFoot(Object ...foots) throws IOException{
		// The tbody opened by tableHead is closed here, and the table is closed after the optional
		// footer row.
		ui.write("</tbody>");
		if(foots!=null && foots.length>0) {
			ui.write("<tfoot><tr>");
			for(int i=0;i<foots.length;i++) {
				ui.write("<th>");
				write(foots[i]);
				ui.write("</th>");
			}
			ui.write("</tr></tfoot>");
		}
		ui.write("</table>");
		return this;
	}

	public BootstrapUI sRow() throws IOException {
		ui.sDiv("row", null);
		return this;
	}

	public BootstrapUI sRow(UITypes.VerticalAlign vAlign, UITypes.HorizontalAlign hAlign) throws IOException {
		// The alignment classes include colSize; for example vAlign set with hAlign none gives
		// 'row  align-items-<colSize>-<vAlign>'.
		String cl="row ";
		if(vAlign!=VerticalAlign.none) cl+=" align-items-"+colSize+"-"+vAlign;
		if(hAlign!=HorizontalAlign.none)cl+=" justify-content-"+colSize+"-"+hAlign;
		ui.sDiv(cl, null);
		return this;
	}

	public BootstrapUI eRow() throws IOException {
		ui.eDiv();
		return this;
	}

	public BootstrapUI sCol() throws IOException {
		// With every number at zero and no alignment, only the base class is written: 'col' when
		// colSize is none, otherwise 'col-<colSize>'.
		return sCol(0,0,0,0,HorizontalAlign.none);
	}

	public BootstrapUI sCol(int gridsOf12, int offset, int push, int pull, UITypes.HorizontalAlign hAlign) throws IOException {

		String clB="col";
		// clB is the prefix shared by the width, offset, push and pull classes.
		if(colSize!=ColSize.none)clB="col-"+colSize;

		String cl=clB;
		// A positive width replaces the bare base class; for example colSize none, gridsOf12=4 and
		// offset=2 give 'col-4 col-offset-2'.
		if(gridsOf12>0)cl=clB+"-"+gridsOf12;
		if(offset>0)cl+=" "+clB+"-offset-"+offset;
		if(push>0)cl+=" "+clB+"-push-"+push;
		if(pull>0)cl+=" "+clB+"-pull-"+pull;
		if(hAlign!=HorizontalAlign.none)cl+=" justify-content-"+colSize+"-"+hAlign;
		ui.sDiv(cl, null);
		return this;
	}

	public BootstrapUI sCol(String styleClass) throws IOException {
		ui.sDiv(styleClass, null);
		return this;
	}


	public BootstrapUI eCol() throws IOException {
		ui.eDiv();
		return this;
	}

	// ---- image & Icon ----

	public BootstrapUI cIcon(Object name) throws IOException {
		// The cast means the name must be a String, or else a ClassCastException is thrown.
		ui.write(toIcon((String) name));
		return this;
	}

	// ---- cards & forms ----

	public BootstrapUI sCard(Object label) throws IOException {
		return sCard(label, null,null);
	}

	public BootstrapUI sCard(Object label, String subLabel, UITypes.StyleClass cl) throws IOException {
		ui.eForm(); // close an open form first, forms must not be nested
		// The card div is built by StyleClass.toTag, so it carries the card class plus whatever
		// the style cl adds.
		ui.write(StyleClass.toTag("div", cl, "card"));
		// The header and subtitle are written inside card-body, which stays open until eCard
		// closes it.
		ui.write("<div class=\"card-body\">");
		if (label != null) {
			ui.write("<div class=\"card-header\">");
			write(label);
			ui.write("</div>");
		}
		if (subLabel != null)
			ui.write("<h6 class=\"card-subtitle  mb-2 text-muted\">" + subLabel + "</h6>");

		return this;
	}

	public BootstrapUI eCard(Object footer) throws IOException {
		// card content
		ui.write("</div>");

		if (footer != null) {
			ui.write("<div class=\"card-footer text-muted\">");
			write(footer);
			ui.write("</div>");
		}

		ui.write("</div>");
		// Any form opened inside the card is closed together with it.
		ui.eForm();

		return this;
	}

	public BootstrapUI sForm() throws IOException {
		ui.sForm();
		return this;
	}

	public BootstrapUI eForm() throws IOException {
		ui.eForm();
		return this;
	}

	public BootstrapUI cInput(UIComponent comp)throws IOException{
		// Every field is resolved from the component through ui.resolve, and the resolved VISIBLE
		// value is turned into a VisibleType.
		return writeInput(
				(String) ui.resolve(UIComponent.LABEL, comp),
				ui.resolve(UIComponent.TYPE, comp),
				ui.resolve(UIComponent.VALUE, comp),
				(String) ui.resolve(UIComponent.PLACEHOLDER,comp),
				ui.resolve(UIComponent.DESCRIPTION,comp),
				VisibleType.valueOf(ui.resolve(UIComponent.VISIBLE,comp)));

	}

	public BootstrapUI cInputText(String label, String placehodler, String description, Object visible) throws IOException {
		// The current value is read from the request under the label, so the submitted value
		// reappears after a round trip.
		return writeInput(label,"text", ui.request().getValueString(label, ""),placehodler,description,VisibleType.valueOf(visible));
	}

	public BootstrapUI cPlainText(String label, String placehodler, String description) throws IOException {
		// The readonly state makes writeInput use the plain-text class and leave out the name.
		return writeInput(label,"text", ui.request().getValueString(label, ""),placehodler,description,VisibleType.readonly);
	}

	public BootstrapUI cInputEmail(String label, String placehodler, String description, VisibleType visible) throws IOException {
		return writeInput(label,"email", ui.request().getValueString(label, ""),placehodler,description,VisibleType.valueOf(visible));
	}

	public BootstrapUI cInputNumber(String label, String placehodler, String description, Object visible) throws IOException {
		return writeInput(label,"number", ui.request().getValueString(label, ""),placehodler,description,VisibleType.valueOf(visible));
	}
	public BootstrapUI cInputPassword(String label, String placehodler, String description, Object visible) throws IOException {
		return writeInput(label,"password", ui.request().getValueString(label, ""),placehodler,description,VisibleType.valueOf(visible));
	}

	public BootstrapUI cInputFile(String label, String placehodler, String description, Object visible) throws IOException {
		return writeInput(label,"file", ui.request().getValueString(label, ""),placehodler,description,VisibleType.valueOf(visible));
	}

	public BootstrapUI writeInput(String label, Object type, Object value, String placehodler, Object description, VisibleType visible) throws IOException {

		String id = newId();

		// The field name is the encoded label, or the encoded placeholder if there is no label, or
		// else the generated id, so unlabeled inputs still get a unique name.
		String key;
		if (!UtilUI.empty(label))
			key = ui.encodeAttribute(label);
		else if (!UtilUI.empty(placehodler))
			key = ui.encodeAttribute(placehodler);
		else
			key = id;

		ui.write("<div class=\"form-group\">");

		if (!UtilUI.empty(label)) {
			ui.write("<label " + toClass("col-form-label") + " for=\"" + id + "\">" + label + "</label>");
		}

		// The aria-describedby id matches the id of the help text written below, id plus 'Help'.
		Object d = UtilUI.isEmpty(description, "", " aria-describedby=\"" + id + "Help\"");
		Object p = UtilUI.isEmpty(placehodler, "", " placeholder=\"" + placehodler + "\"");
		Object n = " name=\"" + key + "\"";
		Object r = "";
		// A readonly field loses its name attribute, so HTML forms do not submit it.
		if (UtilUI.is(visible == VisibleType.readonly)) { r = " readonly"; n = ""; }
		Object dis = UtilUI.is(visible == VisibleType.disabled, " disabled", "");

		ui.write("<input type=\"" + type + "\" "+toClass(
				visible == VisibleType.readonly ? "form-control-plaintext" : "form-control")+n + " value=\"" + ui.encodeAttribute(String.valueOf(value)) + "\" id=\"" + id + "\"" + d + p + r + dis + ">");

		if (!UtilUI.empty(description))
			ui.write("<small id=\"" + id + "Help\" class=\"form-text text-muted\">" + description + "</small>");
		ui.write("</div>");
		return this;
	}

	public BootstrapUI cInputTextarea(String label,int rows,String placehodler, Object description, Object visible) throws IOException {

		String id = newId();

		String key;
		if (!UtilUI.empty(label))
			key = ui.encodeAttribute(label);
		else if (!UtilUI.empty(placehodler))
			key = ui.encodeAttribute(placehodler);
		else
			key = id;

		ui.write("<div class=\"form-group\">");

		if (!UtilUI.empty(label)) {
			String lc="col-form-label";
			ui.write("<label class=\"" + lc + "\" for=\"" + id + "\">" + label + "</label>");
		}

		Object d = UtilUI.isEmpty(description, "", " aria-describedby=\"" + id + "Help\"");
		Object p = UtilUI.isEmpty(placehodler, "", " placeholder=\"" + placehodler + "\"");
		// The current text is looked up by label, and the encoded value goes between the tags
		// rather than into a value attribute.
		Object value=ui.request().getValueString(label, "");
		Object n = " name=\"" + key + "\"";
		Object r = "";
		// The argument may be a VisibleType or its name, and the result is compared with == below.
		visible = VisibleType.valueOf(visible); // a VisibleType or its name
		if (UtilUI.is(visible == VisibleType.readonly)) { r = " readonly"; n = ""; }

		Object dis = UtilUI.is(visible == VisibleType.disabled, " disabled", "");

		ui.write("<textarea rows=\""+rows+"\" "+toClass(visible == VisibleType.readonly ? "form-control-plaintext" : "form-control") + " "+n+" id=\"" + id + "\"" + d + p + r + dis + ">"+ui.encodeAttribute(String.valueOf(value))+"</textarea>");

		if (!UtilUI.empty(description))
			ui.write("<small id=\"" + id + "Help\" class=\"form-text text-muted\">" + description + "</small>");
		ui.write("</div>");
		return this;
	}

	public BootstrapUI cInputSelect(String label, Object items, boolean multiple, String placehodler, Object description, VisibleType visible) throws IOException {

		String id = newId();

		String key;
		if (!UtilUI.empty(label))
			key = ui.encodeAttribute(label);
		else if (!UtilUI.empty(placehodler))
			key = ui.encodeAttribute(placehodler);
		else
			key = id;

		ui.write("<div class=\"form-group\">");

		if (!UtilUI.empty(label))
			ui.write("<label for=\"" + id + "\">" + label + "</label>");

		Object d = UtilUI.isEmpty(description, "", " aria-describedby=\"" + id + "Help\"");
		Object m = multiple ? " multiple " : "";
		Object value=ui.request().getValueString(label, "");
		Object n = " name=\"" + key + "\"";
		Object r = "";
		// Only the disabled state changes the select's markup.
		if (UtilUI.is(visible == VisibleType.disabled)) { r = " disabled"; }

		ui.write("<select " + toClass("form-control") + " " + n + " id=\"" + id + "\"" + d + m + r + ">");

		if (!UtilUI.empty(placehodler)) {
			// The placeholder becomes a disabled option with an empty value, so it can be shown
			// but not chosen.
			ui.write("<option value=\"\" disabled>"+placehodler+"</option>");
		}

		Object[] a= UtilUI.toArray(items);
		for (int i = 0; i < a.length; i++) {
			String val=Objects.toString(a[i], null);
			// An option is selected when its string form equals the request value for the label; a
			// null item gives null and never matches.
			if (Objects.equals(value, val))
				ui.write("<option selected>");
			else
				ui.write("<option>");
			ui.write(a[i] + "</option>");
		}

		ui.write("</select>");
		if (!UtilUI.empty(description))
			ui.write("<small id=\"" + id + "Help\" class=\"form-text text-muted\">" + description + "</small>");

		ui.write("</div>");
		return this;
	}

	public BootstrapUI cInputRadio(String label, Object items, Object description, UITypes.VisibleType visible) throws IOException {
		String id = newId();

		// An empty items array writes nothing at all, not even the description.
		Object[] a= UtilUI.toArray(items);
		Object value=ui.request().getValueString(label, "");

		for (int i = 0; i < a.length; i++) {
			String val=Objects.toString(a[i], null);

			String dc="form-check";
			// A single item is stacked, and two or more are laid out inline.
			if(a.length>1)dc="form-check form-check-inline";
			ui.write("<div class=\""+dc+"\"> <label class=\"form-check-label\">");

			Object c = UtilUI.is(Objects.equals(value, val), " checked", "");

			Object n = " name=\"" + ui.encodeAttribute(label) + "\"";
			Object r = "";
			if (UtilUI.is(visible == UITypes.VisibleType.disabled)) { r = " disabled"; }

				// All radios share the encoded label as their name, so only one can be checked,
				// and each gets a distinct id such as id_0 and id_1.
				ui.write("<input  id=\"" + id + "_" + i + "\" type=\"radio\" "+toClass("form-check-input")+" value=\"" + ui.encodeAttribute(val) + "\" " + n + c + r +">"+val+"</label>");

			// The help text is written once, inside the last item's div.
			if (!UtilUI.empty(description) && i == a.length - 1)
				ui.write("<small id=\"" + id + "Help\" class=\"form-text text-muted\">" + description + "</small>");

			ui.write("</div>");

		}
		return this;
	}

	public BootstrapUI cInputCheckbox(String label, Object description, boolean disabled,UITypes.VisibleType visible) throws IOException {
		String id=newId();
		Object value=ui.request().getValueString(label, "");

		ui.write("<div class=\"form-check\"> <label class=\"form-check-label\">");

		// The checkbox starts checked when UtilUI.is accepts the request value stored under the
		// label.
		Object c = UtilUI.is(value, " checked", "");

		Object n = " name=\"" + ui.encodeAttribute(label) + "\"";
		Object r = "";
		// Either the disabled argument or the disabled visibility disables the checkbox.
		if (disabled || UtilUI.is(visible == UITypes.VisibleType.disabled)) { r = " disabled"; }

			// the visible checkbox has no name, it copies its state into the hidden field below
			ui.write("<input id=\"" + id + "CB\"  type=\"checkbox\" onChange=\"$('#" + id + "').val(this.checked)\" "+toClass("form-check-input")+" " + c + r + ">"+label+"</label>");
			// The real value
			ui.write("<input id=\"" + id + "\" type=\"hidden\" "+n+" value=\"" + ui.encodeAttribute(String.valueOf(value)) + "\" >");
		// The help text id follows the same id plus 'Help' pattern as the other inputs.
		if (!UtilUI.empty(description) )
			ui.write("<small id=\"" + id + "Help\" class=\"form-text text-muted\">" + description + "</small>");


		ui.write("</div>");
		return this;
	}

	public BootstrapUI cButton(String label) throws IOException {
		return cButton(label, null, null, UITypes.ButtonType.def, UITypes.VisibleType.def);
	}

	public BootstrapUI cButton(String label, String cmd) throws IOException {
		return cButton(label,cmd,null,UITypes.ButtonType.def, UITypes.VisibleType.def);
	}

	public BootstrapUI cButton(String label, String cmd, String href, UITypes.ButtonType type, VisibleType visible) throws IOException {

		// A missing label is reported as an IOException, because the label is both the visible
		// text and the default command.
		if (UtilUI.e(label))
			throw new IOException("label missing in button");
		boolean outline=false;
		boolean block=false;

		String cl = toButtonClass(type, visible,outline,block);

		// A href that is null or shorter than two characters produces a submit button; otherwise a
		// link styled as a button is written.
		if (href == null || href.length()<2) {
			String n=" name=\"action\"";
			// A disabled button loses its name, so its command is not sent as the action field.
			if (visible == VisibleType.disabled)
				n = "";
			// With no command, the label is submitted as the action value.
			if (UtilUI.e(cmd))
				cmd = label;
			ui.write("<button type=\"submit\" value=\"" + ui.encodeAttribute(cmd) + "\" " + cl + n + ">" + label + "</button>");
		} else {
			if (visible == VisibleType.disabled)
				href = "#";
			ui.write("<a href=\"" + href + "\" role=\"button\" " + cl + ">" + label + "</a>");
		}

		return this;
	}


	/** Builds the class attribute of a button from its type, size, outline, block and disabled state.
	 */
	protected String toButtonClass(ButtonType type, VisibleType visible,boolean outline,boolean block ) throws IOException {
		// For example, type def, size sm and visible disabled give class=\"btn btn-<type> btn-sm
		// disabled\", using the type's string form.
		StringBuilder cl=new StringBuilder("class=\"btn");
		if(outline) {
			cl.append(" btn-outline-"+type);
		} else {
			cl.append(" btn-"+type);
		}

		// Only sm and lg add a size class; any other value of size is ignored.
		if("lg".equals(size) ||"sm".equals(size))cl.append(" btn-").append(size);
		if(block)cl.append(" btn-block");
		if(visible==VisibleType.disabled)cl.append(" disabled");
		return cl.append("\"").toString();
	}


	// ------------ Modal -----------------

	public BootstrapUI cModal(String label, Object body) throws IOException {
		boolean haveFooter=false;
		// A null id makes sModal generate a new one, so each cModal call opens its own modal.
		sModal(null,label);
		bModal(body);
		// Passing false makes eModal open the footer itself before adding the Close button.
		eModal(haveFooter);
		return this;
	}


	public BootstrapUI sModal(String id, String label) throws IOException {
		if(id==null) id=newId();
		String tempalte
		= "<div class=\"modal\" id=\""+id+"\"><div class=\"modal-dialog\" role=\"document\"><div class=\"modal-content\"><div class=\"modal-header\"><h5 class=\"modal-title\">"+label+"</h5><button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button></div>";

		ui.write(tempalte);

		// The script runs when the document is ready and opens the modal at once; it is written
		// out in bottom(), so the modal has to be created before bottom() runs.
		ui.request().addScript("<script>$(document).ready(function() {$(\"#"+id+"\").modal();});</script>");
		return this;

	}

	public BootstrapUI bModal(Object body) throws IOException {
		ui.write("<div class=\"modal-body\">");
		// A null body leaves the modal-body div empty.
		if(body!=null)ui.write(body);
		ui.write("</div>");
		return this;
	}

	// haveFooter: the footer div was already opened by the caller
	public BootstrapUI eModal(boolean haveFooter) throws IOException {

		// Whichever way this goes, haveFooter is true after it, so the Close button always ends up
		// inside a footer that is closed below.
		if(!haveFooter) {
			ui.write("<div class=\"modal-footer\">");
			haveFooter=true;
		}

		ui.write("<button type=\"button\" class=\"btn btn-secondary\" data-dismiss=\"modal\">Close</button>");


		if(haveFooter) {
			ui.write("</div>");
			haveFooter=false;
		}
		// These tags close the modal-content, modal-dialog and modal divs that sModal opened.
		ui.write("</div></div></div>");
		return this;
	}

	/** Sets the element size; only sm and lg are applied.
	 * @param size
	 */
	public BootstrapUI size(String size) {
		// The value is read later by toClass and toButtonClass, which only act on lg and sm.
		this.size=size;
		return this;
	}

	/** Build a string for a class element given the main class, adding the size class for lg or sm.
	 * @param mainClass
	 * @return class="MainClass ..."
	 */
	public String toClass(String mainClass) {
		// For example, size lg with form-control gives class=\"form-control form-control-lg\", and
		// a null size gives class=\"form-control\".
		StringBuilder cl=new StringBuilder("class=\"").append(mainClass);
		if("lg".equals(size) ||"sm".equals(size))cl.append(' ').append(mainClass).append('-').append(size);
		return cl.append('"').toString();
	}

}
