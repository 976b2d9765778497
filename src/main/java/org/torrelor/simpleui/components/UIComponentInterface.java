/*
 * Minimal key/value access contract shared by components and bean wrappers.
 */
package org.torrelor.simpleui.components;

public interface UIComponentInterface {
	UIComponentInterface set(String key, Object value);
	Object get(String key);
}
