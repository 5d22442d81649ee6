/*
 * Stand-in for the logging of the outside package be.colrgen.javapos: hands on to Syslog.
 */
package be.colrgen.javapos;

public class Log {
	public static void warning(String message) {
		Syslog.warning(message);
	}
}
