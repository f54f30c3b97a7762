/*
 * Adapts the package Logger interface to an SLF4J logger. Each call is forwarded with its
 * arguments unchanged to the SLF4J method of the same name, and the level checks report the SLF4J
 * logger's own settings. LoggerFactory creates one only when logging is enabled.
 */
package net.belrerix.pki;

class LoggerAdapter implements Logger {
	
	/**
	 * Set once by the constructor, and every method dereferences it, so a null delegate fails on
	 * the first call.
	 */
	private org.slf4j.Logger delegate = null;
	
	LoggerAdapter(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public void debug(String msg) {
		delegate.debug(msg);
	}

	public void debug(String format, Object arg) {
		delegate.debug(format, arg);
	}

	public void debug(String format, Object arg1, Object arg2) {
		delegate.debug(format, arg1, arg2);
	}

	public void debug(String msg, Throwable t) {
		delegate.debug(msg, t);
	}

	/**
	 * The varargs array is passed on whole, so SLF4J sees the same argument list the caller gave.
	 */
	public void debug(String format, Object... argArray) {
		delegate.debug(format, argArray);
	}
	
	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public void info(String msg) {
		delegate.info(msg);
	}

	public void info(String format, Object arg) {
		delegate.info(format, arg);
	}

	public void info(String format, Object arg1, Object arg2) {
		delegate.info(format, arg1, arg2);
	}

	public void info(String msg, Throwable t) {
		delegate.info(msg, t);
	}

	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	public void warn(String msg) {
		delegate.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		delegate.warn(msg, t);
	}

	public void error(String msg) {
		delegate.error(msg);
	}

	public void error(String msg, Throwable t) {
		delegate.error(msg, t);
	}

	public void error(String format, Object... argArray) {
		delegate.error(format, argArray);
	}

}
