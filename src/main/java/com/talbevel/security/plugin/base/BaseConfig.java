/*
 * Declares a key/value configuration store that is loaded from a context path, edited with get and
 * put, and saved.
 */
package com.talbevel.security.plugin.base;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface BaseConfig {

	
	public Map getDriverConfigInfo();
	
	public void loadConfig(String ctxPath) throws IOException;
	
	public List getList();

	public String get(String key);
	
	public void put(String key, String value);
	
	public void saveConfig();
}
