/*
 * Base class for the license dialogs. Subclasses supply the form, titles, tab order and
 * confirmation text, while this class fills the title area, checks the credentials, downloads a
 * license under a progress dialog and acts on the result. On OK, validate must pass before the
 * stats preferences are saved and the local license is processed. A valid, unexpired license
 * enables the plugin, and an expired trial can queue an activation dialog. Cancelling and closing
 * the window share one cancel path, which disables the plugin unless a trial is still running.
 */
package com.sencha.eclipse.ui.license

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.ui.Messages
import com.sencha.eclipse.util.LicenseService

import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.jface.dialogs.ProgressMonitorDialog
import org.eclipse.jface.dialogs.TitleAreaDialog
import org.eclipse.jface.operation.IRunnableWithProgress
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Link
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Text
import org.eclipse.ui.PlatformUI

/** abstract class that defines some base functionality and layout for the various license dialogs */

abstract class AbstractLicenseDialog extends TitleAreaDialog {

  /**
   * authCodeField may be left null by a subclass, in which case validate skips the authorization
   * code check and passes a null code to the download.
   */
  protected Text userNameField, passwordField, authCodeField
  /**
   * Optional, because okPressed only stores the stats preference when this checkbox exists, though
   * SEEN_STATS_PROMPT is always set.
   */
  protected Button allowStatsCB
  protected Composite linkSection, statsSection

  AbstractLicenseDialog(Shell shell) {
    // A null shell falls back to the workbench's active shell, which is how the no-argument
    // constructor gets a parent.
    super(shell ?: PlatformUI.workbench.display.activeShell)
  }

  AbstractLicenseDialog() {
    this(null)
  }

  // must override to specify the dialog internals
  protected abstract Composite buildDialog(Composite parent)

  // element titles, etc that change per dialog
  protected abstract String getDialogTitle()
  protected abstract String getHeaderTitle()
  protected abstract String getHeaderMessage()

  // should be set specific to dialog layout, from the controls built by buildDialog
  protected abstract Control[] getTabOrder()

  // confirmation message to show on license validation
  protected abstract String getConfirmationMessage()

  @Override
  boolean isHelpAvailable() { false }

  /** whether to verify license expired when OK pressed */
  protected boolean verifyExpired() { false }

  @Override
  protected Control createDialogArea(Composite parent) {
    super.createDialogArea(parent)
    def composite = new Composite(parent, SWT.NONE)

    title = headerTitle
    message = headerMessage
    titleImage = EclipsePlugin.default.getImage('icons/sencha-logo.png')

    def contents = buildDialog(composite)

    // add the form items to the composite tab order
    contents.tabList = tabOrder
    contents.pack()
    composite
  }

  @Override
  protected void okPressed() {
    if( validate() ) {
      if( allowStatsCB )
        Preference.ALLOW_ANON_STATS.value = allowStatsCB.selection
      Preference.SEEN_STATS_PROMPT.value = true

      def lic = LicenseService.instance
      lic.processLocalLicense()

      // This branch runs only for subclasses that override verifyExpired. asyncExec defers the
      // activation dialog until after this handler has finished and super.okPressed has closed
      // this dialog.
      if(verifyExpired() && lic.hasExpired() && lic.isTrial()) {
        Display.default.asyncExec {
          new LicenseActivateDialog().open()
        }
      }

      if(lic.isValid() && !lic.hasExpired()) {
        if(lic.isTrial()) { LicenseDialogUtil.displayTrialRemainingDialog()
        }
        else { EclipsePlugin.displayMessageDialog(confirmationMessage) }
        EclipsePlugin.default.enablePlugin()
      }
      // The dialog closes only after validation passed. On failure it stays open and shows the
      // error set by validate.
      super.okPressed()
    }
  }

  @Override
  protected void handleShellCloseEvent() {
    processCancel()
    super.handleShellCloseEvent()
  }

  @Override
  protected void cancelPressed() {
    processCancel()
    super.cancelPressed()
  }

  /** Cancel disables the plugin with a relevant notification, unless a trial is still running */
  private void processCancel() {
    def lic = LicenseService.instance
    // A running trial only shows the remaining-trial dialog. An expired trial or a missing license
    // shows a notification that is given a closure to open the activation or login dialog, and
    // then disables the plugin.
    if(lic.isTrial()) {
      if(lic.hasExpired()) {
        LicenseDialogUtil.displayNotification(Messages.license_expired_notification) {
          Display.default.asyncExec {
            new LicenseActivateDialog().open()
          }
        }
        EclipsePlugin.default.disablePlugin()
      }
      else LicenseDialogUtil.displayTrialRemainingDialog()
    }
    else {
      LicenseDialogUtil.displayNotification(Messages.license_registration_notification) {
        Display.default.asyncExec {
          new LicenseLoginDialog().open()
        }
      }
      EclipsePlugin.default.disablePlugin()
    }
  }

  protected void createLinkWidget(Composite parent, String textWithUrl, Listener listener=null) {
    def link = new Link(parent, SWT.NONE)
    link.text = textWithUrl
    // Without a custom listener, the selection event's text, which SWT sets to the clicked
    // anchor's href, is opened in the external browser.
    link.addListener(SWT.Selection, listener ?: { openLink(it.text) })
  }

  protected void openLink(String url) {
    PlatformUI.workbench.browserSupport.externalBrowser.openURL(new URL(url))
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell)
    newShell.text = dialogTitle
  }

  protected boolean validate() {
    errorMessage = null

    // retrieve inputs
    def userName = userNameField.text
    def password = passwordField.text
    def authCode = authCodeField?.text

    if(!userName) {
      errorMessage = 'Sencha Forum ID is required'
      return false
    }
    if(!password) {
      errorMessage = 'Password is required'
      return false
    }
    if (authCodeField && !authCode) {
      errorMessage = 'Authorization Code is required'
      return false
    }

    def downloadError = null

    ProgressMonitorDialog dialog = new ProgressMonitorDialog(parentShell)
    // fork=true runs the download off the UI thread, and cancelable=false hides the cancel button.
    // run blocks until the closure finishes, so downloadError has been set once it is read below.
    dialog.run(true, false, { IProgressMonitor monitor ->
      monitor.beginTask('Downloading License...', IProgressMonitor.UNKNOWN)
      if( EclipsePlugin.testMode )
        EclipsePlugin.log("Using development license URL ${LicenseService.DEV_LICENSE_URL}")
      if( !LicenseService.instance.downloadLicense(userName, password, authCode, EclipsePlugin.testMode) ) {
        downloadError = LicenseService.instance.loginError
      }
      monitor.done()
    } as IRunnableWithProgress)

    // A successful download leaves downloadError null, which clears any earlier error message
    // before returning true.
    errorMessage = downloadError
    if( errorMessage )
      return false

    return true
  }
}
