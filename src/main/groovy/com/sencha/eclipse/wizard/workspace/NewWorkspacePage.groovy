/*
 * Wizard page for the New Ext JS Workspace resource wizard; it plugs in NewWorkspaceGroup as its
 * control group and gives the base page its resource name and file-name label.
 */
package com.sencha.eclipse.wizard.workspace

import com.sencha.eclipse.wizard.NewResourceWizardPage
import com.sencha.eclipse.wizard.NewWizardGroup

import groovy.transform.CompileStatic

import org.eclipse.jface.viewers.IStructuredSelection

/**
 * This class is responsible for implementing the New Ext JS Workspace wizard page.
 */
@CompileStatic
class NewWorkspacePage extends NewResourceWizardPage {

	public NewWorkspacePage(String pageName, IStructuredSelection selection) {
		super(pageName, selection)
	}

	@Override
	public NewWizardGroup createWizardGroup() {
		// NewWorkspaceWizard casts this group to NewCmdGroup to read the Cmd and SDK paths.
		return new NewWorkspaceGroup()
	}

	@Override
	public String getResourceName() {
		return 'workspace'
	}

	@Override
	public String getNewFileLabel() {
		return 'Workspace Name'
	}
}
