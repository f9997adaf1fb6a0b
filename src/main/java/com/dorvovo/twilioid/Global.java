/*
 * Holds process-wide static values: a volatile service-running flag, a version string and a string
 * list.
 */
package com.dorvovo.twilioid;

import java.util.ArrayList;

public class Global {

	public static volatile Boolean isService_running = false;
	public static String version;
	public static ArrayList<String> available = new ArrayList<String>();
}
