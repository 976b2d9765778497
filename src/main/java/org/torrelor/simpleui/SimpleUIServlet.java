/*
 * Routes every HTTP request of a small web UI to annotated handler methods that it finds by
 * reflection. At startup, init builds one application map and asks the UI factory for its
 * instance. It then scans that instance first and the action object second for @UIPage, @UIAction,
 * @UIInput and @UIWriter methods, storing each under a prefixed key in a registry kept inside the
 * map. Each request is wrapped in a SimpleUIRequest bound to two per-session maps, one for
 * attributes such as the selected page and field errors, one for submitted values. doRequest tries
 * static resources, the monitor page, input handlers, an action and finally the selected page, and
 * close renders pending errors; @UISecure stage, permission and user lists gate registration and
 * invocation.
 */
package org.torrelor.simpleui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.torrelor.simpleui.components.UIComponent;
import org.torrelor.simpleui.components.UIComponentInterface;
import org.torrelor.simpleui.components.UITypes;
import org.torrelor.simpleui.utils.UtilUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as servlet, session listener and context listener at once, so init can be reached from
 * either container callback and must cope with being called twice.
 */
public class SimpleUIServlet extends HttpServlet implements HttpSessionListener, ServletContextListener {
	private static final long serialVersionUID = -3523003721042849752L;
	private static final Logger LOG = LoggerFactory.getLogger(SimpleUIServlet.class);

	public static final String PATH_MONITOR = "/monitor";
	
	/**
	 * getSessionMap looks up the per-session maps under these names. The attribute map holds the
	 * selected page, field errors and Action objects. The value map holds submitted parameters
	 * with lower-cased keys.
	 */
	public final static String SESSION_ATTR_MAP = "AttributeMap"; // session
                                                                    // attributs
	public final static String SESSION_VALUE_MAP = "ValueMap";
    
    /**
     * The SimpleUIRequest constructor reads these from the HTTP session and casts the resources
     * value to String[], so whoever stores it there must store that type.
     */
    public final static String ATTR_USER_RESOURCES = "userResoruces"; // session attributs
    public final static String ATTR_USER_ID = "userId";

	public final static String ATTR_APP_TITLE = "title";
	public final static String ATTR_APP_PAGES = "pages";

	public final static String ATTR_APP_NAME = "appName";
	public final static String ATTR_APP_SERVERINFO = "serverinfo";
	public final static String ATTR_APP_SERVER = "server";
	
	public final static String ATTR_APP_VERSION = "version";
	public final static String ATTR_APP_DATE = "date";
	
	public final static String ATTR_APP_OS = "os";
	public final static String ATTR_APP_UI = "ui";
	
	/**
	 * Field errors are stored in the attribute map as this prefix plus the field key, and
	 * haveError reports true while any such key exists.
	 */
	public final static String ATTR_ERROR_PREFIX = "ERROR_"; 

	public final static String ATTR_SERVLET_PATH = "web";
	public final static String ATTR_CONTEXT_PATH = "contextPath";
	public final static String ATTR_REQUEST_PATH = "requestPath";
	public final static String ATTR_PAGE_SELECTED = "pageSelected";

	public final static String ATTR_ACTION_PREFIX = "ACTION_";
	public final static String ATTR_INPUT_PREFIX = "INPUT_";
	public final static String ATTR_PAGE_PREFIX = "PAGE_";
	public final static String ATTR_COMPONENT_PREFIX = "COMPONENT_";

	public final static String PATH_UI_RESOURCE = "ui/"; // path to html templates
	/**
	 * Request paths starting with "/cl/" are served from the class loader and those starting with
	 * "/res/" from the web application. Under PATH_APP the rest of the path becomes an action
	 * command.
	 */
	public final static String PATH_CLASS_RESOURCE = "cl/";
	public final static String PATH_WEB_RESOURCE = "res/";
	public final static String PATH_APP = "/app/";

	public final static String ATTR_ACTIONS = "appActions";

	public final static String PAGE_ERROR = "error";
	/**
	 * Shared by every request and session; holds stage, name, title, the page tree and the method
	 * registry, and stays null until init runs.
	 */
	protected transient Map appAttributes;


	/**
	 * Name of the request parameter carrying an action command; doInputs skips it so it never
	 * lands in the value map.
	 */
	public final static String CMD = "action";

	/**
	 * Object on which registered page, action and input methods are invoked; init sets it from
	 * toActionObject(this), which returns the servlet itself.
	 */
	public Object actionClass;
	protected SimpleUIInterface instanceUi;
	
    public String getUIVersion() {
        return "SimpleUI-1.0.1";
    }
	
	/**
	 * When false, "/monitor" paths fall through to normal page handling instead of dumping the
	 * maps.
	 */
	protected boolean enableMonitor = true;

    public final static String SECURE_LOGINUSER = "aUserLogin"; 
    
	/** run at servlet start in app server **/
	public void init(ServletConfig config) throws ServletException {
		// Only the context is needed, so servlet start and the context listener share one init.
		init(config.getServletContext());
	}

	/** init app for servlet and context listener **/
	public void init(ServletContext ctx) {
		// The first of the two callbacks does the work; the second finds the map already set and
		// returns.
		if (appAttributes != null)
			return;
		try {
			appAttributes = getAppAttributes();
			String contextRoot = ctx.getContextPath();
			// E.g. context path "/shop" gives app name "shop", while the root context "" stays "".
			// The same value serves as the default title.
			String appName = contextRoot.startsWith("/") ? contextRoot.substring(1) : contextRoot;
			appAttributes.put(ATTR_APP_NAME, appName);
			appAttributes.put(ATTR_APP_TITLE, appName);
			appAttributes.put(ATTR_APP_SERVERINFO, ctx.getServerInfo());

			// The UI instance must exist before any scan, because addPage turns icon names into
			// components through instanceUi.toIcon.
			instanceUi = instanceUI();
			instanceUi.onStartup(ctx);

			scanAnnotations(instanceUi);

			// The action object is scanned after the UI instance, so where both register the same
			// key the later registration replaces the earlier one.
			actionClass = toActionObject(this);
			scanAnnotations(actionClass);

			doInit();

			LOG.debug("application init url:" + contextRoot + " stage:" + appAttributes.get(ATTR_APP_SERVER) + " version:"
					+ getUIVersion() + " (" + appAttributes + ")");
		} catch (Throwable e) {
			LOG.error("" + e, e);
			throw new IllegalStateException("init failed", e);
		}
	}
	
	/**
	 * Factory hook for the UI implementation; subclasses override it to supply their own.
	 */
	public SimpleUIInterface instanceUI() {
		return new SimpleUI();
	}

