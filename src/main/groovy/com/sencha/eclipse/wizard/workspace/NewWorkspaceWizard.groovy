/*
 * Resource wizard that generates a Sencha workspace in a folder under an existing container chosen
 * on its page. On finish, it resolves that container to its project and filesystem path, and fills
 * a NewCmdModel from the path plus the group's Cmd and SDK paths. It then stops Tern for the
 * project, generates the workspace and adds the Sencha nature. Finally it selects a project named
 * after the workspace and records usage.
 */
package com.sencha.eclipse.wizard.workspace

import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.NewCmdModel
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.wizard.NewCmdGroup

import groovy.transform.CompileStatic

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.ui.INewWizard
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard

/**
 * This class is responsible for implementing the New Ext JS Workspace wizard.
 */
@CompileStatic
class NewWorkspaceWizard extends BasicNewResourceWizard implements INewWizard {

	private NewWorkspacePage page

	NewWorkspaceWizard() {
		windowTitle = 'New Ext JS Workspace'
	}

	@Override
	void addPages() {
		super.addPages()
		// The page is built here because the selection it needs is available once the wizard has
		// been initialized.
		page = new NewWorkspacePage('Sencha Ext JS Workspace Wizard', selection)
		page.title = 'Create an Ext JS Workspace'
		page.description = 'Create an Ext JS Workspace in the workspace or in an external location.'
		addPage(page)
	}

	boolean performFinish() {

		IProject project = ProjectUtil.getProjectFromFullPath(page.getContainerFullPath())
		// A container path of /a/proj and the name ws give /a/proj/ws.
		GString pathLoc = "${ProjectUtil.getFullPath(page.getContainerFullPath())}/${page.getFileName()}"
		NewCmdGroup cmdGroup = page.wizardGroup as NewCmdGroup

		// run cmd
		NewCmdModel model = new NewCmdModel()
		model.path = pathLoc
		model.cmdDir = cmdGroup.cmdPath
		model.sdkDir = cmdGroup.sdkPath

		// Tern is stopped for the project before the workspace is generated inside it.
		TernUtil.getInstance().stop(project)
		
		CmdUtil.getInstance().generateWorkspace(project, model)

		// add the Sencha nature to the project
		SenchaNature.addNature(project)

		// Resolves a workspace-root project handle with the same name as the new workspace, which
		// is then selected and revealed.
		IProject proj = ResourcesPlugin.getWorkspace().root.getProject(page.fileName)
		selectAndReveal(proj, PlatformUI.workbench.activeWorkbenchWindow)

		FeatureTracker.getInstance().trackFeatureUsage('New Workspace', model)

		return true
	}
}
