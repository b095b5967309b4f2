/*
 * Defines the wizard page for a new Ext JS application. It labels the name field, uses 'app' in
 * name errors, supplies a NewAppGroup with includeOptions set, and updates the group's app
 * directory when the chosen container changes.
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.wizard.NewResourceWizardPage
import com.sencha.eclipse.wizard.NewWizardGroup
import groovy.transform.CompileStatic
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.widgets.Event

/**
 * A resource wizard page for Ext JS applications.
 */
@CompileStatic
class NewAppPage extends NewResourceWizardPage {

	NewAppPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection)
	}
	
	NewWizardGroup createWizardGroup() {
		NewAppGroup group = new NewAppGroup()
		// Set here because the base constructor calls this method before the page's own controls
		// exist.
		group.includeOptions = true
		return group
	}
	
	String getResourceName() { 'app' }
	
	@Override
	String getNewFileLabel() { 'Application Name:' }
	
	/**
	 * Overridden so that the app directory follows the selected container
	 * location whenever the two differ.
	 */
	void handleEvent(Event event) {
		super.handleEvent event

		// Runs after the superclass has handled the event, converting the current container path
		// through ProjectUtil.getFullPath.
		String pathLoc = ProjectUtil.getFullPath(containerFullPath)
		// wizardGroup is the NewAppGroup built by createWizardGroup, so the cast holds.
		NewAppGroup group = wizardGroup as NewAppGroup
		// Events that leave the path equal to the group's app directory do not call
		// updateAppDirectory.
		if (pathLoc != group.appDirectory) {
			group.updateAppDirectory pathLoc
		}
	}	
}
