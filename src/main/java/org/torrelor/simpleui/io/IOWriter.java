package org.torrelor.simpleui.io;

import java.io.IOException;
import java.util.Map;

/**
 * One interface for both writing and reading nested key/value data. Which direction works depends
 * on the implementation and how it was built.
 */
public interface IOWriter {

	/** write value
	 * @throws IOException */
	public abstract IOWriter write(String key, Object value) throws IOException;
	
	/** write map of key values
	 * @throws IOException */
	public abstract IOWriter write(Map<String, Object> map) throws IOException;

	/**
	 * Reads the value stored under key, converted to the requested type.
	 */
	public abstract Object read(String key, Object type) throws IOException;
	public abstract String readString(String key) throws IOException;
	public abstract int readInt(String key) throws IOException;
	public abstract boolean readBoolean(String key) throws IOException;
	/**
	 * Reads a whole object from the current input position.
	 */
	public abstract Map<String, Object> readMap() throws IOException;
	
	/** start map or list sub entry */
	public abstract IOWriter startSub(String key) throws IOException;
	
	/** end map or list sub entry */
	public abstract IOWriter endSub(String key) throws IOException;
	
	/** close writer */
	public abstract void close();
}
