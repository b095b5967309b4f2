/*
 * Extends Eclipse's new-project creation page with a NewCmdGroup supplied by the subclass. The
 * group's controls are added below the standard ones, and each field edit reruns validatePage to
 * update page completion. Validation checks the superclass rules first, then the project name,
 * then the group.
 */
package com.sencha.eclipse.wizard

import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Listener
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage

abstract class NewProjectWizardPage extends WizardNewProjectCreationPage {
    private NewCmdGroup extGroup
    private Listener fieldChangeListener = {
            setPageComplete(validatePage())
        } as Listener

    NewProjectWizardPage(String pageName) {
        super(pageName)
        // createCmdGroup runs inside this constructor, before the subclass's own field
        // initializers, so an implementation must not depend on them.
        extGroup = createCmdGroup()
    }

    public abstract String getResourceName()

    public abstract NewCmdGroup createCmdGroup()

    public NewCmdGroup getCmdGroup() {
        return extGroup
    }

    @Override
    public void createControl(Composite composite) {
        super.createControl(composite)
        extGroup.createControl(getControl(), fieldChangeListener)
    }

    @Override
    protected boolean validatePage() {
        boolean valid = super.validatePage()
        if (valid) {
            // The name must start with a letter followed only by letters, digits or underscores:
            // "MyApp1" passes, while "1app" and "my-app" fail.
            if (!getProjectName().matches("^[a-zA-Z]\\w*\$")) {
                valid = false
                setErrorMessage("Invalid ${resourceName} name ${getProjectName()}")
            } else {
                valid = extGroup.validate()
                // The group's messages overwrite the page's, so the displayed text matches the
                // group's result.
                setErrorMessage(extGroup.getErrorMessage())
                setMessage(extGroup.getMessage())
            }
        }
        return valid
    }
}
