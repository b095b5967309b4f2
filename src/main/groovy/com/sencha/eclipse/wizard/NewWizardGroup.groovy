/*
 * Holds the type-specific fields of a new-resource page inside a titled three-column group,
 * together with the message state the page reads after validating. createControl builds the group
 * and hands it to generateOtherControls to fill. validate clears both messages before calling
 * validateOtherFields, so subclasses only need to set a message when something is wrong.
 * chooseDirectory fills a text field from a directory picker.
 */
package com.sencha.eclipse.wizard

import groovy.transform.CompileStatic

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.DirectoryDialog
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Text

/**
 * An abstract group for new resource wizards to add their type-specific criteria.
 */
@CompileStatic
abstract class NewWizardGroup {
	
	/**
	 * Read and copied onto the wizard page right after validate.
	 */
	String message
	String errorMessage
	
	void createControl(Composite composite, Listener fieldChangeListener) {
		Group group = new Group(composite, SWT.NONE)
		// Three columns of unequal width, so subclass controls lay out in rows of three.
		GridLayout layout = new GridLayout(3, false)
		group.layout = layout
		group.text = 'Ext JS Options'
		group.layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL)
		
		generateOtherControls(group, fieldChangeListener)
	}
	
	Label createLabel(Composite composite, String text) {
		Label label = new Label(composite, SWT.NONE)
		label.text = text
		return label
	}
	
	final boolean validate() {
		// Cleared so that a message from an earlier run does not remain once the fields pass.
		setErrorMessage(null)
		setMessage(null)
		
		return validateOtherFields()
	}
	
	protected abstract boolean validateOtherFields()
	
	protected abstract void generateOtherControls(Composite composite, Listener fieldChangeListener)
	
	protected void chooseDirectory(Text textField, String directoryName) {
		DirectoryDialog dialog = new DirectoryDialog(textField.shell, SWT.SHEET)
		dialog.message = "Select your ${directoryName} directory"
		// By Groovy truth, null or empty text leaves the dialog at its default starting directory.
		if (textField.text) {
			dialog.filterPath = textField.text
		}
		
		String selectedDirectory = dialog.open()
		// open returns null on cancel, which leaves the field unchanged.
		if (selectedDirectory) {
			textField.text = selectedDirectory
		}
	}
}
