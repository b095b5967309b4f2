/*
 * Picks which license prompt to show from the license service's timebomb, expiry, trial and
 * validity flags. Each public method queues its dialog through Display.asyncExec, so it can be
 * called off the UI thread and returns before anything appears. The trial reminder's link reopens
 * createDialog through a click closure, and the stats prompt saves the user's answer in
 * preferences.
 */
package com.sencha.eclipse.ui.license

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.util.LicenseService
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.swt.widgets.Display

/**
 * Create the license related dialogs and notifications
 * shown to the user
 */
class LicenseDialogUtil {

    /**
     * Produce an initial dialog depending on the state of the plugin
     *
     * 1. ED in timebomb mode, ED is expired -> just notify the user
     * 2. ED is trial -> show the activation dialog
     * 3. ED is not trial and not valid -> show the login dialog
     */
    static public def createDialog() {
        // asyncExec discards the closure's return value, so callers of createDialog get nothing
        // useful back.
        Display.getDefault().asyncExec {
            LicenseService lic = LicenseService.getInstance()

            // Checked first, so an expired timebomb copy never reaches the activation or login
            // dialogs.
            if (lic.isTimeBombMode() && lic.hasExpired()) {
                displayNotification 'Sencha Eclipse Plugin Evaluation copy has expired.\n\nPlease contact Sencha to purchase a full license.'
                return null
            }

            // Taken with the next check, any trial copy gets the activation dialog whether valid
            // or not, and only an invalid non-trial copy gets the login dialog.
            if (lic.isValid() && lic.isTrial()) return createActivationDialog()
            if (!lic.isValid()) {
                if (lic.isTrial()) return createActivationDialog()
                else return createLoginDialog()
            }

            null // Valid full license, nothing to show
        }
    }

    static public def displayTrialRemainingDialog() {
        LicenseService lic = LicenseService.getInstance()
        // A count of 0 gives "today", and 3 gives "in 3 day(s)".
        def days = lic.daysRemaining() == 0 ? "today" : "in ${lic.daysRemaining()} day(s)"
        def msg =  "Sencha Eclipse Plugin Evaluation copy expires ${days}."
        // The activation link is added only outside timebomb mode, and clicking it runs the
        // closure passed below.
        if (! lic.isTimeBombMode()) {
            msg += "\n\n<a href=\"LICENSE_DIALOG\">Activate your copy</a>"
        }
        displayNotification(msg) { createDialog() }
        null
    }

    static public void displayStatsDialog() {
        LicenseService lic = LicenseService.getInstance()
        def msg = "This Sencha Eclipse plugin is registered to ${lic.getLicenseUser()}"
        // For a trial the registered-user text is replaced, not appended to.
        if (lic.isTrial()) {
            def days = lic.daysRemaining() == 0 ? "today" : "in ${lic.daysRemaining()} day(s)"
            msg =  "Sencha Eclipse Plugin Evaluation copy expires ${days}."
        }
        msg += "\n\nWould you like to enable anonymous usage reporting to Sencha?"
        Display.getDefault().asyncExec {
            int result = new MessageDialog(null, EclipsePlugin.getPluginName(), null, msg,
                    MessageDialog.INFORMATION, ["Yes", "No"] as String[], 0).open()
            // Button index 0 is "Yes", so any other result turns reporting off.
            Preference.ALLOW_ANON_STATS.setValue(result == 0)
            // Recorded whatever the answer was.
            Preference.SEEN_STATS_PROMPT.setValue(true)
            null
        }
    }

    static public void displayNotification(String msg, Closure closure = null) {
        Display.getDefault().asyncExec {
            LinkMessageDialog linkDialog = new LinkMessageDialog(EclipsePlugin.getPluginName(), msg, MessageDialog.INFORMATION)
            if (closure) linkDialog.onClick = closure
            linkDialog.open()
        }
    }

    static private int createLoginDialog() {
        LicenseLoginDialog loginDialog = new LicenseLoginDialog()
        loginDialog.open()
    }

    static private int createActivationDialog() {
        LicenseActivateDialog activateDialog = new LicenseActivateDialog()
        activateDialog.open()
    }
}