	/**
	 * Hook run after both scans, when registry and page tree already exist, so subclasses can add
	 * pages or attributes here.
	 */
	public void doInit() {
	}

	/**
	 * Dumps the application map as preformatted text, breaking the line after each comma so each
	 * entry gets its own line.
	 */
	public void doDebug(HttpServletResponse resp) throws IOException{
		resp.setContentType("text/html");

		PrintWriter wr = resp.getWriter();
		wr.println("<pre>app:" + String.valueOf(appAttributes).replace(",", ",\n"));
		wr.flush();
		wr.close();
	}

	/**
	 * Handles every HTTP method alike, in a fixed order. doSecure may end the request, and the
	 * wrapper binds the session maps and the writer. doRequest dispatches, and close renders
	 * pending errors and closes the output.
	 */
	@Override
	public void service( HttpServletRequest req, HttpServletResponse resp) throws IOException {
			LOG.trace("request " + req.getPathInfo());
			if(!doSecure( req,resp))
				return;
			SimpleUIRequest uiReq = doInstanceUI(req, resp);
			doRequest(req, resp, uiReq);	
			uiReq.close();

	}

	/**
	 * Hook for access control; returning false stops the request, so an override must write its
	 * own response first.
	 */
	public boolean doSecure(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	    return true;
	}
	

	/**
	 * Hook to supply a subclass of SimpleUIRequest.
	 */
	public SimpleUIRequest doInstanceUI(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		return new SimpleUIRequest(req, resp , this,instanceUi);
	}

	/**
	 * With a request, the path is resolved against the web application root. Without one, the
	 * thread's context class loader is tried first and the system class loader second, giving null
	 * when neither finds it.
	 */
	public static InputStream getThreadResourceStream(SimpleUIRequest req, String path) {
		if(req!=null)
			return req.getRequest().getServletContext().getResourceAsStream(path);
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		if (in == null)
			in = ClassLoader.getSystemResourceAsStream(path);
		return in;
	}
	
	/**
	 * Same lookup order as the stream variant, but with a request the context class loader's
	 * result is returned without the system fallback.
	 */
	public static URL getThreadResource(SimpleUIRequest req, String path) {
		if(req!=null)
			return Thread.currentThread().getContextClassLoader().getResource(path);
		URL url = Thread.currentThread().getContextClassLoader().getResource(path);
		if( url==null)
			url = ClassLoader.getSystemResource(path);
		return url;
	}
	/**
	 * Returns null instead of throwing when the resource does not exist.
	 */
	public static InputStream getClassResourceStream(Object obj, String path) throws IOException {
		URL url = getClassResource(obj, path);
		if (url == null)
			return null;
		return url.openStream();
	}
	
	/**
	 * Accepts a Class or any instance. The leading slash is removed so Class.getResource resolves
	 * relative to the class's package, e.g. "/ui/x.html" on a class in org.torrelor.simpleui
	 * becomes org/torrelor/simpleui/ui/x.html.
	 */
	public static URL getClassResource(Object obj, String path) {
	    Class cl;
		if (obj instanceof Class) {
			cl = (Class) obj;
		} else {
			cl = obj.getClass();
		}
		if (path.startsWith("/"))
			path = path.substring(1);
		return cl.getResource(path);
	}

	
	/**
	 * Each branch that returns early has already written or closed the response. Every exception
	 * ends in doError, so the user sees an error page rather than a container error.
	 */
	public SimpleUIServlet doRequest(HttpServletRequest req, HttpServletResponse resp, SimpleUIRequest uiReq){
		try{
			// get returns "" when the path info was null, so the startsWith checks below never see
			// null.
			String path = uiReq.get(ATTR_REQUEST_PATH);
			if (doResources(req, resp, uiReq, path)){
				return this;
			}

			if(enableMonitor && path.startsWith(PATH_MONITOR)) {
				doMonitor(req,resp,uiReq,path);
				return this;
			}

			// Inputs run before any action so that validation errors they set are visible to
			// actions marked skipOnError.
			doInputs( req,  uiReq);
			
			// True only if an input handler already called close.
			if(uiReq.isClosed())
				return this;

            // E.g. "/app/save/12" runs action "save" with path "save/12"; no page is rendered
            // afterwards.
            if(path.startsWith(PATH_APP)){
                doAction(req,  uiReq,path.substring(PATH_APP.length()));
    			   return this;           
            }
			
			// With an action parameter, the action runs and the page already selected in the
			// session is rendered again. Without one, the request path selects the page and stores
			// it in the session.
			String cmd = req.getParameter(CMD);
			if (cmd != null) {
				doAction(req, uiReq, cmd);
				if(uiReq.isClosed())
					return this;
			} else {
				setPage(uiReq, path);
			}

			doPage(uiReq, path);
		} catch (InvocationTargetException e) {
			doError(uiReq,e.getTargetException());
		} catch (Exception e) {
			doError(uiReq,e);
		} catch (Throwable e) {
			doError(uiReq,e);
		}
		return this;
	}

