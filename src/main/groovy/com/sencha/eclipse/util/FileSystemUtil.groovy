/*
 * Builds the per-user directory that holds the plugin's resources, choosing a platform-specific
 * base under the user's home directory.
 */
package com.sencha.eclipse.util

import org.apache.commons.lang.SystemUtils

public class FileSystemUtil {
	
	public static String getResourcesDir() {
		
		def homeDir = System.getProperty("user.home")
		if (SystemUtils.IS_OS_WINDOWS) {
			return "$homeDir\\AppData\\Local\\Sencha\\EclipsePlugin"
		}
		else if (SystemUtils.IS_OS_MAC_OSX) {
			return "$homeDir/Library/Application Support/Sencha/EclipsePlugin"
		}
		else if (SystemUtils.IS_OS_UNIX) {
			return "$homeDir/.local/share/data/Sencha/EclipsePlugin"
		}
		else {
			throw new RuntimeException("Platform ${System.getProperty('os.name')} is not supported")
		}
	}
}
