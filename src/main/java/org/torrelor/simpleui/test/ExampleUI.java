/*
 * Defines a small servlet application on the Bootstrap theme that serves a form page, a table page
 * in a Demo submenu, and a JSON action. instanceUI supplies the UI object, and each annotated page
 * method writes its markup into the BootstrapUI it is given. When "save" is posted, the Name check
 * and the save action both run, and skipOnError lets a failed check stop the action.
 */
package org.torrelor.simpleui.test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.torrelor.simpleui.SimpleUIInterface;
import org.torrelor.simpleui.SimpleUIServlet;
import org.torrelor.simpleui.components.UITypes.ButtonType;
import org.torrelor.simpleui.components.UITypes.VisibleType;
import org.torrelor.simpleui.io.IOWriterJson;
import org.torrelor.simpleui.theme.bootstrap.BootstrapUI;
import org.torrelor.simpleui.utils.UtilUI;

/** example application: a form, a page in a submenu and a JSON action */
public class ExampleUI extends SimpleUIServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * The select input, the table rows and the JSON action all read this list, so they show the
	 * same three colours.
	 */
	public static final List<String> COLORS = Arrays.asList("red", "green", "blue");

	@Override
	public SimpleUIInterface instanceUI() {
		return new BootstrapUI();
	}

	@UIPage(label = "Home", order = 1)
	public void home(BootstrapUI ui) throws IOException {
		ui.sContainer(false);
		ui.h2("SimpleUI", " example");
		ui.sForm();
		ui.cInputText("Name", "your name", "required", null);
		ui.cInputSelect("Color", COLORS, false, null, null, VisibleType.def);
		ui.cInputCheckbox("Newsletter", null, false, VisibleType.def);
		ui.cButton("Save", "save");
		ui.eForm();
		// The href is the app path of the "colors" action, so this link button fetches JSON
		// instead of submitting the form.
		ui.cButton("JSON", null, ui.ui().toApp("colors"), ButtonType.link, VisibleType.def);
		ui.eContainer(false);
	}

	@UIInput(key = "Name")
	public String checkName(SimpleUIRequest req) {
		// Returns the message shown to the user when Name is missing or empty, and null when the
		// value passes.
		return UtilUI.e(req.getValueString("Name", "")) ? "Name missing" : null;
	}

	/**
	 * "val.name" fills the name argument, and ExampleWebAppTest expects "Saved Bob" after posting
	 * Name=Bob. skipOnError keeps this message out when the check above failed.
	 */
	@UIAction(cmd = "save", param = { "val.name" }, skipOnError = true)
	public void save(String name, SimpleUIRequest req) throws IOException {
		req.addMesassge("Saved " + name);
	}

	/**
	 * The '/' in the label puts a Table entry under a Demo dropdown in the menu.
	 */
	@UIPage(label = "Demo/Table", order = 2)
	public void table(BootstrapUI ui) throws IOException {
		ui.sContainer(false);
		ui.table(true, false, false, false, false, false, false);
		ui.tableHead(false, "Color", "Letters");
		for (String color : COLORS)
			ui.tableLine(color, color.length());
		ui.tableFoot();
		ui.eContainer(false);
	}

	@UIAction(cmd = "colors")
	public void colors(SimpleUIRequest req) throws IOException {
		req.getWriter("application/json").write(IOWriterJson.toString("colors", COLORS));
	}
}
