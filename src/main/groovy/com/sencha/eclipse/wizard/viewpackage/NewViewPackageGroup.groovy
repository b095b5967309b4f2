/*
 * Adds two checkboxes to the view package wizard form, both checked by default, that choose
 * whether a ViewModel and a ViewController are generated with the view. The wizard reads their
 * selection state when it finishes. The group adds no validation of its own.
 */
package com.sencha.eclipse.wizard.viewpackage

import com.sencha.eclipse.wizard.NewWizardGroup

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener

/**
 * 
 * This Class is the Sencha View Package Wizard Group Component, holding the view package options
 *
 */
public class NewViewPackageGroup extends NewWizardGroup {

	/**
	 * Read by the wizard's finish step through their selection state; they stay null until
	 * generateOtherControls has run.
	 */
	Button createViewModel, createViewController
	
	@Override
	public void generateOtherControls(Composite composite, final Listener fieldChangeListener) {
		Label label= createLabel(composite, "ViewModel, ViewController, and package names will be derived from the View name")
		// The explanatory label spans three grid columns, so it takes a row of its own.
		GridData span3= new GridData()
        span3.horizontalSpan = 3
		label.setLayoutData(span3)

        createLabel(composite, "Options:")
		GridData span = new GridData()
        span.horizontalSpan = 2

		createViewModel= new Button(composite, SWT.CHECK | SWT.LEFT)
		createViewModel.setText("create ViewModel")
		createViewModel.setLayoutData(span)
		createViewModel.setSelection(true)
		// An empty label fills the first column of the next row, so the second checkbox lines up
		// under the first, beside the column holding "Options:".
		createLabel(composite, "")
        createViewController= new Button(composite, SWT.CHECK | SWT.LEFT)
        createViewController.setText("create ViewController")
        createViewController.setLayoutData(span)
        createViewController.setSelection(true)
	}

	@Override
	protected boolean validateOtherFields() {
		// No extra checks are made: every combination of the two checkboxes is accepted, including
		// both unchecked.
		return true
	}

}
