/*
 * Drives the UI writers, the JSON reader and writer, and the servlet hooks directly, without an
 * HTTP server. A static TestApp is initialised once on a bare context with path /simpleui.
 * ui(requestPath) builds a request that writes into the test's StringWriter, so each test compares
 * the exact markup in out. Other tests cover JSON round trips and errors, writing outside a
 * request, a listener on the root context, and the TestPainter main method.
 */
package org.torrelor.simpleui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;
import org.torrelor.simpleui.components.UITypes.ButtonType;
import org.torrelor.simpleui.components.UITypes.ColSize;
import org.torrelor.simpleui.components.UITypes.HorizontalAlign;
import org.torrelor.simpleui.components.UITypes.StyleClass;
import org.torrelor.simpleui.components.UITypes.Transformation;
import org.torrelor.simpleui.components.UITypes.VerticalAlign;
import org.torrelor.simpleui.components.UITypes.VisibleType;
import org.torrelor.simpleui.io.IOWriterJson;
import org.torrelor.simpleui.test.TestPainter;
import org.torrelor.simpleui.theme.bootstrap.BootstrapUI;

/** the jobs reached by a call */
public class CallTest {
	static TestApp servlet = new TestApp();
	/**
	 * JUnit 4 creates a new instance for each test method, so every test starts with an empty
	 * buffer.
	 */
	StringWriter out = new StringWriter();

	@BeforeClass
	public static void init() {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/simpleui");
		servlet.init(ctx.getServletContext());
	}

	BootstrapUI ui(String requestPath) throws IOException {
		// Web path and request path are set by hand, so links resolve under /simpleui/t and the
		// current page is the given path.
		SimpleUIServlet.SimpleUIRequest req = servlet.new SimpleUIRequest(out, null);
		req.set("web", "/simpleui/t");
		req.set("requestPath", requestPath);
		return (BootstrapUI) req.ui();
	}

