/*
 * Gives HTTP tests a Jetty server and client: a subclass calls start with its handler, which binds
 * the server to a free loopback port shared by every test in the class. Each test gets a freshly
 * started client, stopped afterwards. get and post build URLs from the server's actual port.
 */
package org.torrelor.simpleui;

import java.net.InetSocketAddress;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;

/** a server on a free loopback port and a client that keeps its cookies */
public abstract class WebTest {
	protected static Server server;
	protected HttpClient client;

	protected static void start(Handler handler) throws Exception {
		// Port 0 lets the system pick a free port; url reads the chosen one back.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void startClient() throws Exception {
		client = new HttpClient();
		client.start();
	}

	@After
	public void stopClient() throws Exception {
		client.stop();
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	protected ContentResponse get(String path) throws Exception {
		return client.GET(url(path));
	}

	protected ContentResponse post(String path, String... keyValues) throws Exception {
		Request req = client.POST(url(path));
		// Arguments go in name, value pairs; an odd count throws on the last index.
		for (int i = 0; i < keyValues.length; i += 2)
			req.param(keyValues[i], keyValues[i + 1]);
		return req.send();
	}
}
