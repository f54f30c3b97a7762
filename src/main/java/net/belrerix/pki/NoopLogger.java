/*
 * Discards every log call. One eagerly created instance, reachable only through getInstance
 * because the constructor is private, is what LoggerFactory returns when logging is disabled.
 */
package net.belrerix.pki;

class NoopLogger implements Logger {
	
	private static NoopLogger INSTANCE = new NoopLogger();
	
	static NoopLogger getInstance() {
		return INSTANCE;
	}
	
	private NoopLogger() {
	}

	public void debug(String msg) {
	}

	public void debug(String format, Object arg) {
	}

	public void debug(String format, Object arg1, Object arg2) {
	}

	public void debug(String msg, Throwable t) {
	}

	public void debug(String format, Object... argArray) {
	}
	
	/**
	 * Returning false lets callers that check first skip building debug messages; isInfoEnabled
	 * does the same for info.
	 */
	public boolean isDebugEnabled() {
		return false;
	}

	public void info(String msg) {
	}

	public void info(String format, Object arg) {
	}

	public void info(String format, Object arg1, Object arg2) {
	}

	public void info(String msg, Throwable t) {
	}

	public boolean isInfoEnabled() {
		return false;
	}

	public void warn(String msg) {
	}

	public void warn(String msg, Throwable t) {
	}

	public void error(String msg) {
	}

	public void error(String msg, Throwable t) {
	}

	public void error(String format, Object... argArray) {
	}
	
}
