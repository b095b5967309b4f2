/*
 * Wizard that creates a new Eclipse project and generates a Sencha workspace in it. Its single
 * page is built in init and added in addPages. On finish, the page's location and the group's Cmd
 * and SDK paths fill a NewCmdModel. The project is then created, the workspace is generated into
 * it, and the usage is recorded.
 */
package com.sencha.eclipse.wizard.workspace

import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.NewCmdModel
import com.sencha.eclipse.util.ProjectUtil

import groovy.transform.CompileStatic

import org.eclipse.core.resources.IProject
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.INewWizard
import org.eclipse.ui.IWorkbench

/**
 * This class is responsible for implementing the New Ext JS Workspace Project wizard.
 */
@CompileStatic
class NewWorkspaceProjectWizard extends Wizard implements INewWizard {

	private NewWorkspaceProjectPage page

	NewWorkspaceProjectWizard() {
		windowTitle = 'New Ext JS App Workspace'
	}
	
	/**
	 * The page is created here, not in addPages, so init must run before addPages or a null page
	 * would be added.
	 */
	void init(IWorkbench workbench, IStructuredSelection selection) {
		
		page = new NewWorkspaceProjectPage('Sencha Ext JS Workspace Wizard')
		page.title = 'Create an Ext JS Workspace Project'
		page.description = 'Create an Ext JS App Workspace in the workspace or in an external location.'
	}

	@Override
	void addPages() {
		super.addPages()
		addPage(page)
	}

	boolean performFinish() {

		// run cmd
		NewCmdModel model = new NewCmdModel()
		model.path = page.locationURI.path
		model.cmdDir = page.cmdGroup.cmdPath
		model.sdkDir = page.cmdGroup.sdkPath

		// The project is created at the chosen location before the workspace is generated into it.
		IProject project = ProjectUtil.createProject(page.projectName, page.locationURI)

		CmdUtil.getInstance().generateWorkspace(project, model)

		FeatureTracker.getInstance().trackFeatureUsage('New Workspace Project', model)

		// Returns true unconditionally, which lets the wizard close.
		return true
	}
}
