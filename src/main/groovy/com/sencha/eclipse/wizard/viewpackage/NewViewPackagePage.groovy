/*
 * Configures the page for a view package: it supplies the checkbox group, labels the name field
 * and accepts dotted class names. It also adds a folder-location check on top of the base page's
 * validation.
 */
package com.sencha.eclipse.wizard.viewpackage

import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.wizard.NewResourceWizardPage
import com.sencha.eclipse.wizard.NewWizardGroup

import org.eclipse.jface.viewers.IStructuredSelection

/**
 * 
 * This Class is the Sencha View Package Wizard Page Component
 *
 */
public class NewViewPackagePage extends NewResourceWizardPage {
	
	public NewViewPackagePage(String pageName, IStructuredSelection selection){
		super(pageName,selection)
	}

	@Override
	public NewWizardGroup createWizardGroup() {
		return new NewViewPackageGroup()
	}

	@Override
	String getResourceName() {
		return "class"
	}
	
	@Override
	public String getNewFileLabel() {
		return "View Class Name"
	}
	
	@Override
	protected String getFileNameRegExp() {
		// Word characters and dots are allowed, but the name must end with a word character;
		// "Main.List" passes, while "Main." and an empty name fail.
		return '^[\\w\\.]*\\w+$'
	}
	
	@Override
	protected boolean validatePage() {
		boolean valid= super.validatePage()
		if(valid) {
			// The location check runs only when base validation passed and a path was resolved; a
			// null or empty path skips it.
			String fullPath = ProjectUtil.getFullPath(getContainerFullPath())
			// View packages belong only in a 'view' folder of an app
			if(fullPath && !(AppUtil.isInApp(new File(fullPath)) && fullPath ==~ ".*/view(\$|/.*\$)")) {
				valid = false
				setErrorMessage("View Packages can only be created in an app's 'view' folder")
			}		
		}
		
		return valid
	}
	
	
}
