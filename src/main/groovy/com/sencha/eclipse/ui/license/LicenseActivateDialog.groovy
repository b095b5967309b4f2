/*
 * Builds the activation form of the license dialog for AbstractLicenseDialog, supplying its
 * titles, header text, confirmation message, tab order and controls. The header text changes when
 * LicenseService reports that the evaluation copy has expired, and the confirmation message names
 * the licensed user. The layout has three columns: a label column, an input column holding the
 * forum ID, password and activation code fields plus a statistics opt-in, and a link column. The
 * switch-user link closes this dialog and then opens a login dialog.
 */
package com.sencha.eclipse.ui.license

import com.sencha.eclipse.ui.Messages
import com.sencha.eclipse.util.LicenseService
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Text

class LicenseActivateDialog extends AbstractLicenseDialog {

	LicenseActivateDialog(Shell shell = null) {
		super(shell)
	}

	@Override
	protected String getDialogTitle() {
		return "Sencha Eclipse Plugin - Activate"
	}

	@Override
	protected String getHeaderTitle() {
		"Activate your Sencha Eclipse Plugin"
	}

	@Override
	protected String getHeaderMessage() {
		if (LicenseService.instance.hasExpired()) {
			"Sencha Eclipse Plugin Evaluation copy expired.\nPlease use purchased activation code to register the plugin."
		} else {
			"Please use purchased activation code to register the plugin"
		}
	}

	@Override
	protected String getConfirmationMessage() {
		// The user is read each time the message is requested, so it reflects LicenseService's
		// state at that moment.
		Messages.bindArgs(Messages.license_activated, LicenseService.instance.licenseUser)
	}

	@Override
	protected Control[] getTabOrder() {
		// These controls are assigned in buildDialog, so they are null until it has run.
		[userNameField, passwordField, authCodeField, statsSection, linkSection] as Control[]
	}

	@Override
	protected Composite buildDialog(Composite composite) {

		// Columns are label, input and links; row 1 places the link section in column 3, and its
		// vertical span keeps that column taken in the next three rows.
		def gridLayout = new GridLayout(3, false)
		composite.setLayout(gridLayout)
		composite.layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false)

		def userLabel = new Label(composite, SWT.NONE)
		userLabel.text = 'Sencha Forum ID:'
		userNameField = new Text(composite, SWT.SINGLE | SWT.BORDER)
		GridData userNameGD = new GridData()
		userNameGD.horizontalAlignment = SWT.FILL
		userNameGD.grabExcessHorizontalSpace = true
		userNameField.setLayoutData(userNameGD)

		//links to login and purchase
		linkSection = new Composite(composite, SWT.NONE)
		def groupGD = new GridData()
		// Covers all four rows (forum ID, password, activation code, statistics), so the later
		// rows need only two cells each.
		groupGD.verticalSpan = 4
		groupGD.horizontalAlignment = GridData.FILL
		groupGD.grabExcessHorizontalSpace = true
		groupGD.widthHint = 160
		linkSection.layoutData = groupGD
		linkSection.layout = new GridLayout(1, false)

		// The dialog closes first, and asyncExec defers opening the login dialog until the current
		// event has been handled.
		def listener = {
			close()
			Display.default.asyncExec {
				new LicenseLoginDialog().open()
			}
		}

		createLinkWidget(linkSection, Messages.activate_switch_user, listener)
		createLinkWidget(linkSection, Messages.activate_purchase)

		def passLabel = new Label(composite, SWT.NONE)
		passLabel.text = 'Password:'
		passwordField = new Text(composite, SWT.PASSWORD | SWT.BORDER)
		GridData passwordGD = new GridData()
		passwordGD.horizontalAlignment = SWT.FILL
		passwordGD.grabExcessHorizontalSpace = true
		passwordField.setLayoutData(passwordGD)

		def authCodeLabel = new Label(composite, SWT.NONE)
		authCodeLabel.text = 'Activation Code:'
		authCodeField = new Text(composite, SWT.SINGLE | SWT.BORDER)
		GridData authCodeGD = new GridData()
		authCodeGD.horizontalAlignment = SWT.FILL
		authCodeGD.grabExcessHorizontalSpace = true
		authCodeField.setLayoutData(authCodeGD)

		// Empty filler in the label column, so the statistics section lines up under the input
		// fields.
		new Label(composite, SWT.NONE)
		// allow statistics
		statsSection = new Composite(composite, SWT.NONE)
		def statsGD = new GridData()
		statsGD.horizontalAlignment = GridData.FILL
		statsGD.grabExcessHorizontalSpace = true
		statsSection.layoutData = statsGD
		def statsGDLayout = new GridLayout(2, false)
		// Zero margin aligns the checkbox with the left edge of the text fields above it.
		statsGDLayout.marginWidth = 0
		statsSection.layout = statsGDLayout
		allowStatsCB = new Button(statsSection, SWT.CHECK | SWT.RIGHT)
		allowStatsCB.text = Messages.license_send_stats
		// Statistics sending starts opted in.
		allowStatsCB.selection = true
		createLinkWidget(statsSection, Messages.license_see_privacy)

		composite
	}
}
