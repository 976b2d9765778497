/*
 * Contract of a per-request HTML renderer: a prototype receives onStartup once, and instance binds
 * a new renderer to a writer and request. That renderer serves resources, writes output and
 * templates and builds links, and is closed when done.
 */
package org.torrelor.simpleui;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.ServletContext;

public interface SimpleUIInterface {

	SimpleUIInterface instance(Writer wr, SimpleUIServlet.SimpleUIRequest request) throws IOException;
	void onStartup( ServletContext ctx ) throws IOException;
	
	boolean haveResource( SimpleUIServlet.SimpleUIRequest uireq, String path );
	InputStream getResource( SimpleUIServlet.SimpleUIRequest uireq, String path ) throws IOException ;
	void write( Object html ) throws IOException ;

	/** write a template resource file, resolving its keys **/
	void writeFile(String templateResourceFile, Object component) throws IOException;

	SimpleUIInterface page() throws IOException;
	SimpleUIInterface head() throws IOException;
	SimpleUIInterface bottom() throws IOException;
    
	void close() throws IOException;

	String toHref(Object page, String... keyValues) throws IOException;
	String toAction( String cmd, String... keyValues) throws IOException ;
	String toIcon(String name);


}
