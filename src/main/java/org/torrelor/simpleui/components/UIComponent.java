/*
 * Holds a UI component's attributes as string-keyed values in a lazily created map, filled through
 * set either directly or from alternating key/value constructor arguments. Rendering passes the
 * template name and the component itself to SimpleUI.writeParse. Each constructor here first runs
 * the no-argument constructor, which calls the overridable init hook.
 */
package org.torrelor.simpleui.components;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import org.torrelor.simpleui.SimpleUI;

/** base component for SimpleUI */
public class UIComponent implements UIComponentInterface{

	/**
	 * Kept at runtime so the annotation can be read reflectively from methods; name, def and
	 * values default to empty.
	 */
	@Target({ElementType.METHOD}) @Retention(RetentionPolicy.RUNTIME)
	public @interface UIAttribute{
		String name() default "";
		String def() default "";
		String[] values() default {};
	}
	
	// some attribute constants
	public static final String ID="id";
	public static final String LABEL="label";
	public static final String HREF="href";
	public static final String MENU="menu";
	public static final String BODY="body";
	public static final String TYPE="type";
	public static final String ICON="icon";
	public static final String VALUE="value";
	public static final String PLACEHOLDER="placehodler";
	public static final String DESCRIPTION="description";
	public static final String VISIBLE="visible";
	public static final String SIZE="size";
	public static final String DISABLED="disabled";

	/**
	 * A null label, href or icon leaves that key unset, because set skips null values.
	 */
	public static UIComponent labelLink(String label, Object href, String icon) {
		return new UIComponent(LABEL,label,HREF,href,ICON,icon);
	}
	
	protected Map map;
	protected String tempalte; // e.g. html
	
	/** give template for component e.g. "html" */
	public UIComponent(String tempalte) {
		// A single String argument selects this constructor over the key/value one, so new
		// UIComponent("html") sets only the template.
		this();
		this.tempalte=tempalte;
	}
	
	/** create component from key value pairs */
	public UIComponent(final Object... keyValue) {
		this();
		// Arguments are read as (key, value) pairs and an odd trailing key is dropped, e.g.
		// ("id","a","label") sets only id.
		for(int i=0;keyValue!=null&&i<keyValue.length-1;i+=2)
			set((String)keyValue[i],keyValue[i+1]);
	}

	public UIComponent() {
		// Runs before any subclass field initializers and before the template or pairs are stored.
		init();
	}

	public void init(){
	}

	@Override
	public UIComponent set(String key,Object value){
		// Because null is skipped, set can never remove a key.
		if(value==null)
			return this;
		if(map==null)
			map=new HashMap();
		map.put(key, value);
		return this;
	}
	
	@Override
	public Object get(String key){
		if(map!=null)
			return map.get(key);
		return null;
	}
	
	public UIComponent write(SimpleUI ui) throws IOException {
		ui.writeParse(tempalte, this);
		return this;
	}
	
	public String toString(){
		return getClass().getSimpleName()+" "+map;
	}
}
