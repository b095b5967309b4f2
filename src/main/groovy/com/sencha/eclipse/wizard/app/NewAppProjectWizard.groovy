/*
 * An Eclipse new-project wizard for Ext JS apps. init creates the single page and addPages
 * registers it, so init must run first. performFinish copies values from the page and its group
 * into a NewAppModel, creates the workspace project, runs app generation through CmdUtil, selects
 * the new project in the explorer and records feature usage.
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.NewAppModel
import com.sencha.eclipse.util.ProjectUtil

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.INewWizard
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard

public class NewAppProjectWizard extends Wizard implements INewWizard {

	private NewAppProjectPage page

	// ----------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------

	public NewAppProjectWizard() {
		super()
		setWindowTitle("New Ext JS App Project")
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		page = new NewAppProjectPage("Sencha Ext JS Project Wizard")
		page.setTitle("Create an Ext JS App Project")
		page.setDescription("Create an Ext JS App project in the workspace or in an external location.")
	}

	@Override
	public void addPages() {
		super.addPages()
		addPage(page)
	}

	public boolean performFinish() {
		// The cast holds because the page's createCmdGroup returns a NewAppProjectGroup.
		NewAppProjectGroup newAppGroup = page.getCmdGroup() as NewAppProjectGroup
		NewAppModel model = new NewAppModel()

		// Set Via Wizard
		model.setName(page.getProjectName())
		model.setPath(page.getLocationURI().getPath())

		// Set Via Group
		model.setCmdDir(newAppGroup.getCmdPath())
		model.setSdkDir(newAppGroup.getSdkPath())
		// Hidden widgets are sent as null rather than as stale text. For example, with an SDK
		// older than version 6 the toolkit is null.
		model.setTheme(newAppGroup.getTheme()?.getVisible() ? newAppGroup.getTheme().getText() : null)
		model.setToolkit(newAppGroup.getToolkit()?.getVisible() ? newAppGroup.getToolkit().getText() : null)
		model.setCreateRunConfiguration(true) //TODO Add runConfig Button

		// The project is created first because generateApp works on the IProject.
		IProject project = ProjectUtil.createProject(model.getName(), page.getLocationURI())
		CmdUtil.getInstance().generateApp(project, model)

		//now we need to select the root folder into the project explorer.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(model.getName())
		BasicNewResourceWizard.selectAndReveal(proj, PlatformUI.getWorkbench().getActiveWorkbenchWindow())

		FeatureTracker.getInstance().trackFeatureUsage("New App Project", model)
		// Returning true closes the wizard. Failures in the steps above surface as exceptions, not
		// as false.
		return true
	}
}
