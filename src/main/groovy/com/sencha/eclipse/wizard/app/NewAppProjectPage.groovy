/*
 * A wizard page whose command group is the app-specific group, using the resource name "app".
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.wizard.NewCmdGroup
import com.sencha.eclipse.wizard.NewProjectWizardPage

public class NewAppProjectPage extends NewProjectWizardPage {

	public NewAppProjectPage(String pageName) {
		super(pageName)
	}

	@Override
	public NewCmdGroup createCmdGroup() {
		return new NewAppProjectGroup()
	}
	
	@Override
	public String getResourceName() {
		return "app"
	}
}
