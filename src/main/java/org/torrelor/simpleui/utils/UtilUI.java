package org.torrelor.simpleui.utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** helpers for SimpleUI; an instance is a deferred expression resolved by the request */
public class UtilUI {

	protected String el;

	public UtilUI(String el) {
		this.el=el;
	}

	public String getEl() {
		return el;
	}

	/** join web path and page or resource path with one '/' */
	public static String toPath(String base, String path) {
		if(base.endsWith("/"))
			base=base.substring(0, base.length()-1);
		if(path.startsWith("/"))
			path=path.substring(1);
		return base+"/"+path;
	}

	/** settable bean attributes: public fields and setters by attribute name */
	public static Map getFields(Object bean) {
		Map fields=new HashMap();
		for(Field f:bean.getClass().getFields()) {
			if(!Modifier.isStatic(f.getModifiers())&&!Modifier.isFinal(f.getModifiers()))
				fields.put(f.getName(), f);
		}
		for(Method m:bean.getClass().getMethods()) {
			String n=m.getName();
			if(n.startsWith("set")&&n.length()>3&&m.getParameterTypes().length==1)
				fields.put(Character.toLowerCase(n.charAt(3))+n.substring(4), m);
		}
		return fields;
	}

	public static void setFieldMethod(Object bean, Object field, Object value) throws IOException {
		try {
			if(field instanceof Field)
				((Field)field).set(bean, value);
			else
				((Method)field).invoke(bean, value);
		} catch (Exception e) {
			throw new IOException("can't set "+field+" in "+bean, e);
		}
	}

	/** bean attribute by getter, is-getter or public field; a Map's entry */
	public static Object getBean(Object bean, String key) throws IOException {
		if(bean==null||e(key))
			return null;
		if(bean instanceof Map)
			return ((Map)bean).get(key);
		String name=Character.toUpperCase(key.charAt(0))+key.substring(1);
		try {
			for(String prefix:new String[] {"get","is"}) {
				try {
					return bean.getClass().getMethod(prefix+name).invoke(bean);
				} catch (NoSuchMethodException e) {
				}
			}
			try {
				return bean.getClass().getField(key).get(bean);
			} catch (NoSuchFieldException e) {
				return null;
			}
		} catch (Exception e) {
			throw new IOException("can't get "+key+" from "+bean, e);
		}
	}

	/** value may be passed as a parameter of type; a primitive type takes its wrapper */
	public static boolean isAssignable(Object value, Class type) {
		if(value==null)
			return false;
		if(type.isPrimitive()) // the wrapper class of a primitive array element
			type=Array.get(Array.newInstance(type, 1), 0).getClass();
		return type.isInstance(value);
	}

	public static boolean e(String s) {
		return s==null||s.length()==0;
	}

	public static boolean empty(Object o) {
		return o==null||String.valueOf(o).length()==0;
	}

	public static Object isEmpty(Object value, Object whenEmpty, Object otherwise) {
		return empty(value)?whenEmpty:otherwise;
	}

	/** true for Boolean.TRUE and "true" */
	public static boolean is(Object value) {
		return Boolean.TRUE.equals(value)||"true".equals(value);
	}

	public static Object is(Object value, Object whenTrue, Object otherwise) {
		return is(value)?whenTrue:otherwise;
	}

	/** items of a select or radio group */
	public static Object[] toArray(Object items) {
		if(items==null)
			return new Object[0];
		if(items instanceof Object[])
			return (Object[])items;
		if(items instanceof Collection)
			return ((Collection)items).toArray();
		return new Object[] {items};
	}
}
