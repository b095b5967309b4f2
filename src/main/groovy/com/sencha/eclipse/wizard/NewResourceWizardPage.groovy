/*
 * Builds a new-file wizard page that puts a type-specific group of fields under the standard
 * container and file-name controls, and validates both. The constructor gets the group from the
 * subclass through createWizardGroup before any widgets exist. createControl then lets the group
 * add its widgets, passing a listener that re-runs validatePage whenever a group field changes.
 * validatePage adds a file-name pattern check and the group's own validation on top of the base
 * checks, and copies the group's messages onto the page. Advanced controls and linked resources
 * are turned off.
 */
package com.sencha.eclipse.wizard

import groovy.transform.CompileStatic

import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Listener
import org.eclipse.ui.dialogs.WizardNewFileCreationPage

/**
 * Base class for new resource pages. Contains the file name field along with
 * type-specific fields.
 */
@CompileStatic
abstract class NewResourceWizardPage extends WizardNewFileCreationPage {
	
	private NewWizardGroup extGroup
	
	/**
	 * Any event from a group field recomputes page completeness through validatePage.
	 */
	private Listener fieldChangeListener = { setPageComplete validatePage() } as Listener
	
	/**
	 * Constructor for NewResourceWizardPage.
	 */
	public NewResourceWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection)
		// The group is made once and kept for the page's lifetime, and getWizardGroup returns this
		// same instance.
		extGroup = createWizardGroup()
	}
	
	/**
	 * Returns the user facing name of this resource.
	 */
	abstract String getResourceName()
	
	/**
	 * Creates wizard group for specific resource type. 
	 */
	abstract NewWizardGroup createWizardGroup()
	
	abstract String getNewFileLabel()
	
	NewWizardGroup getWizardGroup() { extGroup }
	
	/**
	 * Creates the page controls. Note that most of the layout is controlled by this class
	 * while the custom criteria is exposed via the group class.
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite composite) {
		super.createControl(composite)
		// The group's widgets become children of the control that the superclass has just built.
		extGroup.createControl((Composite) control, fieldChangeListener)
	}
	
	/**
	 * Returns the regular expression to match the resource file name with. This can be
	 * overridden by subclasses. The default pattern just require that the file starts
	 * with a letter and contains only word characters (letters, numbers, and underscore).
	 */
	protected String getFileNameRegExp() { '^[a-zA-Z]\\w*$' }
	
	/**
	 * Additional validation for this page. Checks the file name against the regular expression
	 * defined by this class and then validates the fields of the wizard group.
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validatePage()
	 */
	@Override
	protected boolean validatePage() {
		boolean valid = super.validatePage()
		
		// We only care about extra validation if we have the basic stuff down.
		if (valid) {
			// For example, "myApp" passes, while "1app", "my-app" and "app.js" fail because the
			// name must start with a letter and contain only word characters.
			if (!fileName.matches(fileNameRegExp)) {
				valid = false
				errorMessage = "Invalid ${resourceName} name ${fileName}"
			} else {
				// The group's messages replace the page's, including null after validate clears
				// them, so an earlier pattern error does not linger.
				valid = extGroup.validate()
				errorMessage = extGroup.errorMessage
				message = extGroup.message
			}
		}
		
		// If the base checks fail, their result and error message are returned untouched.
		valid
	}
	
	// No advanced controls on this page
	protected final void createAdvancedControls(Composite parent) {}
	
	// No linked folders
	protected void createLinkTarget() {}
	
	/**
	 * Always OK because no linked folders can be created here.
	 */
	protected final IStatus validateLinkedResource() { Status.OK_STATUS }
}
