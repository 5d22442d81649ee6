/*
 * Stand-in for the logging of the outside package be.colrgen.javapos: hands on to java.util.logging.
 */
package be.colrgen.javapos;

import java.util.logging.Logger;

public class Log {
	private static final Logger LOGGER = Logger.getLogger("be.colrgen.javapos");

	public static void warning(String message) {
		LOGGER.warning(message);
	}
}
