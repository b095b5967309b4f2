/*
 * Adds theme, toolkit and a run-configuration flag, defaulting to true, to NewCmdModel.
 */
package com.sencha.eclipse.util

public class NewAppModel extends NewCmdModel {
	String theme
	String toolkit
	boolean createRunConfiguration = true
}
