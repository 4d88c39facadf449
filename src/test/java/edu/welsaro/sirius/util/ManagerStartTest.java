/*
 * Starts the applet host with a username and a servlet host on loopback port 1. It checks that the
 * Manager applet gets a visible frame, reports the username parameter, builds a menu bar and holds
 * a text field named "commandLine". The static find, a depth-first search by component name, is
 * also used by EntriesListTest.
 */
package edu.welsaro.sirius.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.welsaro.host.AppletHost;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

public class ManagerStartTest {
	/**
	 * Returns the first component in depth-first order whose name equals the given one, or null.
	 * The name must not be null, since equals is called on it.
	 */
	static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName())) return child;
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void startsInHostWithFrameMenuAndCommandLine() throws Exception {
		AppletHost host = AppletHost.start(new String[] {"username=u", "servletHost=http://127.0.0.1:1/"});
		Manager manager = (Manager) host.getApplets().nextElement();
		JFrame frame = manager.getApplicationFrame();
		assertNotNull(frame);
		assertTrue(frame.isVisible());
		assertEquals("u", manager.getParameter("username"));
		assertTrue(manager.getJMenuBar().getMenuCount() > 0);
		assertTrue(find(frame, "commandLine") instanceof JTextField);
		// The frame is disposed here, as this class has no @After method.
		frame.dispose();
	}
}
