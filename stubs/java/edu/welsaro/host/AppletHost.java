// Stand-in for the web browser that hosts the applet: a JFrame, the applet's parameters from the
// command line as name=value pairs (username, password, servletHost), then init() and start().
package edu.welsaro.host;

import edu.welsaro.sirius.util.Manager;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Applet applet;
	private final JFrame frame;

	public AppletHost(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		applet = new Manager();
		applet.setStub(this);
		frame = new JFrame("Structure viewer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(1100, 800);
	}

	public static AppletHost start(final String[] args) throws Exception {
		final AppletHost[] host = new AppletHost[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				host[0] = new AppletHost(args);
				host[0].applet.init();
				host[0].frame.setVisible(true);
				host[0].applet.start();
			}
		});
		return host[0];
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Gives the current directory, like the code base, where a browser gives the URL of the page
	 * holding the applet.
	 */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		frame.setSize(width, height);
	}

	/**
	 * Always null here, where a browser hands back a clip that can play the URL.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	/**
	 * Ignored here, where a browser would show the document at that URL.
	 */
	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
