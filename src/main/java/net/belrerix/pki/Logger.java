package net.belrerix.pki;

/**
 * Logging facade with debug, info, warn and error levels; isDebugEnabled and isInfoEnabled let
 * callers skip building messages.
 */
public interface Logger {

	public void debug(String msg);

	public void debug(String format, Object arg);

	public void debug(String format, Object arg1, Object arg2);

	public void debug(String msg, Throwable t);

	public void debug(String format, Object... argArray);

	public boolean isDebugEnabled();

	public void info(String msg);

	public void info(String format, Object arg);

	public void info(String format, Object arg1, Object arg2);

	public void info(String msg, Throwable t);

	public boolean isInfoEnabled();

	public void warn(String msg);

	public void warn(String msg, Throwable t);

	public void error(String msg);

	public void error(String msg, Throwable t);

	public void error(String format, Object... argArray);

}
