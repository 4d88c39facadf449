package edu.welsaro.sirius.util;

/**
 * Where the server's services are: the applet's servletHost parameter.
 */
public class DataService {
	public static String servletHost;
}
