package org.torrelor.simpleui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;
import org.torrelor.simpleui.io.IOWriterJson;

/** the jobs of a SimpleUIServlet application over HTTP */
public class AppTest extends WebTest {
	/**
	 * Registered as the context's event listener, so the session hooks update this instance's
	 * counters, which job14 reads.
	 */
	static TestApp listener = new TestApp();

	@BeforeClass
	public static void startApp() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/simpleui");
		// The res/ paths and the /static/ folder that TestApp registers are served from this
		// folder.
		ctx.setResourceBase("src/test/webapp");
		ctx.addServlet(TestApp.class, "/t/*");
		// Only the REQUEST dispatch of /t/Second passes through the filter. job13 uses this path
		// to see a failure in doSecure come back as status 500.
		ctx.addFilter(SimpleUIFilter.class, "/t/Second", EnumSet.of(DispatcherType.REQUEST));
		ctx.addEventListener(listener);
		start(ctx);
	}

	String page(String path) throws Exception {
		return get(path).getContentAsString();
	}

	/**
	 * Each part must occur somewhere in the text. The message names both the missing part and the
	 * text.
	 */
	static void assertContains(String text, String... parts) {
		for (String part : parts)
			assertTrue(part + " in " + text, text.contains(part));
	}

	/**
	 * Compares the first occurrence of each part with the next part. With "a","b" the text "ab"
	 * passes (0<1) and "ba" fails (1<0). A missing later part fails because its index is -1.
	 */
	static void assertOrder(String text, String... parts) {
		for (int i = 1; i < parts.length; i++)
			assertTrue(parts[i - 1] + " before " + parts[i], text.indexOf(parts[i - 1]) < text.indexOf(parts[i]) && text.indexOf(parts[i - 1]) != -1);
	}

	@Test
	public void job03_pagesMenuAndFrame() throws Exception {
		String page = page("/simpleui/t/");
		assertContains(page, "<!DOCTYPE html><html lang=\"en\"><head><title>simpleui</title>", "name=\"Name\"",
				"<a class=\"navbar-brand\" href=\"/simpleui/t/\">simpleui</a>", "placeholder=\"Search\"", "<div class=\"container m-3\">",
				"<a class=\"nav-link dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\" role=\"button\" aria-haspopup=\"true\" aria-expanded=\"false\">Demo</a><div class=\"dropdown-menu\"><a class=\"dropdown-item\" href=\"/simpleui/t/Demo/Table\">Table</a></div>");
		// Home (1), Second (2) and error (99) are ordered entries, so they come before the Demo
		// submenu, which the menu tree adds without an order.
		assertOrder(page, "href=\"/simpleui/t/Home\">Home", "href=\"/simpleui/t/Second\">Second", "href=\"/simpleui/t/error\">error", ">Demo</a>", "</body></html>");
		// Later has no order, so it must follow every ordered page.
		assertOrder(page, "href=\"/simpleui/t/error\">error", "href=\"/simpleui/t/Later\">Later");
		// Second opens a fluid container, so the heading sits inside container-fluid, row and
		// col-12.
		assertContains(page("/simpleui/t/Second"), "<div class=\"container-fluid\"><div class=\"row\"><div class=\"col-12\"><h1>second</h1></div></div></div>");
		// The table page writes only head() and then text, so the text directly follows the
		// closing nav.
		assertContains(page("/simpleui/t/Demo/Table"), "</nav>table page");
	}

	@Test
	public void job04_themeAndResources() throws Exception {
		String page = page("/simpleui/t/Second");
		assertContains(page, "<link rel=\"stylesheet\" href=\"/simpleui/t/static/app.css\"/>", "<script src=\"/simpleui/t/static/app.js\"></script>");
		ContentResponse res = get("/simpleui/t/static/app.css");
		assertEquals("text/css", res.getMediaType());
		assertEquals("body{}\n", res.getContentAsString());
		// "/hello" is mapped to a class-path file, cl/ reads from the class path and res/ reads
		// from the web folder, so the first two give the same text.
		assertEquals("hello class path\n", page("/simpleui/t/hello"));
		assertEquals("hello class path\n", page("/simpleui/t/cl/hello.txt"));
		assertEquals("hello web folder\n", page("/simpleui/t/res/hello.txt"));
		assertEquals(404, get("/simpleui/t/cl/missing.txt").getStatus());
		assertEquals(404, get("/simpleui/t/res/missing.txt").getStatus());
		assertEquals(404, get("/simpleui/t/vendor/missing.js").getStatus());
	}

	@Test
	public void job05_inputsKeepValuesAndCheckThem() throws Exception {
		String page = page("/simpleui/t/");
		assertContains(page, "type=\"email\" class=\"form-control\" name=\"Mail\"", "type=\"number\" class=\"form-control\" name=\"Age\"", " disabled>",
				"type=\"password\"", "type=\"file\"", "type=\"text\" class=\"form-control-plaintext\" value=\"\"", "readonly",
				"<textarea rows=\"3\" class=\"form-control\"  name=\"Text\"", "<option>red</option><option>green</option>",
				"type=\"radio\" class=\"form-check-input\" value=\"S\"  name=\"Size\">S</label>",
				"type=\"checkbox\" onChange=", "type=\"hidden\"  name=\"Agree\" value=\"\" >",
				"<label class=\"col-form-label\" for=", ">Code</label><input type=\"text\" class=\"form-control-plaintext\" value=\"42\"",
				"<button type=\"submit\" value=\"save\" class=\"btn btn-secondary\" name=\"action\">Save</button>",
				"<textarea rows=\"2\" class=\"form-control-plaintext\"  id=\"");
		// The posted values must come back into their inputs: the selected option, the checked
		// radio, the checkbox with its hidden value, and the textarea body.
		page = post("/simpleui/t/", "Name", "Ann", "Color", "green", "Size", "M", "Agree", "true", "Text", "long").getContentAsString();
		assertContains(page, "name=\"Name\" value=\"Ann\"", "<option selected>green</option>", "value=\"M\"  name=\"Size\" checked>",
				"class=\"form-check-input\"  checked>Agree", "name=\"Agree\" value=\"true\"", ">long</textarea>");
		// The clear action empties the stored values, so the next render shows Name and Agree
		// blank.
		assertContains(page("/simpleui/t/?action=clear"), "name=\"Name\" value=\"\"", "name=\"Agree\" value=\"\" >");
		// An empty Name makes checkName report, and the message shows in a modal opened by script.
		// Agree=false leaves the checkbox unchecked.
		page = post("/simpleui/t/", "Name", "", "Agree", "false").getContentAsString();
		assertContains(page, "<div class=\"modal-body\">Name missing</div>", "$(\"#", ").modal();", "class=\"form-check-input\" >Agree");
	}

	@Test
	public void job06_actionsWithParamsAndSkipOnError() throws Exception {
		get("/simpleui/t/Second");
		// The params map in order: val.a gives x, attr.note gives welcome (set when the session
		// was created), app.appName gives simpleui, and "1" gives 9, the segment after "add/".
		assertContains(post("/simpleui/t/Second", "a", "x", "action", "add/9").getContentAsString(),
				"<div class=\"modal-body\">x|welcome|simpleui|9</div>", "<h1>second</h1>");
		assertContains(page("/simpleui/t/?action=" + "save&Name=Ann"), "modal-body\">saved<");
		// With Name empty, the check fails and skipOnError suppresses save, so "saved" must not
		// appear.
		String page = page("/simpleui/t/?action=save&Name=");
		assertContains(page, "modal-body\">Name missing<");
		assertTrue(!page.contains("saved"));
		// note has no skipOnError, so it runs after the failed check, and both messages are joined
		// with <br>.
		assertContains(page("/simpleui/t/?action=note&Name="), "modal-body\">Name missing<br>noted<");
		// remember registers an Action under "hello", and the next request runs it as an ordinary
		// command.
		page("/simpleui/t/?action=remember");
		assertContains(page("/simpleui/t/?action=hello"), "hello from action");
		// The "1" param is the path segment after json, so the id read back is "5".
		ContentResponse json = get("/simpleui/t/app/json/5");
		assertEquals("application/json", json.getMediaType());
		Map<String, Object> map = new IOWriterJson(json.getContentAsString()).readMap();
		assertEquals("5", map.get("id"));
		assertEquals("simpleui", map.get("app"));
		assertEquals(true, ((List) map.get("list")).get(2));
	}

	@Test
	public void job07_security() throws Exception {
		// Without a logged-in user, Private renders the error page with the security message.
		assertContains(page("/simpleui/t/Private"), "ERROR:Error: user missing", "<h1>Error page</h1>");
		// login=bob makes doSecure store the user in the session, so the later request without the
		// parameter is still bob's.
		assertContains(page("/simpleui/t/Private?login=bob"), "private for bob");
		assertContains(page("/simpleui/t/Private"), "private for bob");
		// bob has no "admin" permission. ann with perm=admin passes.
		assertContains(page("/simpleui/t/Admin"), "ERROR:Error: user do not have permission");
		assertContains(page("/simpleui/t/Admin?login=ann&perm=admin"), "admin page");
		// Prod requires stage "prod" while TestApp runs as "local", and the page is reported as
		// unknown rather than forbidden.
		assertContains(page("/simpleui/t/Prod"), "ERROR:unkown page 'Prod'");
		// doSecure answers 403 itself and stops the request.
		assertEquals(403, get("/simpleui/t/Admin?blocked=1").getStatus());
	}

	@Test
	public void job08_errorsShowTheErrorPage() throws Exception {
		assertContains(page("/simpleui/t/Boom"), "<h1>Error page</h1>", "modal-body\">ERROR:Error: boom<");
		assertContains(page("/simpleui/t/Nope"), "<h1>Error page</h1>", "modal-body\">ERROR:unkown page 'Nope'<");
	}

	@Test
	public void job09_monitorListsMaps() throws Exception {
		get("/simpleui/t/Second?a=b&m=%3Ci%3Ex%3C/i%3E");
		String page = page("/simpleui/t/monitor");
		assertContains(page, "<H1>Monitor</H1>", "app-Attributes", "<li>appName: simpleui", "attr-Attributes", "<li>pageSelected: Second",
				"value-Attributes", "<li>a: b", "<li>m: &lt;i&gt;x&lt;/i&gt;");
	}

	@Test
	public void job10_templatesAndComponents() throws Exception {
		// Exact output of the Tpl page: the card template filled from the Person wrapper, then the
		// badge writer, then the row component over the map.
		assertEquals("<div>Ann/side/7/true/dflt/n1/welcome/simpleui/reqval/"
				+ "/simpleui/t/Home//simpleui/t/Tpl?action=save/<i class=\"fa fa-star\"></i></div>|<b>gold</b>|<i>T1</i>",
				page("/simpleui/t/Tpl?name=n1"));
	}

	@Test
	public void job13_filterPassesErrorsOn() throws Exception {
		// doSecure throws for fail=1, and through the filter on Second the exception must end as
		// status 500.
		assertEquals(500, get("/simpleui/t/Second?fail=1").getStatus());
	}

	@Test
	public void job14_contextAndSessionHooks() throws Exception {
		assertTrue(listener.getPages().size() > 0);
		// Counters are read here first because earlier tests may already have created sessions.
		int created = listener.created, destroyed = listener.destroyed;
		page("/simpleui/t/Second");
		assertEquals(created + 1, listener.created);
		// The logout action invalidates the session, which must raise destroyed by exactly one.
		page("/simpleui/t/Second?action=logout");
		assertEquals(destroyed + 1, listener.destroyed);
	}
}
