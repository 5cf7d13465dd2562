/*
 * Stand-in for the outside crypto library's logger factory: hands on to org.slf4j.
 */
package cfca.org.slf4j;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
