/*
 * Keeps one process-wide map from component name to ComponentLogger, in insertion order, and
 * answers lookups, enable toggles and name listings from it. The static helpers all go through the
 * shared instance, so loggers added with addComponentLogger are the ones that isLoggerEnabled and
 * getComponentLogger see.
 */
package com.solritra.common.logging;

import com.solritra.common.lib.VArray;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ComponentLoggerRegistry
{
	private static ComponentLoggerRegistry instance = new ComponentLoggerRegistry();

	public static ComponentLoggerRegistry getInstance() { return instance; }

	/**
	 * Returns false for an unregistered component rather than failing, so callers can probe names
	 * that were never added.
	 */
	public static boolean isLoggerEnabled(String component)
	{
		ComponentLogger componentLogger = getInstance().getLogger(component);
		if (componentLogger == null)
			return false;
		else
			return componentLogger.isEnabled();
	}

	public static ComponentLogger getComponentLogger(String component)
	{
		return getInstance().getLogger(component);
	}

	public static void addComponentLogger(ComponentLogger logger)
	{
		getInstance().addLogger(logger);
	}

	private Map<String, ComponentLogger> loggerMap = new LinkedHashMap<String, ComponentLogger>();

	public void addLogger(ComponentLogger logger)
	{
		// A second logger with the same component name replaces the first but keeps the first
		// one's place in iteration order.
		loggerMap.put(logger.getComponent(), logger);
	}

	public ComponentLogger getLogger(String componentName)
	{
		return loggerMap.get(componentName);
	}

	/**
	 * Returns false and changes nothing when no logger is registered under the name.
	 */
	public boolean setEnabled(String module, boolean enabled)
	{
		ComponentLogger logger = loggerMap.get(module);

		if (logger != null)
		{
			logger.setEnabled(enabled);
			return true;
		}
		return false;
	}

	public String[] getLoggerNames()
	{
		Set<String> keys = loggerMap.keySet();
		return keys.toArray(new String[0]);
	}

	public VArray asVArray()
	{
		VArray array = new VArray();
		for ( ComponentLogger logger : loggerMap.values() )
		{
			array.addElement(logger);
		}

		return array;
	}
}
