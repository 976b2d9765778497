/*
 * Reads and writes JSON text. The write side emits directly to a Writer, either one supplied or an
 * internal buffer whose text toString returns. count and countStack track the entries at the
 * current object level so writeKey knows when a comma is due. The read side is one forward pass
 * over a Reader with a single character of pushback: readkey skips entries until the wanted key,
 * then readObject dispatches on the first character. Keys must therefore be requested in the order
 * they appear, since skipped text cannot be read again.
 */
package org.torrelor.simpleui.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOWriterJson extends IOWriterImpl implements IOWriter{
	public final static Logger LOG = LoggerFactory.getLogger(IOWriterJson.class);
	/**
	 * Encoding for both the internal output buffer and the bytes of a String input; being a
	 * mutable static, a change affects later instances.
	 */
	public static String JSON_ENC="UTF-8";
	
	
	protected ByteArrayOutputStream outBuffer;
	protected Writer out;
	
	protected Reader in;
	/**
	 * Set once the Reader returns -1; the readers stop or throw when they see it.
	 */
	protected boolean end=false;
	/**
	 * One-character pushback that nextChar serves first; the NUL character marks it as empty.
	 */
	protected char nextChar=0;
	
	protected Stack<Integer> countStack;
	/**
	 * Entries written so far at the current level; writeKey prefixes a comma whenever this is
	 * above zero, e.g. the third key after two entries is written as ,"k":.
	 */
	protected int count=0;

	/** Json output to string */
	public IOWriterJson() throws IOException {
		outBuffer=new ByteArrayOutputStream();
		out=new PrintWriter(new OutputStreamWriter(outBuffer,JSON_ENC));
		writeMode=true;
	}
	
	public IOWriterJson(Writer out) throws IOException{
		this.out=out;
		writeMode=true;
	}

	public IOWriterJson(String text) throws IOException {
		ByteArrayInputStream bin=new ByteArrayInputStream(text.getBytes(JSON_ENC));
		in=new InputStreamReader(bin,JSON_ENC);
	}
	
	/** input */
	public IOWriterJson(Reader in) {
		this.in=in;
	}
	
	/**
	 * Closing the writer also flushes it; close errors are logged, not thrown.
	 */
	public void close(){
		try {
			if(out!=null){
				out.close();
			}
			if(outBuffer!=null)
				outBuffer.close();
			if(in!=null)
				in.close();
		} catch (IOException e) {
           LOG.error("close error "+e);        			
		}
	}
	
	/**
	 * Flushes the writer chain into the buffer first, otherwise buffered characters would be
	 * missing from the returned text; instances built on a supplied Writer return a fixed label.
	 */
	public String toString(){
		try {
			if(out!=null)
				out.flush();
			if(outBuffer!=null)
				outBuffer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(outBuffer!=null)
			return outBuffer.toString();
		return "IOWriterJson";
	}
	
	// read ---------------------------
    public Map readMap(String subKey, Map map) throws IOException {
    	// Searches the current object for subKey, then expects '{' as the very next character;
    	// returns null if the object ends without the key.
    	if(readkey(subKey,false))
    		return readMap(true,map);
        return null;
    }

    public List readList(String subKey, List list) throws IOException {
    	if(readkey(subKey,false))
    	 return readList(true,list);
        return null;
    }
    
    public Object[] readArray(String subKey, Object[] array) throws IOException {
    	if(readkey(subKey,false))
    	 return readArray(true,array);
        return null;
    }

	@Override
	public Object read(String key) throws IOException {
		return read(key,false);
	}
	public Object read(String key,boolean findStart) throws IOException {
		if(readkey(key,findStart))
			return readObject();
		return null;
	}
	
	/**
	 * The caller must already be past the key and colon; leading spaces are skipped before the
	 * first character decides the type.
	 */
	public Object readObject() throws IOException{
		char next=nextCharNotEmpty();
		
		if(next=='n'){ // null
			// The first letter was already consumed, so three more finish null and true and four
			// finish false; the letters themselves are not checked.
			readSkip(3);
			return null;
		}
		if(next=='t'){ // true
			readSkip(3);
			return true;
		}
		if(next=='f'){ // false
			readSkip(4);
			return false;
		}
		if(next=='+'||next=='-'||(next>='0'&&next<='9')){
			return readNumber(next,false);
		}
		if(next=='"'){
			return readString(false);
		}else if(next=='[')
			return readList(false,null);
		else if(next=='{')
			return readMap(false,null);
		else if(next==' ') // ignore empty
			return null;
		throw new IOException("json next wrong '"+next+"'");
	}

    public Map<String,Object> readMap() throws IOException {
    	return readMap(true,null);
    }
    // json- read
    public Map<String,Object> readMap(boolean findStart,Map<String,Object> map) throws IOException {
    	// With findStart the opening brace must be the next character; without it the caller has
    	// already consumed the brace. Keys must be quoted, and repeated commas are skipped.
    	if(findStart){
    		char start=nextChar();
    		if(start!='{')
    			throw new IOException("wrong map start '"+start+"'");
    	}
    	if(map==null)
    	 map=new HashMap<String,Object>();
    	char next=',';
    	while(true){
    		next=nextCharNotEmpty();
    		while(next==',')
    			next=nextCharNotEmpty();
    		if(next=='}')
    			break;
    		if(next=='"'){ // new map entry
    			// The opening quote was consumed above, so the key is read without a start check;
    			// a duplicate key overwrites the earlier value.
    			String key=readString(false);//map entry key
    			if(nextCharNotEmpty()!=':')
    				throw new IOException("wrong map");
    			Object value=readObject();
    			map.put(key,value);
    		}
    		else throw new IOException("unkown char '"+next+"'");
    	}
    	return map;
    }
    
   
    
    /**
     * Returns the given list with the elements appended, or a new ArrayList when list is null.
     */
    public List readList(boolean findStart,List list) throws IOException {
    	if(findStart){
    		char start=nextChar();
    		if(start!='[')
    			throw new IOException("wrong list start '"+start+"'");
    	}
    	if(list==null)
    	  list=new ArrayList();
    	char next=0;
    	while(true){
    		next=nextCharNotEmpty();
    		while(next==',')
    			next=nextCharNotEmpty();
    		if(next==']')
    			break;
    		// push back first char of the value
    		nextChar=next;
    		Object value=readObject();
    		list.add(value);
    	}
    	return list;
    }
    
    /**
     * With an array given, values fill it from index zero and longer input overruns it with
     * ArrayIndexOutOfBoundsException; without one the collected list is returned as Object[].
     */
    public Object[] readArray(boolean findStart,Object[] array) throws IOException {
    	if(findStart){
    		char start=nextChar();
    		if(start!='[')
    			throw new IOException("wrong list start '"+start+"'");
    	}
    	List list=null;
    	if(array==null)
    	  list=new ArrayList();
    	char next=0;
    	int count=0;
    	while(true){
    		next=nextCharNotEmpty();
    		while(next==',')
    			next=nextCharNotEmpty();
    		if(next==']')
    			break;
    		// push back first char of the value
    		nextChar=next;
    		Object value=readObject();
    		if(array!=null){
    		 array[count++]=value;
    		}else
        		list.add(value);
    	}
    	if(array!=null)
    	 return array;
    	return list.toArray();
    }

	public String readString(boolean findStart) throws IOException {
		if(findStart){
			char start=nextCharNotEmpty();
			if(start!='"')
				throw new IOException("wrong string start '"+start+"'");
		}
		StringBuilder sb=new StringBuilder();
		while(!end){
			char next=nextChar();
			if(end)
				break;
			if(next=='"')
				return sb.toString();
			if(next=='\\'){
				char e=nextChar();
				if(end)
					break;
				switch(e){
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					StringBuilder hex=new StringBuilder();
					for(int i=0;i<4&&!end;i++)
						hex.append(nextChar());
					try {
						sb.append((char)Integer.parseInt(hex.toString(),16));
					} catch (NumberFormatException ex) {
						throw new IOException("wrong unicode escape '"+hex+"'");
					}
					break;
				default: sb.append(e);
				}
			}else
				sb.append(next);
		}
		throw new IOException("end \" not found");
	}

	private static String escape(Object value){
		String s=String.valueOf(value);
		StringBuilder sb=new StringBuilder(s.length()+2);
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if(c<0x20||c=='<'||c=='>'||c=='&'||c=='\u2028'||c=='\u2029')
					sb.append(String.format("\\u%04x",(int)c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
   /**
    * Collects sign, digit, dot and exponent characters; any dot or e makes a Double, otherwise
    * Integer.parseInt is used, so "1.5e2" gives 150.0 and "42" gives 42.
    */
   public Object readNumber(char next,boolean findStart) throws IOException{
	   if(findStart){
		   next=nextChar();
		   if(!(next=='+'||next=='-'||(next>='0'&&next<='9')))
			   throw new IOException("wrong number start '"+next+"'");
	   }
	   StringBuilder sb=new StringBuilder();
	   boolean fl=false; 
	   while(next=='+'||next=='-'||next=='.'||(next>='0'&&next<='9')||next=='e'||next=='E'){
		   sb.append(next);
		   if(next=='.'||next=='e'||next=='E')
		     fl=true;
		   next=nextChar();
	   };
	   // The character after the number was already read, so it is pushed back for the caller,
	   // e.g. the comma or closing brace.
	   nextChar=next;
	   if(fl)
	    return Double.parseDouble(sb.toString());
	   else
 	    return Integer.parseInt(sb.toString());
   }

	/**
	 * Reads entries of the current object until a key equals key, leaving the input just after its
	 * colon so the next read gets the value; returns false when the closing brace or end of input
	 * comes first.
	 */
	public boolean readkey(String key,boolean findStart) throws IOException {
		if(findStart){
			char start=nextChar();
			if(start!='{')
				throw new IOException("wrong map start '"+start+"'");
		}
		char next=',';
		while(!end){
			next=nextCharNotEmpty();
			while(next==',')
				next=nextCharNotEmpty();
			if(next=='}')
				break;
			if(next=='"'){
				String k=readString(false);//map entry key
    			if(nextCharNotEmpty()!=':')
    				throw new IOException("wrong map");
				if(k!=null && k.equals(key)){ // found map entry
					return true;
				}
				// Values of other keys are parsed and discarded, which consumes them for good.
				readObject(); // skip the value of another key
			} else throw new IOException("unkown char '"+next+"'");
		}
		return false;
	}
	
	protected void readSkip(int l) throws IOException{
		for(int i=0;i<l&&!end;i++)
			nextChar();
	}
	
	protected String  readUntil(char c, boolean add) throws IOException{
	   StringBuilder sb=new StringBuilder();
	   while(!end){
		   char next=nextChar();
		   if(next==c){
			   if(add)
				   sb.append(c);
			   return sb.toString();
		   }
		   sb.append(next);
	   }
	   throw new IOException("end "+c+" not found");
	}
	
	/**
	 * Only space characters are skipped; returns '\0' once input ends.
	 */
	protected char nextCharNotEmpty() throws IOException{
		char next=' ';
		while(!end&&next==' '){
			next=nextChar();
		}
		if(end)
			return '\0';
		return next;
	}
	
	protected char nextChar() throws IOException{
		if(nextChar!='\0'){
			 char c=nextChar;
			 nextChar='\0';
		     return c;
		}
		int i=in.read();
		if(i==-1)
			end=true;
		char c=(char)i;
		return c;
	}
	
	// write -----------------------------
	@Override
	public IOWriter startSub(String subKey) throws IOException{
		// In write mode this opens a nested object under subKey, saving and resetting count; in
		// read mode it moves the input to subKey's value and returns null when the key is absent.
		if(writeMode){
			 if(subKey!=null)
			  writeKey(subKey);
			out.write("{");
			if(countStack==null)
				countStack=new Stack();
			countStack.push(count);
			count=0;
			return this;
		}else{
    		if(readkey(subKey,false))
    		  return this;
		}
		return null;
	}

	@Override
	public IOWriter endSub(String key) throws IOException{
		// Restores the outer level's count, so it must pair with a write-mode startSub or the pop
		// fails.
		if(writeMode){
		 out.write("}");
		 count=countStack.pop();
		}
		return this;
	}
	
	/**
	 * Writes alternating key/value arguments; a trailing key without a value is ignored.
	 */
	IOWriter write(Object... key_val) throws IOException{
		for(int i=0;i<key_val.length-1;i+=2){
		  String key=(String) key_val[i];
		  Object val=key_val[i+1];
		  write(key,val);
		}
		return this;
	}
    
	/**
	 * Replaces the base dispatch, adding Object[] support and routing other objects to
	 * writeObject; null values write nothing.
	 */
	@Override
    public IOWriter write(String key,Object value) throws IOException{
    	if(value!=null){
		    if(value instanceof java.util.List)
		      writeList(key, (List) value);
		    else if(value instanceof Object[])
			      writeArray(key, (Object[]) value);
		    else if(value instanceof Map)
		      writeMap(key,  (Map<String, Object>) value);
		    else if(isBaseType(value)){
		      writeKey(key);
		      writeValue(value);
		    }else writeObject(key, value);
    	}
		return this;
    }
	
	protected void writeKey(Object key) throws IOException{
		if(key==null)
			return;
		if(count>0)
  	 	  out.write(",");
		out.write("\""+escape(key)+"\":");
	}
	
	protected boolean isBaseType(Object value) throws IOException {
		if(value==null)
			return true;
		if(value instanceof String)
			return true;
		if(value.getClass().isPrimitive())
			return true;
		if(value instanceof Number)
			return true;
		if(value instanceof Boolean)
			return true;
		return false;
	}
	
	protected void writeValue(Object value) throws IOException{
		if(value==null)
			out.write("null");
		else if(value instanceof String)
			out.write("\""+escape(value)+"\"");
		else if(value.getClass().isPrimitive())
			out.write("\""+escape(value)+"\"");
		else if(value instanceof Number)
			out.write(String.valueOf(value));
		else if(value instanceof Boolean)
			out.write(String.valueOf(value));
		else if(value instanceof List)
			writeList(null, (List) value);
		else if(value instanceof Object[])
			writeArray(null, (Object[]) value);
		else if(value instanceof Map)
			writeMap(null, (Map<String, Object>) value);
		else writeObject(null, value);
		// Counts the value as an entry at this level, so a following key gets its comma.
		count++;
	}

    public IOWriter writeString(String key, String value) throws IOException{
		writeKey(key);
        out.write("\""+escape(value)+"\"");
        count++;
        return this;
    }
    public IOWriter writeNumber(String key, Number value) throws IOException{
		writeKey(key);
        out.write(String.valueOf(value));
        count++;
        return this;
    }

    public IOWriter writeBoolean(String key, boolean value) throws IOException{
		writeKey(key);
        out.write(String.valueOf(value));
        count++;
        return this;
    }
    @Override
    public IOWriter writeList(String key, List list) throws IOException{
		writeKey(key);
		// List elements are separated by index rather than by count, so count is parked in a
		// local, restored afterwards and then incremented once for the whole list.
		int c=count;
		count=0;
		out.write("[");
		for(int i=0;i<list.size();i++){
        	if(i>0)
        		out.write(",");
			writeValue(list.get(i));
		}
		out.write("]");
		count=c;
        count++;
        return this;
    }
    
    @Override
    public IOWriter writeArray(String key, Object[] array) throws IOException{
		writeKey(key);
		int c=count;
		count=0;
		out.write("[");
		for(int i=0;array!=null&&i<array.length;i++){
        	if(i>0)
        		out.write(",");
			writeValue(array[i]);
		}
		out.write("]");
		count=c;
        count++;
        return this;
    }

	@Override
    public IOWriter writeMap(String key, Map<String, Object> map) throws IOException{
		startSub(key);
		for(String k:map.keySet()){
			write(k, map.get(k));
		}
		endSub(key);
		// After endSub restores the outer count, the whole object counts as one entry.
		count++;
		return this;
	}
	
	/**
	 * Hook for subclasses that serialize other object types; here it always throws.
	 */
	protected IOWriter writeObject(String key, Object bean) throws IOException{
		throw new IOException("not implemented");
	}
	
	// help ---------
	public static String objectString(Object object) throws IOException{
	    // Serializes one value without a surrounding object, e.g. a List of 1 and "a" gives
	    // [1,"a"].
	    IOWriterJson io=new IOWriterJson();
	    io.writeValue(object);
	    String json=io.toString();
	    io.close();
	    return json;
	}
	
	/**
	 * Example: toString("a",1,"b","x") gives {"a":1,"b":"x"}; startSub(null) writes the brace
	 * without a key.
	 */
	public static String toString(Object... key_val) throws IOException{
	    IOWriterJson io=new IOWriterJson();
	    io.startSub(null);
	    io.write(key_val);
	    io.endSub(null);
	    String json=io.toString();
	    io.close();
	    return json;
	}
	


}
