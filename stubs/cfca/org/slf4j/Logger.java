/*
 * Stand-in for the outside crypto library's logger: hands each call on to org.slf4j.
 */
package cfca.org.slf4j;

public final class Logger {

	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public void debug(String message) {
		delegate.debug(message);
	}

	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	public void error(String message, Throwable cause) {
		delegate.error(message, cause);
	}
}
