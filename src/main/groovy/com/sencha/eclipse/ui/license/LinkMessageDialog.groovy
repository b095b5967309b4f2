/*
 * Shows a message dialog with a single OK button and no parent shell, and renders its message as a
 * clickable SWT Link instead of a plain label. onClick must be set before the dialog's contents
 * are created. If onClick is set, a click closes the dialog with OK and then runs onClick.
 * Otherwise a click opens the link's event text as a URL in the external browser.
 */
package com.sencha.eclipse.ui.license

import com.sencha.eclipse.EclipsePlugin

import org.eclipse.jface.dialogs.IDialogConstants
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.jface.layout.GridDataFactory
import org.eclipse.jface.window.Window
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Link
import org.eclipse.ui.PlatformUI

class LinkMessageDialog extends MessageDialog {
	public Closure onClick

	LinkMessageDialog(
		String dialogTitle, String dialogMessage, int dialogImageType) {
		super(
			null,
			dialogTitle,
			EclipsePlugin.senchaIcon,
			dialogMessage,
			dialogImageType, ["OK"] as String[], 0)
	}

	@Override
	protected Control createMessageArea(Composite composite) {
		// create message
		def messageText = message
		// With message cleared, MessageDialog creates no label of its own, so the text is not
		// shown twice. The saved copy goes into the Link.
		message = null
		super.createMessageArea(composite)

		// create message label separately
		def link = new Link(composite, getMessageLabelStyle())
		link.setText(messageText)
		if (onClick) {
			// This listener is added before onClick, and SWT runs listeners in the order they were
			// added, so the dialog is already closed with OK when onClick runs.
			link.addListener(SWT.Selection) {
				setReturnCode(Window.OK)
				close()
			}
			link.addListener(SWT.Selection, onClick)
		} else {
			link.addListener(SWT.Selection, {
				PlatformUI.workbench.browserSupport.externalBrowser.openURL(
					new URL(it.text))
			})
		}
		// The hint sets the link's preferred width from the dialog's minimum message-area width in
		// dialog units. It grabs horizontal space only.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT).applyTo(link)
		return composite
	}
}
