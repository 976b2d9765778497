/*
 * Deploys src/main/webapp at /simpleui and wires it by its web.xml. The tests check the index
 * page, the example servlet at /simpleui/test, the theme assets and the answer for an unknown
 * page.
 */
package org.torrelor.simpleui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/** the example web app from src/main/webapp, wired by its web.xml */
public class ExampleWebAppTest extends WebTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppContext app = new WebAppContext("src/main/webapp", "/simpleui");
		// Lets /simpleui/test without a trailing slash reach the servlet directly, as job13
		// requests it.
		app.setAllowNullPathInfo(true);
		// Classes and theme resources are loaded from the test class path instead of the web app's
		// own folders.
		app.setParentLoaderPriority(true);
		start(app);
	}

	@Test
	public void job01_buildPutsThemeAssetsBesideBootstrapUI() {
		// Each asset must be on the class path in the bootstrap theme package, next to
		// BootstrapUI.
		for (String asset : new String[] { "css/bootstrap.min.css", "js/bootstrap.min.js", "vendor/jquery/jquery.min.js", "vendor/popper/popper.min.js" })
			assertTrue(asset, getClass().getResource("/org/torrelor/simpleui/theme/bootstrap/" + asset) != null);
	}

	@Test
	public void job13_indexListsTheExampleWithWorkingLink() throws Exception {
		String index = get("/simpleui").getContentAsString();
		assertTrue(index, index.contains("<a href='/simpleui/test'>example</a>"));
		assertTrue(get("/simpleui/test").getContentAsString().contains("<h2>SimpleUI"));
	}

	@Test
	public void job02_startServesStyledFirstPage() throws Exception {
		String page = get("/simpleui/test/").getContentAsString();
		assertTrue(page, page.contains("<h2>SimpleUI"));
		for (String asset : new String[] { "/css/bootstrap.min.css", "/js/bootstrap.min.js", "/vendor/jquery/jquery.min.js", "/vendor/popper/popper.min.js" }) {
			// Each asset is linked with the servlet prefix, must answer 200, and must carry the
			// CSS or JavaScript media type.
			assertTrue(asset, page.contains("\"/simpleui/test" + asset + "\""));
			ContentResponse res = get("/simpleui/test" + asset);
			assertEquals(asset, 200, res.getStatus());
			assertEquals(asset.endsWith(".css") ? "text/css" : "text/javascript", res.getMediaType());
		}
	}

	@Test
	public void job02_exampleFormSubmenuAndJson() throws Exception {
		get("/simpleui/test/Home");
		// An empty Name stops save with the check's message, and the chosen colour is kept.
		String page = post("/simpleui/test/Home", "Name", "", "Color", "green", "action", "save").getContentAsString();
		assertTrue(page, page.contains("<div class=\"modal-body\">Name missing</div>"));
		assertTrue(page.contains("<option selected>green</option>"));
		page = post("/simpleui/test/Home", "Name", "Bob", "action", "save").getContentAsString();
		assertTrue(page, page.contains("<div class=\"modal-body\">Saved Bob</div>"));
		assertTrue(page.contains("value=\"Bob\""));
		assertTrue(page.contains("<a class=\"dropdown-item\" href=\"/simpleui/test/Demo/Table\">Table</a>"));
		// The table lists every colour with its letter count, "green" giving 5.
		assertTrue(get("/simpleui/test/Demo/Table").getContentAsString().contains("<td>green</td><td>5</td>"));
		ContentResponse json = get("/simpleui/test/app/colors");
		assertEquals("application/json", json.getMediaType());
		assertEquals("{\"colors\":[\"red\",\"green\",\"blue\"]}", json.getContentAsString());
	}

	@Test
	public void job08_unknownPageWithoutErrorPageIs403() throws Exception {
		// ExampleUI declares no error page, so an unknown page answers 403 with plain text.
		ContentResponse res = get("/simpleui/test/Nope");
		assertEquals(403, res.getStatus());
		assertEquals("Error 403: unkown page 'Nope'", res.getContentAsString());
	}
}
