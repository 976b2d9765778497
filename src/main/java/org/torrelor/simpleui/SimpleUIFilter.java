/*
 * Servlet filter that answers a request for the bare context path, and any request the rest of the
 * chain leaves with status 404, with an HTML list of registered servlets. Servlets whose mapping
 * can be turned into a URL are listed as links. Requests and statuses are traced to standard
 * output, and any exception is printed and rethrown.
 */
package org.torrelor.simpleui;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleUIFilter implements Filter {

    public SimpleUIFilter() {
    }


    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            HttpServletRequest  re = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            String              pathInfo = re.getRequestURI();
            String              root = request.getServletContext().getContextPath();

            System.out.println("req:" + pathInfo + " r:" + root);
            // Matches only the exact context path, for example /app but not /app/, and then skips
            // the chain entirely.
            if (pathInfo.equals(root)) {
	            listUIs( request, resp );
                return;
            }
            chain.doFilter(request, response);
            System.out.println("status:" + resp.getStatus());
            // Checked after the chain has run, so the list is added to the response the chain left
            // with status 404.
            if (resp.getStatus() == HttpServletResponse.SC_NOT_FOUND) {
               listUIs( request, resp );
            }
        } catch (Throwable e) {
            System.out.println("e:" + e);
           	e.printStackTrace();
           	throw e;
        }
    }

    public void destroy() {

    }

	public void listUIs(ServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, ? extends ServletRegistration> servletRegistrations = request.getServletContext().getServletRegistrations();
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		Collection<String> mappings;
		String name, url;
		String root = request.getServletContext().getContextPath();
		for (Map.Entry<String, ? extends ServletRegistration> e : servletRegistrations.entrySet()) {
			name = e.getKey();
			ServletRegistration r = e.getValue();
			mappings = r.getMappings();
			url = null;
			if (mappings.size() > 0) {
				url = mappings.iterator().next();
			}
			if (url == null) pw.println("<li>" + name);
			else if (url.endsWith("/*")) pw.println("<li><a href='" + root + url.substring(0, url.length() - 2) + "'>" + name + "</a>");
			else if (url.indexOf("*") == -1) pw.println("<li><a href='" + root + url + "'>" + name + "</a>");
			else pw.println("<li>" + name + " (" + url + ")");
		}
		pw.close();
	}

}
