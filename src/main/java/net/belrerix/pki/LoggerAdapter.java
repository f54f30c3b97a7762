package net.belrerix.pki;

/**
 * Forwards every call to the delegate unchanged; level filtering, including what isDebugEnabled
 * reports, is decided by the delegate.
 */
class LoggerAdapter implements Logger {
	
	private org.a.b_2 delegate = null;
	
	LoggerAdapter(org.a.b_2 delegate) {
		this.delegate = delegate;
	}

	public void debug(String msg) {
		delegate.a(msg);
	}

	public void debug(String format, Object arg) {
		delegate.a(format, arg);
	}

	public void debug(String format, Object arg1, Object arg2) {
		delegate.a(format, arg1, arg2);
	}

	public void debug(String msg, Throwable t) {
		delegate.a(msg, t);
	}

	public void debug(String format, Object[] argArray) {
		delegate.a(format, argArray);
	}
	
	public boolean isDebugEnabled() {
		return delegate.b();
	}

	public void info(String msg) {
		delegate.c(msg);
	}

	public void info(String format, Object arg) {
		delegate.b(format, arg);
	}

	public void info(String format, Object arg1, Object arg2) {
		delegate.b(format, arg1, arg2);
	}

	public void info(String msg, Throwable t) {
		delegate.c(msg, t);
	}

	public void error(String msg) {
		delegate.b(msg);
	}

	public void error(String msg, Throwable t) {
		delegate.b(msg, t);
	}

}
