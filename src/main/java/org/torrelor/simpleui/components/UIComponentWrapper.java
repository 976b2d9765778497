/*
 * Adapts an arbitrary object to the key/value component interface. A Map bean is used directly,
 * and other beans are accessed through UtilUI field lookups. Keys without a matching attribute
 * fall back to a private side map when useMap is set.
 */
package org.torrelor.simpleui.components;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.torrelor.simpleui.utils.UtilUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIComponentWrapper implements UIComponentInterface {
	private static final Logger LOG = LoggerFactory.getLogger(UIComponentWrapper.class);
	
	protected Object bean;
	public boolean useMap=true; // optional use map if no bean attribute fits
	protected Map map;
	
	public UIComponentWrapper(Object bean) {
		this.bean=bean;
	}
	
	@Override
	public UIComponentInterface set(String key, Object value) {
		try {
		 if(bean instanceof Map){
		     ((Map)bean).put(key, value);
		     return this;
		 }
		 Object field=UtilUI.getFields(bean).get(key);
		 // With useMap false, an unmatched key is dropped without notice.
		 if(field!=null)
		 	UtilUI.setFieldMethod(bean, field, value); // set bean attribute
		 else if(useMap){
		 	// use map only if no bean attribute exists
		 	if(map==null)
		 	 map=new HashMap();
		 	map.put(key, value);
		 }
		} catch (IOException e) {
			// Errors are only logged, and the caller still gets this.
			LOG.error("error set "+key+"="+value+" in "+bean);
		}
		return this;
	}

	@Override
	public Object get(String key) {
		try {
			Object obj=UtilUI.getBean(bean, key);
			// A bean attribute that reads as null falls through to the side map.
			if(obj!=null)
			 return obj;
			if(map==null) // try map
			 return null;
			return map.get(key);
		} catch (IOException e) {
			LOG.error("error get "+key+" from "+bean);
		}
		return null;
	}

	public String toString(){
		return "UIComponentWrapper "+bean+" ("+map+")";
	}
}
