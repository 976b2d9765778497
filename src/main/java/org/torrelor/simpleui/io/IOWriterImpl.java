/*
 * Provides the type dispatch shared by IOWriter implementations, leaving raw key reads, string
 * writes, sub entries and collection reads to subclasses. Writing routes each value by type to
 * writeString, writeList or writeMap. The collection writers open a sub entry with startSub, write
 * each element through the returned writer and close it with endSub. Reading maps a requested type
 * onto the typed helpers, which all build on the abstract read(key).
 */
package org.torrelor.simpleui.io;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract  class IOWriterImpl implements IOWriter {
	public abstract Object read(String key) throws IOException;
	
	/**
	 * Flag for subclasses to record whether the instance writes or reads.
	 */
	protected boolean writeMode=false;

	@Override
	public IOWriter write(Map<String, Object> map) throws IOException {
		Iterator<Map.Entry<String, Object>> it=map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> en=it.next();
			write(en.getKey(),en.getValue());
		}
		return this;
	}

	@Override
	public IOWriter write(String key, Object value) throws IOException {
		// Null values produce no output at all, not even the key.
		if (value == null) { // ignore null
			return this;
		}
		if (value instanceof String)
			writeString(key, (String) value);
		else if (value.getClass().isPrimitive())
			writeString(key, String.valueOf(value));
		else if (value instanceof Number)
			writeString(key, String.valueOf(value));
		else if (value instanceof Boolean)
			writeString(key, String.valueOf(value));
		else if (value instanceof List)
			writeList(key, (List) value);
		else if (value instanceof Map)
			writeMap(key, (Map) value);
		else
			throw new IOException("can't write unkown value " + value.getClass());
		return this;
	}

	public abstract IOWriter writeString(String key, String value) throws IOException;
	
    /**
     * Elements are keyed by their index as strings, so a list [a,b] becomes entries "0"=a and
     * "1"=b inside the sub entry.
     */
    public IOWriter writeList(String key, List list) throws IOException {
		IOWriter sub = startSub(key);
		if(sub==null)
			throw new IOException("can't write sub "+key);
		for (int i = 0; i < list.size(); i++) {
			sub.write(String.valueOf(i), list.get(i));
		}
		sub.endSub(key);
		return this;
	}
	public IOWriter writeArray(String key, Object[] array) throws IOException{
		IOWriter sub = startSub(key);
		if(sub==null)
			throw new IOException("can't write sub "+key);
		for (int i = 0; i < array.length; i++) {
			sub.write(String.valueOf(i), array[i]);
		}
		sub.endSub(key);
		return this;
	}

    public IOWriter writeMap(String key, Map<String,Object> map) throws IOException {
		IOWriter sub = startSub(key);
		if(sub==null)
			throw new IOException("can't write sub "+key);
		for (String k:map.keySet()) {
			sub.write(k, map.get(k));
		}
		sub.endSub(key);
		return this;
	}
	
	@Override
	public Object read(String key, Object type) throws IOException {
		try {
			// type may be a Class, or a List or Map instance to fill; null or Object.class returns
			// whatever read(key) finds.
			if (type == null || type==Object.class)
				return read(key);
			if (type instanceof Class) {
				Class t = (Class) type;
				if (t == String.class)
					return readString(key);
				// Only the primitive int and boolean classes match here; Integer.class or
				// Boolean.class end in the unknown-type exception.
				if (t == Integer.TYPE)
					return readInt(key);
				if (t == Boolean.TYPE)
					return readBoolean(key);
				if (List.class.isAssignableFrom(t))
					return readList(key, (List) t.newInstance());
				if (Map.class.isAssignableFrom(t))
					return readMap(key, (Map) t.newInstance());
				throw new IOException("unkown " + type + " for " + key);
			}
			if (type instanceof List)
				return readList(key, (List) type);
			if (type instanceof Map)
				return readMap(key, (Map) type);
			throw new IOException("can't read type " + type);
		} catch (IOException e) {
			throw e;
		} catch (InstantiationException e) {
			throw new IOException("cant instance " + type, e);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public abstract Map readMap(String key, Map map) throws IOException;
	public abstract List readList(String key, List list) throws IOException ;

	public String readString(String key) throws IOException {
		Object obj = read(key);
		if (obj == null)
			return null;
		if (obj instanceof String)
			return (String) obj;
		throw new IOException("wrong string clas " + obj.getClass());
	}

	public int readInt(String key) throws IOException {
		Object obj = read(key);
		// A missing key reads as -1; a String such as "42" is parsed to 42.
		if (obj == null)
			return -1;
		if (obj instanceof Integer)
			return (Integer) obj;
		if (obj instanceof String)
			return Integer.parseInt((String) obj);
		throw new IOException("wrong int clas " + obj.getClass());
	}

	public boolean readBoolean(String key) throws IOException {
		Object obj = read(key);
		// A missing key reads as false; strings go through Boolean.parseBoolean, so only "true" in
		// any letter case gives true.
		if (obj== null)
			return false;
		if (obj instanceof Boolean)
			return (Boolean) obj;
		if (obj instanceof String)
			return Boolean.parseBoolean((String) obj);
		throw new IOException("wrong boolean clas " + obj.getClass());
	}
	
}
