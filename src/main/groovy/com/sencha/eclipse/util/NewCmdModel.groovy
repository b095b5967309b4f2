/*
 * What a new-resource wizard collects for a Sencha Cmd run: the name and path of the new resource
 * and the Cmd and SDK folders to use.
 */
package com.sencha.eclipse.util

public class NewCmdModel {
	String name
	String path
	String cmdDir
	String sdkDir
}
