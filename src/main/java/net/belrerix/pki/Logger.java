package net.belrerix.pki;

/**
 * Logging facade with debug, info and error levels; isDebugEnabled lets callers skip building
 * debug messages.
 */
public interface Logger {

	public void debug(String msg);

	public void debug(String format, Object arg);

	public void debug(String format, Object arg1, Object arg2);

	public void debug(String msg, Throwable t);

	public void debug(String format, Object[] argArray);

	public boolean isDebugEnabled();

	public void info(String msg);

	public void info(String format, Object arg);

	public void info(String format, Object arg1, Object arg2);

	public void info(String msg, Throwable t);

	public void error(String msg);

	public void error(String msg, Throwable t);

}