	@Test
	public void job11_simpleUITagsTablesFormsAndLinks() throws IOException {
		SimpleUI ui = ui("/Home").ui();
		// With two columns per row, the three cells wrap into "a b" and then a second row holding
		// only "c".
		ui.sTable("t", null, 2);
		ui.sTr();
		for (String cell : new String[] { "a", "b", "c" }) {
			ui.sTd();
			ui.write(cell);
			ui.eTd();
		}
		ui.eTable();
		// The nested sForm produces a single form tag in the expected text. hSpan with a null
		// class writes its text alone.
		ui.sForm().sForm().hSpan("s", "x").hSpan(null, "y").hDiv("d", "z").sDiv("c", "i").eDiv().eForm().hH1("h");
		assertEquals("<table class=\"t\"><tr class=\"t_line\"><td class=\"t_col\">a</td><td class=\"t_col\">b</td></tr>"
				+ "<tr class=\"t_line\"><td class=\"t_col\">c</td></tr></table>"
				+ "<form method=\"post\"><span class=\"s\">x</span>y<div class=\"d\">z</div><div id=\"i\" class=\"c\"></div></form><h1>h</h1>", out.toString());
		assertEquals("/simpleui/t/Home", ui.toHref("Home"));
		// Parameter pairs with a null value are dropped: "b" is missing from the href.
		assertEquals("/simpleui/t/css/a.css?&a=1", ui.toHref("/css/a.css", "a", "1", "b", null));
		// The action link is built on the current page, Home, set in ui().
		assertEquals("/simpleui/t/Home?action=save&a=1", ui.toAction("save", "a", "1"));
		assertEquals("/simpleui/t/app/json/5", ui.toApp("json", "5"));
		assertEquals("<i class=\"fa fa-star\"></i>", ui.toIcon("star"));
		// Clears the buffer so the next assertion sees only the markup written after it.
		out.getBuffer().setLength(0);
		ui.sForm().sTable("t", null, 1).eTable().eForm();
		assertEquals("<form method=\"post\"><table class=\"t\"></table></form>", out.toString());
		// With no open row, sTd must throw an IOException whose message starts with "missing stack
		// 'tr'".
		try {
			ui.sTd();
			fail("td outside a row");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("missing stack 'tr'"));
		}
	}

	@Test
	public void job11_bootstrapTypographyGridCardsModalsButtons() throws IOException {
		BootstrapUI ui = ui("/Home");
		// true marks the paragraph as lead, and the centre alignment and uppercase transformation
		// become text classes. The second paragraph gets an empty class.
		ui.h2("t", "s").p(VerticalAlign.center, Transformation.uppercase, true, "p").p(VerticalAlign.none, Transformation.none, false, "q");
		// The 3 in dDt becomes the col-sm-3 width of the term.
		ui.sUl(true, true).li("i").eUl().sDl(true).dDt("k", "v", 3, 0);
		ui.table(true, false, true, false, false, false, false).tableHead(false, "h").tableLine("c").tableFoot("f");
		// sCol(6, 1, …) gives col-sm-6 with offset 1. After setColSize(none), the plain sCol has
		// the bare "col" class.
		ui.sRow().sCol(6, 1, 0, 0, HorizontalAlign.none).eCol().setColSize(ColSize.none).sCol().eCol().eRow();
		ui.sCard("L", "sub", StyleClass.info).eCard("F").sCard("M").eCard(null);
		// The disabled Del button gets the "disabled" class and no name attribute. size("lg")
		// applies to the Link button that follows it, not to Del.
		ui.cButton("Go").cButton("Del", "del", null, ButtonType.danger, VisibleType.disabled).size("lg").cButton("Link", null, "/x", ButtonType.link, VisibleType.def);
		ui.cModal("Title", "Body");
		assertEquals("<h2>t<small>s</small></h2><p class='lead text-center text-uppercase'>p</p><p class=''>q</p>"
				+ "<ul class='list-inline list-unstyled'><li>i</li></ul><dl class='row'><dt class='col-sm-3'>k</dt><dd>v</dd>"
				+ "<table class='table table-striped table-hover'><thead><tr><th>h</th></tr></thead><tbody><tr><td>c</td></tr></tbody><tfoot><tr><th>f</th></tr></tfoot></table>"
				+ "<div class=\"row\"><div class=\"col-sm-6 col-sm-offset-1\"></div><div class=\"col\"></div></div>"
				+ "<div class=\"card bg-info\"><div class=\"card-body\"><div class=\"card-header\">L</div><h6 class=\"card-subtitle  mb-2 text-muted\">sub</h6></div>"
				+ "<div class=\"card-footer text-muted\">F</div></div><div class=\"card\"><div class=\"card-body\"><div class=\"card-header\">M</div></div></div>"
				+ "<button type=\"submit\" value=\"Go\" class=\"btn btn-secondary\" name=\"action\">Go</button>"
				+ "<button type=\"submit\" value=\"del\" class=\"btn btn-danger disabled\">Del</button>"
				+ "<a href=\"/x\" role=\"button\" class=\"btn btn-link btn-lg\">Link</a>",
				out.toString().replaceAll("<div class=\"modal\".*", ""));
		// The modal's id is generated digits and underscores, so it is cut off, and the id is
		// replaced with "ID" before comparing.
		String modal = out.toString().replaceAll(".*(<div class=\"modal\".*)", "$1");
		assertEquals("<div class=\"modal\" id=\"ID\"><div class=\"modal-dialog\" role=\"document\"><div class=\"modal-content\"><div class=\"modal-header\">"
				+ "<h5 class=\"modal-title\">Title</h5><button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button></div>"
				+ "<div class=\"modal-body\">Body</div><div class=\"modal-footer\"><button type=\"button\" class=\"btn btn-secondary\" data-dismiss=\"modal\">Close</button></div></div></div></div>",
				modal.replaceFirst("id=\"[0-9_]+\"", "id=\"ID\""));
	}

	@Test
	public void job12_jsonWritesAndReadsBack() throws IOException {
		// A LinkedHashMap keeps the key order, so the written text can be compared exactly.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("s", "a\"b\n<");
		map.put("n", 12);
		map.put("l", Arrays.asList(1, "x", true));
		map.put("a", new Object[] { 1.5, null });
		map.put("m", Collections.singletonMap("k", "v"));
		map.put("t", false);
		IOWriterJson json = new IOWriterJson();
		json.startSub(null);
		json.write(map);
		json.endSub(null);
		String text = json.toString();
		assertEquals("{\"s\":\"a\\\"b\\n\\u003c\",\"n\":12,\"l\":[1,\"x\",true],\"a\":[1.5,null],\"m\":{\"k\":\"v\"},\"t\":false}", text);
		StringWriter wr = new StringWriter();
		IOWriterJson toWriter = new IOWriterJson(wr);
		// Writing the map under a null key to a Writer must give the same text as startSub, write
		// and endSub.
		toWriter.write(null, map);
		toWriter.close();
		assertEquals(text, wr.toString());

		Map<String, Object> read = new IOWriterJson(text).readMap();
		assertEquals("a\"b\n<", read.get("s"));
		assertEquals(12, read.get("n"));
		assertEquals(Arrays.asList(1, "x", true), read.get("l"));
		assertEquals(Arrays.asList(1.5, null), read.get("a"));
		assertEquals(Collections.singletonMap("k", "v"), read.get("m"));
		assertEquals(false, read.get("t"));

		// The stream reader takes values by key. The second argument is a hint such as a Boolean,
		// a primitive type, a list to fill or a map class, and the asserts fix the result for
		// each.
		IOWriterJson reader = new IOWriterJson(new StringReader(text));
		assertEquals("a\"b\n<", reader.read("s", true));
		assertEquals(12, reader.read("n", Integer.TYPE));
		assertEquals(Arrays.asList(1, "x", true), reader.read("l", new ArrayList()));
		assertEquals(Arrays.asList(1.5, null), Arrays.asList(reader.readArray("a", null)));
		assertEquals(Collections.singletonMap("k", "v"), reader.read("m", HashMap.class));
		assertEquals(false, reader.read("t", Boolean.TYPE));
		// A key that is not present gives null.
		assertNull(reader.read("missing"));
		assertEquals(false, new IOWriterJson(text).read("t", true));

		// The pair with a null value ("c") is left out of the object.
		assertEquals("{\"a\":1,\"b\":\"x\"}", IOWriterJson.toString("a", 1, "b", "x", "c", null));
		assertEquals("[1,\"a\"]", IOWriterJson.objectString(Arrays.asList(1, "a")));
		// An Object[] inside a list is written as a nested array.
		assertEquals("[[1,\"a\"]]", IOWriterJson.objectString(Arrays.asList((Object) new Object[] { 1, "a" })));
	}

	@Test
	public void job12_jsonLiteralsAtTheEndOfObjectsAndLists() throws IOException {
		// true, false and null directly before '}' or ']' must still parse.
		assertEquals(Collections.singletonMap("a", true), new IOWriterJson("{\"a\":true}").readMap());
		Map<String, Object> map = new IOWriterJson("{\"o\":{\"l\":[1,\"x\",null]},\"f\":false}").readMap();
		assertEquals(Arrays.asList(1, "x", null), ((Map) map.get("o")).get("l"));
		assertEquals(false, map.get("f"));
	}

	@Test
	public void job12_malformedJsonAndWrongTypesThrow() throws IOException {
		for (String bad : new String[] { "{\"a\":}", "{\"a\" 1}", "[1]", "{\"a\":\"x}", "{\"a\":1 x}", "{\"a\":\"\\uZZZZ\"}" }) {
			try {
				new IOWriterJson(bad).readMap();
				fail(bad);
			} catch (IOException e) {
			}
		}
		// Neither a wrapper class nor a String is accepted as the type hint for the number 1.
		for (Object type : new Object[] { Integer.class, "type" }) {
			try {
				new IOWriterJson("{\"a\":1}").read("a", type);
				fail(String.valueOf(type));
			} catch (IOException e) {
			}
		}
		IOWriterJson json = new IOWriterJson("{\"a\":1,\"b\":\"x\"}");
		json.read("a", true);
		try {
			// A non-numeric string read as an int fails with NumberFormatException, not
			// IOException.
			json.readInt("b");
			fail("int from x");
		} catch (NumberFormatException e) {
		}
		try {
			// Writing a plain object fails with the message "not implemented".
			new IOWriterJson().write("bean", new Object());
			fail("bean");
		} catch (IOException e) {
			assertEquals("not implemented", e.getMessage());
		}
	}

	@Test
	public void job15_writingOutsideARequest() throws IOException {
		SimpleUIServlet.SimpleUIRequest req = servlet.new SimpleUIRequest(out, null);
		// The value is stored before any UI exists and is then read by ?[val.Name].
		req.putValue("Name", "Ann");
		BootstrapUI ui = (BootstrapUI) req.ui();
		// ?[app.x] reads an application attribute, ?[val.x] reads a request value, and "|none"
		// supplies the default for the missing x.
		ui.ui().writeParse("?[app.appName]:?[val.Name]:?[val.x|none]", null);
		ui.sContainer(false);
		ui.close();
		String text = out.toString();
		// The parsed text comes first and the page frame follows it. Without a web path, the menu
		// link is a bare "/Home".
		assertEquals("simpleui:Ann:none<!DOCTYPE html>", text.substring(0, 32));
		assertEquals("<a class=\"nav-link\" href=\"/Home\">Home</a>", text.replaceAll(".*?(<a class=\"nav-link\" href=\"/Home\">Home</a>).*", "$1"));
		assertEquals("<div class=\"container m-3\">", text.replaceAll(".*(<div class=\"container m-3\">).*", "$1"));
		assertEquals("</body></html>", text.substring(text.length() - 14));
	}

	@Test
	public void job14_contextListenerAtTheRootContext() throws IOException {
		// At the root context the app name is "", and page methods are still registered under keys
		// such as PAGE_Home.
		TestApp root = new TestApp();
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		root.contextInitialized(new ServletContextEvent(ctx.getServletContext()));
		assertEquals("", root.getAttr(SimpleUIServlet.ATTR_APP_NAME));
		assertTrue(root.getRefelctMethod("PAGE_Home") != null);
	}

	@Test
	public void job16_testPainterPrintsEnd() throws Exception {
		// System.out is swapped to capture what TestPainter prints, and the finally block restores
		// it for later tests.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			TestPainter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("end", bytes.toString().trim());
	}
}
