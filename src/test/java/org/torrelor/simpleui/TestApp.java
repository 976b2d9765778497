/*
 * Test servlet with pages, actions, an input check and a template writer, used by AppTest and
 * CallTest. init registers resources and head/foot links on the UI held in instanceUi. doSecure
 * reads request parameters to block a request, fail it or log a user in, and the session hooks
 * count sessions and seed a "note" attribute. Method annotations set menu order, security rules
 * and the mapping of action parameters to method arguments. The class-level stage "local" makes
 * the stage-"prod" page unreachable.
 */
package org.torrelor.simpleui;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.torrelor.simpleui.components.UIComponent;
import org.torrelor.simpleui.components.UIComponentInterface;
import org.torrelor.simpleui.components.UIComponentWrapper;
import org.torrelor.simpleui.components.UITypes.VisibleType;
import org.torrelor.simpleui.io.IOWriterJson;
import org.torrelor.simpleui.theme.bootstrap.BootstrapUI;
import org.torrelor.simpleui.utils.UtilUI;

/** an application as the tests need it */
@SimpleUIServlet.UISecure(stage = "local")
public class TestApp extends SimpleUIServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Raised by the session hooks and read by AppTest job14 before and after a request.
	 */
	public int created, destroyed;

	@Override
	public SimpleUIInterface instanceUI() {
		return new BootstrapUI();
	}

	@Override
	public void init(ServletContext ctx) {
		super.init(ctx);
		try {
			// super.init runs first. The resources below are then added to the UI held in
			// instanceUi.
			SimpleUI ui = ((BootstrapUI) instanceUi).ui();
			ui.addResourcesWeb(ctx, "/static/");
			// "/hello" serves the class-path file cl/hello.txt.
			ui.addResource("/hello", getThreadResource(null, "cl/hello.txt"));
			ui.addTopResource("/static/app.css");
			ui.addBottomResource("/static/app.js");
		} catch (IOException e) {
			// init may not throw IOException, so a failure here stops the start-up.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean doSecure(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (req.getParameter("blocked") != null) {
			// Returning false after sendError ends the request with 403 (job07).
			resp.sendError(403);
			return false;
		}
		if (req.getParameter("fail") != null)
			throw new IOException("auth down");
		if (req.getParameter("login") != null) {
			// The user and the perm values, which may be null, go into the session, so later
			// requests stay logged in.
			req.getSession().setAttribute(ATTR_USER_ID, req.getParameter("login"));
			req.getSession().setAttribute(ATTR_USER_RESOURCES, req.getParameterValues("perm"));
		}
		return true;
	}

	@Override
	public void doSessionCreated(HttpSession session, Map attributes) {
		created++;
		// The "add" action reads this value through "attr.note".
		attributes.put("note", "welcome");
	}

	@Override
	public void doSessionDestroyed(HttpSession session, Map attributes) {
		destroyed++;
	}

	@UIPage(label = "Home", order = 1)
	public void home(BootstrapUI ui) throws IOException {
		ui.sContainer(false);
		ui.sForm();
		ui.cInputText("Name", "your name", "required", null);
		ui.cInputEmail("Mail", null, null, VisibleType.def);
		ui.cInputNumber("Age", null, null, VisibleType.disabled);
		ui.cInputPassword("Secret", null, null, null);
		ui.cInputFile("Upload", null, null, null);
		ui.cPlainText("Plain", null, null);
		ui.cInputTextarea("Text", 3, null, null, null);
		// A readonly textarea is rendered as plain text (job05).
		ui.cInputTextarea("Note", 2, null, null, "readonly");
		ui.cInputSelect("Color", Arrays.asList("red", "green"), false, null, null, VisibleType.def);
		ui.cInputRadio("Size", new String[] { "S", "M" }, null, VisibleType.def);
		ui.cInputCheckbox("Agree", null, false, VisibleType.def);
		// Builds the input from key/value pairs: a readonly text field labelled Code with value
		// 42.
		ui.cInput(new UIComponent("label", "Code", "type", "text", "value", "42", "visible", "readonly"));
		ui.cButton("Save", "save");
		ui.eForm();
		ui.eContainer(false);
	}

	@UIPage(label = "Second", order = 2)
	public void second(BootstrapUI ui) throws IOException {
		ui.sContainer(true);
		ui.h1("second", null);
		ui.eContainer(true);
	}

	@UIPage(label = "Demo/Table", order = 3)
	public void table(BootstrapUI ui) throws IOException {
		ui.head();
		ui.write("table page");
	}

	/**
	 * Having no order, this page follows all ordered pages in the menu.
	 */
	@UIPage(label = "Later")
	public void later(BootstrapUI ui) throws IOException {
		ui.head();
	}

	/**
	 * order 99 places the error page after the other ordered pages. It is rendered when a page
	 * fails or is unknown.
	 */
	@UIPage(label = PAGE_ERROR, order = 99)
	public void error(BootstrapUI ui) throws IOException {
		ui.head();
		ui.h1("Error page", null);
	}

	@UIPage(label = "Boom")
	public void boom() throws IOException {
		throw new IOException("boom");
	}

	/**
	 * Requires a logged-in user, which doSecure sets from the login parameter.
	 */
	@UISecure(user = SECURE_LOGINUSER)
	@UIPage(label = "Private")
	public void privatePage(BootstrapUI ui, SimpleUIRequest req) throws IOException {
		ui.write("private for " + req.getUserId());
	}

	@UISecure(permission = "admin")
	@UIPage(label = "Admin")
	public void admin(BootstrapUI ui) throws IOException {
		ui.write("admin page");
	}

	/**
	 * The stage differs from the class stage "local", so AppTest expects "unkown page 'Prod'".
	 */
	@UISecure(stage = "prod")
	@UIPage(label = "Prod")
	public void prod(BootstrapUI ui) throws IOException {
		ui.write("prod page");
	}

	@UIPage(label = "Tpl")
	public void tpl(BootstrapUI ui, SimpleUIRequest req) throws IOException {
		// This request attribute appears as "reqval" in the template output.
		req.getRequest().setAttribute("x", "reqval");
		// The template reads the set name and extra values, and from Person the public field age
		// (7) and isActive (true).
		ui.writeFile("ui/card.html", new UIComponentWrapper(new Person()).set("name", "Ann").set("extra", "side"));
		Map<String, Object> map = new HashMap<>();
		new UIComponentWrapper(map).set("title", "T1");
		// badge(gold) calls badge with attr {"gold"}, and component.row renders the map whose
		// title is T1.
		ui.ui().writeParse("|?[component.badge(gold)]|?[component.row]", map);
	}

	@UIWriter(template = "badge")
	public void badge(UIComponentInterface comp, String[] attr, SimpleUIRequest req) throws IOException {
		req.ui().write("<b>" + attr[0] + "</b>");
	}

	@UIInput(key = "Name")
	public String checkName(SimpleUIRequest req) {
		return UtilUI.e(req.getValueString("Name", "")) ? "Name missing" : null;
	}

	/**
	 * skipOnError: not run when checkName returned a message.
	 */
	@UIAction(cmd = "save", skipOnError = true)
	public void save(SimpleUIRequest req) throws IOException {
		req.addMesassge("saved");
	}

	@UIAction(cmd = "note")
	public void note(SimpleUIRequest req) throws IOException {
		req.addMesassge("noted");
	}

	/**
	 * The four params fill the four String arguments in order, and "1" takes the path segment
	 * after the command.
	 */
	@UIAction(cmd = "add", param = { "val.a", "attr.note", "app.appName", "1" })
	public void add(String a, String note, String app, String segment, SimpleUIRequest req) throws IOException {
		req.addMesassge(a + "|" + note + "|" + app + "|" + segment);
	}

	@UIAction(cmd = "clear")
	public void clear(SimpleUIRequest req) {
		req.clearValues();
	}

	@UIAction(cmd = "remember")
	public void remember(SimpleUIRequest req) {
		// The Action is stored under "hello" and runs on a later request with action=hello.
		req.addAction("hello", new Action() {
			public void cmd(SimpleUIInterface ui) throws IOException {
				ui.write("hello from action");
			}
		});
	}

	@UIAction(cmd = "logout")
	public void logout(SimpleUIRequest req) {
		// Invalidating the session triggers doSessionDestroyed.
		req.getRequest().getSession().invalidate();
	}

	@UIAction(cmd = "json", param = { "1", "app.appName" })
	public void json(String id, String app, SimpleUIRequest req) throws IOException {
		// The response is sent as application/json, and close ends the object's output.
		IOWriterJson json = new IOWriterJson(req.getWriter("application/json"));
		json.startSub(null);
		json.write("id", id).write("app", app).write("list", Arrays.asList(1, "x", true));
		json.endSub(null);
		json.close();
	}

	/**
	 * Bean for the template: the name has a getter and setter, age is a public field and active
	 * has an is-getter.
	 */
	public static class Person {
		private String name;
		public int age = 7;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isActive() {
			return true;
		}
	}
}
