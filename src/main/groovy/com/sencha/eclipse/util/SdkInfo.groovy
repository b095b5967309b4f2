/*
 * Holds an SDK's name, version and path, and derives its major version number.
 */
package com.sencha.eclipse.util

public class SdkInfo {
	String name
	String version
	String compatibleVersion
	String path
	
	public int getMajorVersion() {
		
		if (version) {
			
			try {
				// For example, "6.2.1" gives 6, and a non-numeric first part gives 0.
				return Integer.parseInt(version.split('\\.').first())
			}
			catch (NumberFormatException e) { }
		}
		
		0
	}
}
