/*
 * Builds the Sencha SDK part of the workspace wizards: a "No SDK" radio, an "Add SDK" radio, and
 * the inherited SDK directory field with its browse button. Choosing either radio enables or
 * disables the directory field and browse button, then notifies the wizard's change listener. The
 * selected radio decides whether the SDK path is reported and validated.
 */
package com.sencha.eclipse.wizard.workspace

import com.sencha.eclipse.wizard.NewCmdGroup

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Listener

/**
 * This class is responsible for rendering the Sencha SDK controls within the New Ext JS Workspace wizards.
 */
@CompileStatic
class NewWorkspaceGroup extends NewCmdGroup {

	private Button noSdkRadio
	private Button sdkRadio

	@Override
	protected void generateOtherControls(Composite composite, Listener fieldChangeListener) {

		createLabel(composite, 'Sencha SDK:')

		def span = new GridData()
		span.horizontalSpan = 2

		noSdkRadio = new Button(composite, SWT.RADIO)
		noSdkRadio.text = 'No SDK'
		noSdkRadio.layoutData = span

		// Listeners run in the order they were added, so the field enablement is updated before
		// the wizard's change listener reacts.
		noSdkRadio.addListener(SWT.Selection, { enableSdkFields() })
		noSdkRadio.addListener(SWT.Selection, fieldChangeListener)

		createLabel(composite, '')
		sdkRadio = new Button(composite, SWT.RADIO)
		sdkRadio.text = 'Add SDK to workspace:'
		sdkRadio.layoutData = span

		sdkRadio.addListener(SWT.Selection, { enableSdkFields() })
		sdkRadio.addListener(SWT.Selection, fieldChangeListener)

		createLabel(composite, '')
		createSdkField(composite, false, fieldChangeListener)

		// A non-empty SDK directory preselects adding the SDK, and an empty one selects No SDK.
		sdkRadio.selection = sdkDir.text
		noSdkRadio.selection = !sdkDir.text
		
		enableSdkFields()
	}

	@Override
	protected Control[] getOtherControlsOrder() {
		// Tab order: both radios, then the SDK directory field and its browse button.
		return [noSdkRadio, sdkRadio, sdkDir, sdkBrowse]
	}

	@Override
	public String getSdkPath() {

		// Null when No SDK is selected, so callers building a command model leave the SDK
		// directory unset.
		return sdkRadio.selection ? sdkDir?.text : null
	}

	@PackageScope
	final def enableSdkFields() {

		sdkDir.enabled = sdkRadio.selection
		sdkBrowse.enabled = sdkRadio.selection
	}

	@Override
	protected boolean validateOtherFields() {

		boolean valid = super.validateOtherFields()

		if (valid && sdkRadio.selection) {
			valid = validateSdkField()
		}

		return valid
	}
}
