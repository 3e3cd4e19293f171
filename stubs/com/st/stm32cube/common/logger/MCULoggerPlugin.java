/*
 * Stand-in for MCULoggerPlugin of the plug-in com.st.stm32cube.common.logger, which can't be had here.
 * It holds only the members that P2Utils calls, and writes their entries to the Eclipse platform log.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		log(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
	}

	public static void log(IStatus status) {
		ILog.of(MCULoggerPlugin.class).log(status);
	}

	public static void debugLog(String pluginId, boolean debugging, Throwable e, String message) {
		if (debugging)
			log(new Status(IStatus.INFO, pluginId, message, e));
	}

}