	/**
	 * Returns true once a response has been written, including 404 responses for missing files, so
	 * doRequest stops there.
	 */
	public boolean doResources( HttpServletRequest req,  HttpServletResponse resp, SimpleUIRequest uireq,String path)
	throws IOException {

		LOG.trace("doResource " + path);
		if (instanceUi.haveResource( uireq,path)) {
			writeOutput(resp, instanceUi.getResource(uireq,path), path);
			return true;
		}
		// E.g. "/cl/img/a.png" loads "cl/img/a.png" from the class loader; the "cl/" part stays in
		// the resource name.
		if (path.startsWith("/" + PATH_CLASS_RESOURCE)) {
			writeOutput(resp, Thread.currentThread().getContextClassLoader().getResourceAsStream(path.substring(1)), path);
			return true;
		}
		// The real-path check only runs when the container maps both paths to the file system;
		// otherwise the resource is read through the context as is.
		if (path.startsWith("/" + PATH_WEB_RESOURCE)) {
			ServletContext ctx = req.getSession().getServletContext();
			String realPath = ctx.getRealPath(path);
			String basePath = ctx.getRealPath(PATH_WEB_RESOURCE);
			if (realPath != null && basePath != null && !isInsideFolder(basePath, realPath)) {
				doErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, "unkown resource '" + path + "'");
				return true;
			}
			writeOutput(resp, ctx.getResourceAsStream(path), path);
			return true;
		}
		return false;
	}

	/**
	 * Both paths are normalised so ".." segments collapse before comparing, e.g. base /w/res and
	 * file /w/res/../WEB-INF/x become /w/res and /w/WEB-INF/x, which is outside.
	 */
	private static boolean isInsideFolder(String basePath, String filePath) {
		Path base = Paths.get(basePath).toAbsolutePath().normalize();
		Path file = Paths.get(filePath).toAbsolutePath().normalize();
		return file.startsWith(base);
	}

	/**
	 * Looks up the file name extension in the JDK's file name map; unknown extensions give null,
	 * and then no content type is set.
	 */
	public String toMimeType(String path) throws IOException {
		return URLConnection.getFileNameMap().getContentTypeFor(path);
	}

	/**
	 * Logs first, then tries the error page; a failure while rendering it is only logged, so the
	 * original error is not replaced by a second exception.
	 */
	public void doError(SimpleUIRequest req, Throwable e) {
		LOG.error(e.getMessage(), e);
		try {
			doErrorPage(req, "Error: " + e.getMessage());
		} catch (Exception ex) {
			LOG.error("ErrorHandling error " + e.getMessage(), e);
		}
	}

	/**
	 * Plain text body with the given status; the writer is closed, so nothing more can be written
	 * to this response.
	 */
	public void doErrorResponse(HttpServletResponse resp, int code, String error) throws IOException {
		LOG.error("ErrorResponse " + code + ": " + error);
		resp.setStatus(code);

		PrintWriter wr = resp.getWriter();
		wr.write("Error " + code + ": " + error);
		wr.close();
		wr = null;
		resp = null;
	}

	/**
	 * Errors are cleared first because they live in the session map and would otherwise carry over
	 * from the previous request.
	 */
	public void doInputs(HttpServletRequest req, SimpleUIRequest ui) throws Exception {
		ui.clearError();
		Enumeration<String> enu = req.getParameterNames();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement();
			if (!CMD.equals(key))
				doInput(ui, key, req.getParameter(key));
		}
	}

	/**
	 * Every parameter is stored in the value map even without a handler. The registry is searched
	 * with the key exactly as sent, while the annotation key is compared ignoring case, and an
	 * empty annotation key accepts any key that got this far. A handler returns an error text, or
	 * null or empty for success; void handlers yield null.
	 */
	public void doInput(SimpleUIRequest req, String key, String value) throws Exception {
		LOG.debug("doInput {}={}",key,value);
		req.putValue(key, value);
		Method method = getRefelctMethod(ATTR_INPUT_PREFIX + key);
		if (method == null)
			return;
		UIInput oninput = method.getAnnotation(UIInput.class);
		if (oninput == null || (!oninput.key().equalsIgnoreCase(key)&&oninput.key().length()!=0))
			return;
		// Handlers the user may not call are skipped. isSecure itself throws on a missing
		// permission or user, which ends in doError.
		if (!req.isSecure(method))
			return;

		// Without explicit params, only SimpleUIRequest and SimpleUIInterface parameters are
		// filled; every other parameter receives null.
		Object[] p = toParams(method, null, req, null);
		String inputError = (String) method.invoke(actionClass, p);
		if (inputError != null && inputError.length() > 0) {
			// The error is shown as a message and also stored under ERROR_ plus the key, so
			// haveError is true for the rest of this request.
			req.addMesassge(inputError);
			req.setError(key, inputError);
		}
		return;
	}

	/**
	 * Writes the application map, the session attribute map and the session value map as escaped
	 * HTML lists.
	 */
	public void doMonitor(HttpServletRequest req, HttpServletResponse resp, SimpleUIRequest uireq,String path) throws IOException {
		resp.setContentType("text/html");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter wr = resp.getWriter();
		wr.print("<H1>Monitor</H1>");
		write(wr,"app-Attributes",appAttributes);
		write(wr,"attr-Attributes",uireq.attributMap);
		write(wr,"value-Attributes",uireq.valueMap);
		
		wr.close();
	}
	
	/**
	 * Keys and values pass through toHtml, so any map content is shown as text.
	 */
	public void write(PrintWriter wr,String name,Map map){
		wr.println(name);
		wr.println("<ul>");
		Iterator<Map.Entry> it =  map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry el = it.next();
			wr.println("<li>"+toHtml(el.getKey())+": "+toHtml(el.getValue()));
		}
		wr.println("</ul>");	
	}

	/** text as HTML: markup characters as entities */
	protected static String toHtml(Object text){
		// The ampersand is replaced first so the entities produced by the later replacements are
		// not escaped again, e.g. a<b becomes a&lt;b.
		return String.valueOf(text).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	public void doAction(HttpServletRequest req, SimpleUIRequest uiReq, String path) throws Exception {
		if (path==null || path.length()== 0)
			return;

		String cmd = path;
		int i = path.indexOf("/");
		if (i != -1)
			cmd = path.substring(0, i);

		boolean found = false;
		boolean cont = true;

		Action action = uiReq.getAction(cmd);
		if (action != null) {
			LOG.debug("doAction " + cmd+" "+action);
			found = true;
			// Running the Action creates the UI, which takes the response writer.
			action.cmd(uiReq.ui());
		}

		Method method = getRefelctMethod(ATTR_ACTION_PREFIX + cmd);
		if (method == null)
			return;
		UIAction onaction = method.getAnnotation(UIAction.class);
		// Matches when the annotation cmd or the method name equals the command ignoring case, and
		// the user passes isSecure.
		if (onaction != null && (onaction.cmd().equalsIgnoreCase(cmd)||method.getName().equalsIgnoreCase(cmd))
				&& uiReq.isSecure(method)) {
			if (onaction.skipOnError() && uiReq.haveError()){
				LOG.debug("doAction skiped onErrors '" + cmd + "'" + " =>  " + method.getName());
			}
			else{
				// The full path is passed so numeric params can pick its segments.
				Object[] callParams = toParams(method, onaction.param(), uiReq, path);
				LOG.debug("doAction method '{}' => {}",cmd , method.getName() + " " + Arrays.toString(callParams));
				method.invoke(actionClass, callParams);
			}
			found = true;
		}
		if (!found) {
			uiReq.addMesassge("action not found '" + cmd + "' in " + String.valueOf(actionClass));
		}
	}

	/**
	 * Builds the argument array by parameter position. A parameter that can hold the request gets
	 * it, a SimpleUIInterface parameter gets the UI, and a param starting with a digit picks that
	 * path segment. Other String params are resolved as expressions, and other values are used
	 * when UtilUI.isAssignable accepts them. Example: params {"1","name"} with path "save/12" give
	 * "12" and the value of name.
	 */
	public Object[] toParams(Method method, Object[] params, SimpleUIRequest req, String path) throws IOException {
		Class[] types = method.getParameterTypes();
		Object[] p = new Object[types.length];
		String[] ps = null;

		for (int i = 0; i < types.length; i++) {
			Object param = null;
			if (params != null && i < params.length)
				param = params[i];

			if (i >= p.length)
				throw new IOException("params wrong " + method + " not " + Arrays.toString(types));

			// Checked first, so a parameter typed Object also receives the request.
			if ( types[i].isAssignableFrom(SimpleUIRequest.class)) {
				p[i] = req;
			} else if ( SimpleUIInterface.class.isAssignableFrom( types[i])) {
				p[i] = req.ui();
			} else if (param instanceof String && Character.isDigit(((String) param).charAt(0))) {
				// numeric param: index of a path segment
				int index = Integer.valueOf((String) param);
				if (ps == null)
					ps = path.split("/");
				// An index past the last segment leaves null, e.g. "3" on "save/12".
				if (index < ps.length)
					p[i] = ps[index];
			} else if (param instanceof String) {
				// Resolved with no component, so a name without a bean part reads from the value
				// map.
				p[i] = req.resolve((String) param, null);
			} else
				if ( UtilUI.isAssignable(param, types[i])) {
				p[i] = param;
			}

		}
		return p;
	}

	/**
	 * The page name comes from the session and is looked up as "PAGE_" plus that name. The
	 * annotation label or method name must then match ignoring case, and isSecure must pass.
	 */
	public void doPage(SimpleUIRequest  req, String path) throws Exception {
		String page =getPage(req);
		Method method = getRefelctMethod(ATTR_PAGE_PREFIX + page);
		if (method != null) {
			UIPage onmenu = method.getAnnotation(UIPage.class);
			if (onmenu != null && (onmenu.label().equalsIgnoreCase(page)||method.getName().equalsIgnoreCase(page))
					&& req.isSecure(method)) {
				LOG.debug("doPage method '" + page + "'" + "  => " + method.getName());
				doPage( method,req);
				return;
			}
		}
		// Reached both for unknown names and for pages the user may not see.
		doUnkownMenu(req,page);
	}
	/**
	 * Hook for subclasses to handle unknown pages differently.
	 */
	public void doUnkownMenu(SimpleUIRequest req, String page) throws Exception {
		doErrorPage( req, "unkown page '" + page + "'");
	}
	
	/**
	 * Page methods receive only the request and the UI, with other parameters null; they are
	 * invoked on actionClass.
	 */
	protected void doPage( Method method, SimpleUIRequest req) throws Exception {
		LOG.trace("doPage method '" + method);
		Object[] params = toParams(method, null, req, null);
		method.invoke(actionClass, params);		
	}
	
	/**
	 * Registering a page named "error" lets the application show errors in its own layout,
	 * receiving the text through addError. Without that page, a 403 plain-text response is sent.
	 */
	protected void doErrorPage(SimpleUIRequest req ,String error) throws Exception {
		Method method = getRefelctMethod(ATTR_PAGE_PREFIX + SimpleUIServlet.PAGE_ERROR);
		if(method!=null){
			req.addError(error);
			doPage( method,req);
		}else{
			doErrorResponse(req.getResponse(), HttpServletResponse.SC_FORBIDDEN,error);
		}
	}
	

	

	/**
	 * Requires init to have run, since scanAnnotations creates the registry.
	 */
	public Method getRefelctMethod(String key) {
		Map<String, Method> methods = (Map<String, Method>) appAttributes.get(SimpleUIServlet.ATTR_ACTIONS);
		return methods.get(key);
	}
	
	/**
	 * Chooses the target object by testing the method's declaring class against a fixed sequence
	 * of candidates, actionClass first, and throws IOException when none matches. Arguments are
	 * mapped through toParams without a path.
	 */
	public Object callRefelctMethod(Method method, SimpleUIRequest req, Object[] parms) throws Exception {
		Object bean = null;
        Class cl = method.getDeclaringClass();
		if(cl.isInstance(actionClass)){
			bean = actionClass;
		}else
			if(cl.isInstance(getClass())){
				bean = this;
			}else
				if(cl.isInstance(req.getClass())){
					bean = req;
				}else
					if(cl.getClass().isInstance(req.ui().getClass())){
						bean = req.ui();
					}else
				throw new IOException("bean not found for "+cl);
	
		Object[] params = toParams(method, parms, req, null);
		LOG.trace("callRefelct method " + method.getName());
		return method.invoke(bean, params);
	}


	


	/*** session stuff for auth- and user management  */

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		// The per-session attribute map is created here already, so the hook always gets a
		// non-null map.
		HttpSession session = event.getSession();
		LOG.debug("session created " + session);
		doSessionCreated(session, getSessionMap(session, SESSION_ATTR_MAP));
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		LOG.debug("session destroyed " + session);
		doSessionDestroyed(session, getSessionMap(session, SESSION_ATTR_MAP));
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Registering the class as a listener makes init run before the first request.
		LOG.debug("context created " + event.getServletContext());
		init(event.getServletContext());
		
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		LOG.debug("context created " + event.getServletContext());
	}

	/** autland mehtode nach session create , einmal je neuer nutzer **/
	public void doSessionCreated(HttpSession session, Map attributes) {
	}

	/** auslogg mehtode nach session ende **/
	public void doSessionDestroyed(HttpSession session, Map attributes) {
	}

	/**
	 * session map for session attributes
	 */
	protected Map getSessionMap(HttpSession session, String mapname) {
		// Created on first use and stored in the session, so later calls within the same session
		// return the same map.
		Map map = (Map) session.getAttribute(mapname);
		if (map == null) {
			map = new HashMap();
			session.setAttribute(mapname, map);
		}
		return map;
	}
	
	public static String getAppVersion() {
		return "unkown";
	}
	
    public static String getAppDate() {
        return "unkown";
    }


	public String getServerStage() {
		return "local"; 
	}

    /**
     * A missing annotation allows everything; otherwise its stage list decides.
     */
    public boolean isServer(UISecure secure) {
        if(secure==null)
            return true;
        return isServer(secure.stage());
    }

    /**
     * Allows when the list is empty or any entry matches; a mismatch is logged with the actual
     * stage.
     */
    public boolean isServer( String[] alowdStages) {
        if(alowdStages == null || alowdStages.length == 0)
            return true;
        for (int i = 0; i < alowdStages.length; i++) {
            if (isServer(alowdStages[i]))
                return true;
        }
        String actualStage = (String) appAttributes.get(ATTR_APP_SERVER);
        LOG.debug("stage '{}' not in ({})",actualStage , Arrays.toString(alowdStages));
        return false;
    }
    
    /**
     * The comparison ignores case; a missing stage denies every named stage.
     */
    public boolean isServer( String stage) {
        String actualStage = (String) appAttributes.get(ATTR_APP_SERVER);
        if (actualStage == null ||actualStage.length()==0) {
            LOG.error("stage missing");
            return false;
        }
        return actualStage.equalsIgnoreCase(stage);
    }

	/**
	 * Sets a default only, so values already present, e.g. from readConfig, are kept.
	 */
	protected void initAttr(String key,String value){
		if(!appAttributes.containsKey(key)){
			appAttributes.put(key,value);
		}
	}
	
	protected String getAttr(String key){
		return (String) appAttributes.get(key);
	}
	
	// init stuff //

	protected Map getAppAttributes() {
		// Created lazily; the first call seeds the stage from getServerStage, so an override of
		// that method must not rely on init having finished.
		if (appAttributes != null)
			return appAttributes;
		appAttributes = new HashMap();
		appAttributes.put(ATTR_APP_SERVER, getServerStage());
		return appAttributes;
	}

	/**
	 * Properties from a classpath file are merged into the map, overwriting equal keys. A missing
	 * file is skipped silently, and a read error is only logged.
	 */
	protected void readConfig(Map prop, String filename) {
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
		if (stream == null)
			return;
		try {
			Properties config = new Properties();
			config.load(stream);
			LOG.info("config read from '{}'", filename);
			prop.putAll(config);
		} catch (IOException e) {
			LOG.error("error read config {} ({})", filename, e.getMessage()); 
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A Class is instantiated through its no-argument constructor, a String is loaded as a class
	 * name and instantiated, and anything else is used as is. Any failure becomes an IOException.
	 */
	protected Object toActionObject(Object actionClass) throws IOException {
		try {
			if (actionClass instanceof Class) {
				return ((Class) actionClass).newInstance();
			} else if (actionClass instanceof String) {
				Class cl = Class.forName((String) actionClass);
				return cl.newInstance();
			} else
				return actionClass;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Registers the callback under "PAGE_" plus the full name and adds a link component to the
	 * page tree. UITypes.Tree.splitTreeFile splits the name into a tree path and a label, and the
	 * node goes at the given order into a subtree created on demand. A duplicate name replaces the
	 * earlier callback after logging.
	 */
	public void addPage(String name,Method callback, String icon,int order){
		Map<String, Method> actions = (Map<String, Method>) appAttributes.get(SimpleUIServlet.ATTR_ACTIONS);
		if(actions.containsKey(ATTR_PAGE_PREFIX + name)){
			LOG.error("double define page "+name+" "+callback+"#"+actions.get(name));
		}
		LOG.debug("add Page "+name+" => "+callback);
		actions.put(ATTR_PAGE_PREFIX + name, callback);
		
		UITypes.Tree<UIComponentInterface> pages = getPages();
		String[] tf = UITypes.Tree.splitTreeFile(name);
		String path = tf[0];
		String label  = tf[1];
		
		// The link target is a UtilUI expression made of "href." plus the full name, evaluated
		// later through resolve.
		UIComponent p = UIComponent.labelLink(label, new UtilUI("href."+name), instanceUi.toIcon(icon));
		 
		pages.getTreeOf(path, true).add(order, p);
		
	}
	
	/**
	 * Created on first access and kept in the application map, so all sessions share one tree.
	 */
	public UITypes.Tree<UIComponentInterface> getPages(){
		UITypes.Tree<UIComponentInterface> pages = (UITypes.Tree<UIComponentInterface>) appAttributes.get(ATTR_APP_PAGES);
		if(pages==null){
			pages = new UITypes.Tree<>();
			appAttributes.put(ATTR_APP_PAGES,pages);
		}
		return pages;
	}

	/**
	 * With no page selected, the label of the first top-level entry that is a component is used;
	 * an empty tree gives "".
	 */
	public String getPage(SimpleUIRequest req) {
		String page = req.get(SimpleUIServlet.ATTR_PAGE_SELECTED, "");
		if (page == null || page.length() == 0) {
			UITypes.Tree<UIComponentInterface> pages = getPages();
			for (int i = 0; i < pages.size(); i++) {
				Object obj = pages.get(i);
				if (obj instanceof UIComponentInterface) {
					return (String) ((UIComponentInterface) obj).get(UIComponent.LABEL);
				}
			}
		}
		return page;
	}

	/**
	 * Strips one leading slash and URL-decodes, e.g. "/My%20Page" becomes "My Page". The result is
	 * stored in the session, so it stays selected on later requests.
	 */
	public void setPage(SimpleUIRequest req, String path) {
		if(path==null||path.length()==0)
			path="";
		else
			if (path.startsWith("/"))
				path = path.substring(1);
		String page = URLDecoder.decode(path);
		LOG.trace("setPage "+ page);
		req.set(SimpleUIServlet.ATTR_PAGE_SELECTED, page);
	}	
	
	protected void scanAnnotations(Object actionClass) throws IOException {
		Map<String, Method> actions = (Map<String, Method>) appAttributes.get(SimpleUIServlet.ATTR_ACTIONS);
		if (actions == null) {
			actions = new HashMap<String, Method>();
			appAttributes.put(SimpleUIServlet.ATTR_ACTIONS, actions);
		}

		if (actionClass == null)
			return;
        UISecure uisecure = actionClass.getClass().getAnnotation(UISecure.class);
        if(uisecure!=null&&!isServer(uisecure.stage()))
            return;
		for (Method method : actionClass.getClass().getMethods()) {
            UISecure secure = method.getAnnotation(UISecure.class);
			
			UIPage onmenu = method.getAnnotation(UIPage.class);
			// Method-level stage lists also decide registration; the other @UISecure lists are
			// checked per request.
			if (onmenu != null && isServer(secure)) {
				String name = onmenu.label();
				if (name == null || name.length() == 0)
					name = method.getName();
				addPage(name,method,onmenu.icon(),onmenu.order());
				
			}

			UIAction onaction = method.getAnnotation(UIAction.class);
			if (onaction != null && isServer(secure)) {
				String cmd = onaction.cmd();
				if (cmd == null || cmd.length() == 0)
					cmd = method.getName();
				LOG.trace("add Action method '" + cmd + "' => " + method);
				if(actions.containsKey(ATTR_ACTION_PREFIX + cmd)){
					LOG.error("double define action "+cmd+" "+method+"#"+actions.get(cmd));
				}
				actions.put(ATTR_ACTION_PREFIX + cmd, method);
			}

			UIInput oninput = method.getAnnotation(UIInput.class);
			if (oninput != null && isServer(secure)) {
				String key = oninput.key();
				if (key == null || key.length() == 0)
					key = method.getName();
				LOG.trace("add Input method '" + key + "' => " + method);
				if(actions.containsKey(ATTR_INPUT_PREFIX + key)){
					LOG.error("double define input "+key+" "+method+"#"+actions.get(key));
				}
				actions.put(ATTR_INPUT_PREFIX + key, method);
			}

			UIWriter uiwriter = method.getAnnotation(UIWriter.class);
			if (uiwriter != null && isServer(secure)) {
				String key = uiwriter.template();
				if (key == null || key.length() == 0)
					key = method.getName();
				LOG.trace("add writer method '" + key + "' => " + method);			
				if(actions.containsKey(key)){
					LOG.error("double define compoennt "+key+" "+method+"#"+actions.get(key));
				}
				actions.put(ATTR_COMPONENT_PREFIX + key, method);
			}

		}
	}

	/**
	 * Reads the response body line by line, joins the lines without separators and trims, e.g.
	 * "a\nb\n" gives "ab".
	 */
	protected String requestHttpBody(String url) throws IOException {
		URL httpUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		try {
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
			return result.toString().trim();
		} finally {
			in.close();
		}
	}

	/**
	 * The length counts the line separator that println appends, encoded in the response's
	 * character encoding, so it matches the bytes written.
	 */
	protected void writeOutput(HttpServletResponse resp, String content, String mimeType) {
		try {
			if (mimeType != null)
				resp.setContentType(mimeType);
			resp.setContentLength((content + System.lineSeparator()).getBytes(resp.getCharacterEncoding()).length);

			PrintWriter wr = resp.getWriter();
			wr.println(content);
			wr.close();
			wr = null;
			resp = null;
		} catch (Throwable e) {
			LOG.error("Exception "+e,e);
		}
	}

	/**
	 * Copies in 1 KB blocks until read returns -1, and a null stream becomes a 404. The content
	 * type is guessed from the file name, and both streams are closed even when copying fails.
	 */
	protected void writeOutput(HttpServletResponse resp, InputStream in, String file) throws IOException {
		if (in == null) {
			doErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, "unkown resource '" + file + "'");
			return;
		}
		String mimeType = toMimeType(file);
		if (mimeType != null)
			resp.setContentType(mimeType);
		OutputStream out = resp.getOutputStream();
		resp = null;
		try {
			byte[] b = new byte[1024];
			int len = 1;
			while (len > 0) {

				len = in.read(b);
				if (len > 0)
					out.write(b, 0, len);
			}
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	// ************************************* requet

	@SuppressWarnings("rawtypes")
	public class SimpleUIRequest {
		/**
		 * Per-request wrapper holding the session maps, the response until its writer is taken,
		 * and the UI instance that writes to that writer. Messages and scripts collect for the
		 * current request only.
		 */
		private Map appMap;
		private Map attributMap;
		private Map valueMap;
		protected SimpleUIServlet uiServlet;

		private transient HttpServletRequest req;
		private transient HttpServletResponse resp;

		protected SimpleUIInterface wr;
		protected SimpleUIInterface instanceUi;
		protected String message;
		protected String script;

		/**
		 * For rendering to a given Writer without HTTP. The attribute and value maps are fresh and
		 * the request and response stay null, so methods that need them cannot be used.
		 */
		public SimpleUIRequest(Writer wr ,Object actionClass) throws IOException {
			attributMap = new HashMap();
			valueMap = new HashMap();
			uiServlet = SimpleUIServlet.this;
			appMap = getAppAttributes();
			instanceUi = SimpleUIServlet.this.instanceUi;
			this.wr = ui(wr);
		}

		/**
		 * Failures while binding are recorded as error messages instead of being thrown.
		 */
		public SimpleUIRequest(HttpServletRequest req, HttpServletResponse resp, SimpleUIServlet uiServlet,SimpleUIInterface instanceUi) throws IOException {
			try {
				this.uiServlet = uiServlet;
				appMap = uiServlet.getAppAttributes();
				this.req = req;
				this.resp = resp;
				
				attributMap = uiServlet.getSessionMap(req.getSession(), SimpleUIServlet.SESSION_ATTR_MAP);
				valueMap = uiServlet.getSessionMap(req.getSession(), SimpleUIServlet.SESSION_VALUE_MAP);
				this.instanceUi = instanceUi;

				String path = req.getPathInfo();
				String contextpath = req.getContextPath();
				String webPath = contextpath + req.getServletPath();

				set(ATTR_CONTEXT_PATH, contextpath);
				set(ATTR_SERVLET_PATH, webPath);
				set(ATTR_REQUEST_PATH, path);
				
				// The user id and resource list are copied from the HTTP session into the
				// attribute map on each request, where the @UISecure checks read them.
				if(req.getSession().getAttribute(ATTR_USER_ID)!=null){
				    setUserId(String.valueOf(req.getSession().getAttribute(ATTR_USER_ID)));    
                    String[] userResources = (String[]) req.getSession().getAttribute(ATTR_USER_RESOURCES);
                    set(ATTR_USER_RESOURCES, userResources);
				}
			} catch (Throwable e) {
				addError(e);
			}
		}

		public void setUserId(String userId) {
            set(SimpleUIServlet.ATTR_USER_ID, userId);
        }
		
		public String getUserId() {
            return get(SimpleUIServlet.ATTR_USER_ID,null);
        }

		/**
		 * Creates the UI only once; later calls return the existing instance and ignore the
		 * writer.
		 */
		public SimpleUIInterface ui(Writer writer) throws IOException {
			if (wr == null)
				wr = instanceUi.instance(writer, this);
			return wr;
		}
		/**
		 * The first call takes the response writer as text/html.
		 */
		public SimpleUIInterface ui() throws IOException {
			if (wr == null)
				wr = ui(getWriter("text/html"));
			return wr;
		}

		/**
		 * Single use: the response field is cleared, so a second call throws and getResponse
		 * returns null afterwards.
		 */
		public Writer getWriter(String contentType) throws IOException {
			if (resp == null) {
				throw new IOException("writer alrady got");
			}
			resp.setContentType(contentType);
			Writer wr = resp.getWriter();
			resp = null;
			return wr;
		}

		/**
		 * If field errors remain and no output has started, the UI's page is rendered so the
		 * errors are shown. The UI is then closed and both fields cleared, which makes isClosed
		 * true.
		 */
		public void close() {
			try {
				if (haveError()&& resp!=null)
					ui().page();
				if (wr != null)
					wr.close();
				wr = null;
				resp = null;
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}

		public HttpServletRequest getRequest() {
			return req;
		}

		public HttpServletResponse getResponse() {
			return resp;
		}

		/** app attributes **/
		public Map appMap() {
			return appMap;
		}

		/** user attributes **/
		public Map attrMap() {
			return attributMap;
		}

		/** post und get params **/
		public Map valueMap() {
			return valueMap;
		}

		/**
		 * True only after close, or for a wrapper that never created a writer and has no response.
		 */
		public boolean isClosed() {
			return wr == null && resp == null;
		}

		public String message() {
			return message;
		}

		public String script() {
			return script;
		}

		/**
		 * Needs the HTTP request; the comparison ignores case.
		 */
		public boolean isAction(String cmd) {
			return cmd.equalsIgnoreCase(req.getParameter(CMD));
		}

		public SimpleUIServlet uiServlet() {
			return uiServlet;
		}

		/**
		 * Both the declaring class and the method annotation must pass.
		 */
		public boolean isSecure(Method method) throws IOException {
			if (!isSecure(method.getDeclaringClass().getAnnotation(UISecure.class)))
				return false;
			if (!isSecure(method.getAnnotation(UISecure.class)))
				return false;
			return true;
		}

		/**
		 * A missing annotation passes. Permission and user failures throw IOException, while a
		 * stage mismatch returns false.
		 */
		public boolean isSecure(UISecure secure) throws IOException {
			if (secure == null)
				return true;
			if (!havePermission(secure.permission()))
				return false;
			if (!isUser(secure.user()))
				return false;
			if (!isServer(secure.stage()))
				return false;
			return true;
		}

		/**
		 * Passes when the list is empty or the user holds any listed resource; otherwise it throws
		 * rather than returning false.
		 */
		public boolean havePermission(String[] alowdResources) throws IOException {
			if(alowdResources == null || alowdResources.length == 0)
				return true;
			for (int i = 0; i < alowdResources.length; i++) {
				if (havePermission(alowdResources[i]))
					return true;
			}
			LOG.debug("permission not found '{}' for '{}'",Arrays.toString(alowdResources), Arrays.toString((String[]) getObject(SimpleUIServlet.ATTR_USER_RESOURCES)));
			throw new IOException("user do not have permission ");
		}
		
		/**
		 * Case-insensitive match against the user's resources; a user without resources never
		 * matches.
		 */
		public boolean havePermission( String permission)  {
			String[] userPermission = (String[]) getObject(SimpleUIServlet.ATTR_USER_RESOURCES);
			for (int i = 0; userPermission != null && i < userPermission.length; i++) {
				if (permission.equalsIgnoreCase(userPermission[i]))
					return true;
			}
			return false;
		}
		
		/**
		 * Passes for an empty list or any match, else throws.
		 */
		public boolean isUser(String[] allowdUser) throws IOException {
			String userId = getUserId();
			if(allowdUser == null || allowdUser.length == 0)
				return true;
			for (int i = 0; i < allowdUser.length; i++) {
				if (isUser(allowdUser[i]))	return true;
			}
			LOG.debug("user '{}' not in ({})",userId, Arrays.toString(allowdUser));
			throw new IOException("user now allowed");
		}
		
		/**
		 * Throws when no user is set, so any user list requires a session with a user id.
		 */
		public boolean isUser(String user) throws IOException {
			String userId = getUserId();
			if (userId == null || userId.length() == 0)
				throw new IOException("user missing");		
			return userId.equalsIgnoreCase(user)||(user.equals(SECURE_LOGINUSER) && !UtilUI.e(user));
		}
        
        /**
         * Same rules as the servlet's stage checks, but read from this wrapper's application map.
         */
        public boolean isServer( String[] alowdStages) {
            if(alowdStages == null || alowdStages.length == 0)
                return true;
            for (int i = 0; i < alowdStages.length; i++) {
                if (isServer(alowdStages[i]))
                    return true;
            }
            String actualStage = (String) appMap.get(ATTR_APP_SERVER);
            LOG.debug("stage '{}' not in ({})",actualStage , Arrays.toString(alowdStages));
            return false;
        }
        
        public boolean isServer( String stage) {
            String actualStage = (String) appMap.get(ATTR_APP_SERVER);
            if (actualStage == null ||actualStage.length()==0) {
                LOG.error("stage missing");
                return false;
            }
            return actualStage.equalsIgnoreCase(stage);
        }
		
		/** messages **/
		public SimpleUIRequest addError(Throwable e) {
			// Adds the message and stack trace as one error text; any failure while doing so is
			// only logged, so the caller's handling continues.
			try {
				StringWriter st = new StringWriter();
				e.printStackTrace(new PrintWriter(st));
				if (e.getMessage() != null)
					addError(e.getMessage() + "\n" + st.toString());
				else
					addError(e + "\n" + st.toString());
			} catch (Throwable ex) {
				LOG.error(ex.getMessage(), ex);
			}
			return this;
		}

		/**
		 * Only adds a message prefixed "ERROR:"; it sets no ERROR_ key, so haveError is not
		 * affected.
		 */
		public SimpleUIRequest addError(String error) throws IOException {
			return addMesassge("ERROR:"+error);
		}

		/**
		 * Empty messages are ignored. ui() is called for its side effect of creating the UI and
		 * taking the response writer. Messages accumulate separated by newlines.
		 */
		public SimpleUIRequest addMesassge(String message) throws IOException {
			if(message==null||message.length()==0)
				return this;
			ui();
			LOG.debug(message);
			if (this.message != null)
				this.message += "\n" + message;
			else
				this.message = message;
			return this;
		}

		/**
		 * Scripts are concatenated without a separator.
		 */
		public SimpleUIRequest addScript(String script) {
			if (this.script == null)
				this.script = script;
			else
				this.script += script;
			return this;
		}


		/** attr and values **/
		public Map map() {
			return attributMap;
		}

		/**
		 * Absent and null values both give "".
		 */
		public String get(String key) {
			return Objects.toString(attributMap.get(key), "");
		}
		
		public String get(String key,String def) {
			return Objects.toString(attributMap.get(key), def);
		}

		public Object getObject(String key) {
			return attributMap.get(key);
		}

		public Object set(String key, Object value) {
			return attributMap.put(key, value);
		}

		public String getValueString(String key,String def) {
			if(def==null){
				Method method = (Method)((Map)appMap.get(ATTR_ACTIONS)).get(ATTR_INPUT_PREFIX + key);
				if (method!=null){
					UIInput uiinput = method.getAnnotation(UIInput.class);
					if(uiinput!=null){
						if(uiinput.def().length()>0)
							def= uiinput.def();
					}
				}
			}
			return Objects.toString(valueMap.get(key.toLowerCase()), def);
		}

		/**
		 * Keys are lower-cased on both put and get, so "Name" and "name" are the same entry.
		 */
		public Object getValue(String key) {
			return valueMap.get(key.toLowerCase());
		}
		public Object putValue(String key, Object value) {
			return valueMap.put(key.toLowerCase(), value);
		}
		public void clearValues() {
			valueMap.clear();
		}


		
		
		/**
		 * Errors live in the session attribute map under "ERROR_" plus the field key.
		 */
		public String getError(String key) {
			return get(SimpleUIServlet.ATTR_ERROR_PREFIX + key, null);
		}

		public void setError(String key, String error) {
			set(SimpleUIServlet.ATTR_ERROR_PREFIX + key, error);
		}

		public void clearError() {
			clearPrefix(SimpleUIServlet.ATTR_ERROR_PREFIX);
		}

		public boolean haveError() {
			return havePrefix(SimpleUIServlet.ATTR_ERROR_PREFIX);
		}

		/**
		 * Session Actions share the ACTION_ prefix with the registry but live in the attribute
		 * map, so each user has their own.
		 */
		public Action getAction(String cmd) {
			return (Action) getObject(SimpleUIServlet.ATTR_ACTION_PREFIX + cmd);
		}
		
		public void addAction(String cmd ,Action action) {
			set(SimpleUIServlet.ATTR_ACTION_PREFIX + cmd, action);
		}
		
		/**
		 * Removes through the iterator so the map can change during iteration without
		 * ConcurrentModificationException.
		 */
		public void clearPrefix(String prefix) {
			Iterator<String> it = attributMap.keySet().iterator();
			while (it.hasNext()) {
				if (it.next().startsWith(prefix))
					it.remove();
			}
		}

		public boolean havePrefix(String prefix) {
			Iterator<String> it = attributMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.startsWith(prefix))
					return true;
			}
			return false;
		}

		/**
		 * Evaluates an expression parsed by toAttr. Without a bean part, the name is read from the
		 * component, from a Map, or else from the value map. Bean names select the component,
		 * value, attribute, application or request scope, or produce a component, link or icon
		 * returned directly without the default. A UtilUI result is resolved again as its own
		 * expression, and an Action result is run and yields null.
		 */
		public Object resolve(String key, Object component) throws IOException {
			Object[] a = toAttr(key);
			String bean = (String) a[0];
			String name = (String) a[1];
			String def = (String) a[2];
			Object attr = a[3];

			Object ret = null;
			if (bean == null) {
				if (component instanceof UIComponentInterface)
					ret = ((UIComponentInterface) component).get(name);
				else if (component instanceof Map)
					ret = ((Map) component).get(name);
				else
					ret = getValue(name);
			} else if (bean.equals(SimpleUI.BEAN_COMPONENT)) {
				ret = ((UIComponentInterface) component).get(name);
			} else if (bean.equals(SimpleUI.BEAN_VAUE)) {
				ret = getValue(name);
			} else if (bean.equals(SimpleUI.BEAN_ATTR)) {
				ret = attrMap().get(name);
			} else if (bean.equals(SimpleUI.BEAN_APP)) {
				ret = appMap().get(name);
			} else if (bean.equals(SimpleUI.BEAN_REQUEST)) {
				ret = getRequest().getAttribute(name);
			} else if (bean.equals(SimpleUI.COMPONENT)) {
				return writeComponent(name, component, attr);
			} else if (bean.equals(SimpleUI.HREF)) {
				return ui().toHref(name);
			} else if (bean.equals(SimpleUI.LINK)) {
				return ui().toAction(name);
			} else if (bean.equals(SimpleUI.ICON)) {
				return ui().toIcon(name);
			}

			if (ret instanceof UtilUI)
				return resolve(((UtilUI) ret).getEl(), component);
			else if (ret instanceof Action) {
				((Action) ret).cmd(ui());
				return null;
			} else if (ret != null)
				return ret;

			// Nothing found gives "" or the default, e.g. "title|Home" gives "Home" while title
			// has no value.
			if (def == null) {
				LOG.trace("unkown resolve " + key);
				return "";
			} else
				return def;
		}

		/**
		 * Splits "bean.name(a,b)|def" into bean, name, default and argument array. Only the first
		 * dot separates the bean, so "x.y.z" gives bean "x" and name "y.z". The bracketed part is
		 * cut out before the default is taken, e.g. "x.y(a,b)|d" gives bean "x", name "y", attr
		 * {"a","b"} and default "d".
		 */
		public Object[] toAttr(String key) throws IOException {
			String bean = null;
			String name = key;
			String def = null;
			Object attr = null;
			int index = key.indexOf('.');
			if (index != -1) {
				bean = key.substring(0, index);
				name = key.substring(index + 1);
			}
			index = name.indexOf('(');
			if (index != -1) {
				int end = name.indexOf(')', index);
				attr = name.substring(index + 1, end).split(",");
				name = name.substring(0, index) + name.substring(end + 1);
			}
			index = name.indexOf('|');
			if (index != -1) {
				def = name.substring(index + 1);
				name = name.substring(0, index);
			}
			return new Object[] { bean, name, def, attr };
		}

		public Object writeComponent(String tempalte, Object component, Object attr) throws IOException {
			Method method = uiServlet.getRefelctMethod(ATTR_COMPONENT_PREFIX + tempalte);
			if (method == null)	 {
				ui().writeFile(PATH_UI_RESOURCE+tempalte+".html",component);	
				return null;
			}
			try {
				uiServlet.callRefelctMethod(method,this, new Object[]{component, attr});
			} catch (IOException e) {
				throw e;
			} catch (InvocationTargetException e) {
				throw new IOException(e.getTargetException());
			} catch (Exception e) {
				throw new IOException(e);
			}
			return null;
		}
	}

	// UI Action mehtoden 

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD, ElementType.TYPE })
	public @interface UISecure {
		// Allowed on types and methods, and all three lists must pass, where an empty list passes.
		// Permission and user failures throw during request checks, and the stage list also limits
		// registration.
		String[] permission() default {}; // resources
		String[] stage() default {};
		String[] user() default {};
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface UIInput {
		// An empty key means the method name; def is the value getValueString returns when the
		// field has no value.
		String key() default "";
		String def() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface UIWriter {
		// Registers a component writer under the template name, or under the method name when
		// empty.
		String template() default "";
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface UIPage {
		// The label is the page name, split by addPage into tree path and label, and an empty
		// label means the method name. icon and order place the link in the page tree.
		String label() default "";
		String icon() default "";
		boolean index() default false;
		int order() default UITypes.Tree.NO_ORDER;
		 
	}

	/**
	 * Callback stored per session with addAction; doAction runs it, and so does resolve when it
	 * meets one as a value.
	 */
	public interface Action {
		public void cmd(SimpleUIInterface ui) throws IOException;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface UIAction {
		// cmd defaults to the method name, param entries feed toParams in order, and skipOnError
		// suppresses the call while field errors exist.
		String cmd() default "";
		String[] param() default {};
		boolean skipOnError() default false;
	}

}
