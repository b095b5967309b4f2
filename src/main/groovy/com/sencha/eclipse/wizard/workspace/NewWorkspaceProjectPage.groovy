/*
 * Project wizard page for creating a workspace project; it supplies NewWorkspaceGroup as the
 * command group, which NewWorkspaceProjectWizard reads for the Cmd and SDK paths.
 */
package com.sencha.eclipse.wizard.workspace

import com.sencha.eclipse.wizard.NewCmdGroup
import com.sencha.eclipse.wizard.NewProjectWizardPage

import groovy.transform.CompileStatic

/**
 * This class is responsible for implementing the New Ext JS Workspace Project wizard page.
 */
@CompileStatic
class NewWorkspaceProjectPage extends NewProjectWizardPage {

	public NewWorkspaceProjectPage(String pageName) {
		super(pageName)
	}

	@Override
	public NewCmdGroup createCmdGroup() {
		return new NewWorkspaceGroup()
	}

	@Override
	public String getResourceName() {
		return 'workspace'
	}
}
