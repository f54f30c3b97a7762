/*
 * Decides once, at class load, from a system property and an environment value, whether getLogger
 * returns new SLF4J-backed adapters or the shared no-op logger.
 */
package net.belrerix.pki;

public class LoggerFactory {
	
	static boolean loggingEnabled;
	
	public static Logger getLogger(Class type) {
		if (loggingEnabled) {
			return new LoggerAdapter(org.slf4j.LoggerFactory.getLogger(type));
		} else {
			return NoopLogger.getInstance();
		}
	}
	
	static {
		loggingEnabled = true; // by default is true
		
		String p1 = System.getProperty("net.belrerix.pki.log.enabled");
		// On Android, logging is off unless both the property and the environment value equal
		// true, ignoring case. Elsewhere it is on unless either one equals false. For example,
		// Android with the property set to true and any other environment value ends up disabled.
		if (isAndroid()) {
			if ("true".equalsIgnoreCase(p1)) {
				loggingEnabled = true;
			} else {
				loggingEnabled = false;
			}
			if (loggingEnabled) {
				String p2 = Util.getEnv("BelrerixJCryptoLogEnabled"); // default is false
				if (!"true".equalsIgnoreCase(p2)) {
					loggingEnabled = false;
				}
			}
		} else {
			if ("false".equalsIgnoreCase(p1)) {
				loggingEnabled = false;
			} else {
				loggingEnabled = true;
			}
			if (loggingEnabled) {
				String p2 = Util.getEnv("BelrerixJCryptoLogEnabled"); // default is true
				if ("false".equalsIgnoreCase(p2)) {
					loggingEnabled = false;
				}
			}
		}
	}

	private static boolean isAndroid() {
		String s = System.getProperty("java.vm.vendor");
		if (s == null) {
			return false;
		}
		return s.toLowerCase().indexOf("android") != -1;
	}
	
}
