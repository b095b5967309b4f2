/*
 * Builds the sign-in form of the license registration dialog on the abstract license dialog's
 * fields and hooks. The form is a three-column grid: a label column, an input column, and a link
 * column that spans three rows. The base class reads the overridden getters for the title, header
 * text, tab order and confirmation message. One link closes this dialog and then opens the
 * activation dialog.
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

class LicenseLoginDialog extends AbstractLicenseDialog {

	LicenseLoginDialog(Shell shell = null) {
		super(shell)
	}

	@Override
	protected String getDialogTitle() {
		"Sencha Eclipse Plugin - Register"
	}
	
	@Override
	protected String getHeaderTitle() {
		"Register your Sencha Eclipse Plugin"
	}

	@Override
	protected String getHeaderMessage() {
		"Please sign in with your Sencha Forum ID to register"
	}
	
	@Override
	protected Control[] getTabOrder() {
		// The array holds whatever these inherited fields hold when the method is called, so it
		// lists the widgets only after buildDialog has assigned them.
		[userNameField, passwordField, statsSection, linkSection] as Control[]
	}
	
	@Override
	protected String getConfirmationMessage() {
		// The license user is read from the LicenseService singleton each time the message is
		// requested, not when the dialog is built.
		Messages.bindArgs(Messages.license_registered, LicenseService.instance.licenseUser)
	}
	
	@Override
	protected boolean verifyExpired() {
		return true
	}
	
	@Override
	protected Composite buildDialog(Composite composite) {
		// Placement trace: row 1 is the user label, the user field and linkSection. Row 2 is the
		// password label and password field, with column 3 still taken by linkSection. Row 3 is an
		// empty label and statsSection.
		def gridLayout = new GridLayout(3, false)
		composite.setLayout gridLayout
		composite.layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false)
		
		def userLabel = new Label(composite, SWT.NONE)
		userLabel.text = "Sencha Forum ID:"

		userNameField = new Text(composite, SWT.SINGLE | SWT.BORDER)
		GridData userNameGD = new GridData()
		userNameGD.horizontalAlignment = SWT.FILL
		userNameGD.grabExcessHorizontalSpace = true
		userNameField.setLayoutData(userNameGD)

		linkSection = new Composite(composite, SWT.NONE)
		def groupGD = new GridData()
		// Spanning three rows keeps the link column beside every row, so each later row fills only
		// columns 1 and 2.
		groupGD.verticalSpan = 3
		groupGD.horizontalAlignment = GridData.FILL
		groupGD.grabExcessHorizontalSpace = true
		groupGD.widthHint = 190
		linkSection.layoutData = groupGD
		linkSection.layout = new GridLayout(1, false)

		createLinkWidget(linkSection, Messages.login_activate_link) {
			// The dialog closes first, and asyncExec defers opening the activation dialog until
			// the current click event has finished.
			close()
			Display.default.asyncExec {
				new LicenseActivateDialog().open()
			}
		}
		createLinkWidget(linkSection, Messages.login_register_link)
		createLinkWidget(linkSection, Messages.login_forgot_password_link)

		def passLabel = new Label(composite, SWT.NONE)
		passLabel.text = "Password:"

		passwordField = new Text(composite, SWT.PASSWORD | SWT.BORDER)
		GridData passwordGD = new GridData()
		passwordGD.horizontalAlignment = SWT.FILL
		passwordGD.grabExcessHorizontalSpace = true
		passwordField.setLayoutData(passwordGD)
		// empty cell to keep the grid aligned
		new Label(composite, SWT.NONE)

		statsSection = new Composite(composite, SWT.NONE)
		def statsGD = new GridData()
		statsGD.horizontalAlignment = GridData.FILL
		statsGD.grabExcessHorizontalSpace = true
		statsSection.layoutData = statsGD
		def statsGDLayout = new GridLayout(2, false)
		statsGDLayout.marginWidth = 0
		statsSection.layout = statsGDLayout
		allowStatsCB = new Button(statsSection, SWT.CHECK | SWT.RIGHT)
		allowStatsCB.text = Messages.license_send_stats
		// Sending stats starts opted in.
		allowStatsCB.selection = true

		createLinkWidget(statsSection,
			Messages.license_see_privacy)

		return composite
	}
}
