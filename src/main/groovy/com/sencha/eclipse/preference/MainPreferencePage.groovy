/*
 * Builds a workbench preference page with two checkboxes (debug logging and anonymous usage
 * statistics), a label showing the installed backend version, and a link describing the license
 * state. createContents loads the current Preference values into the checkboxes. performOk writes
 * the checkbox states back before the superclass runs. performDefaults resets only the checkboxes,
 * so nothing is stored until OK is pressed. The checkbox fields are shared by these methods, so
 * createContents must run before performDefaults or performOk.
 */
package com.sencha.eclipse.preference

import com.sencha.eclipse.tern.TernInstaller
import com.sencha.eclipse.ui.Messages
import com.sencha.eclipse.ui.license.LicenseDialogUtil
import com.sencha.eclipse.util.LicenseService
import org.eclipse.jface.preference.PreferencePage
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Link
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.IWorkbenchPreferencePage

class MainPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    Button enableDebug
    Button enableTracking
    
    MainPreferencePage() {
    }
        
    /**
     * Initialize w/ workbench; nothing to do here
     */
    public void init(final IWorkbench workbench) {
    }
    
    // Implements PreferencePage's abstract createContents method
    public Control createContents(final Composite parent)
    {
        def group = new Composite(parent, SWT.NONE)
        def gridLayout = new GridLayout()
        // Zero margins keep the controls flush with the area the preference dialog gives the page.
        gridLayout.marginHeight = 0
        gridLayout.marginWidth = 0
        group.setLayout(gridLayout)
 
        enableDebug = new Button(group, SWT.CHECK)
        enableDebug.text = "Enable Debug Logging"
        enableDebug.selection = Preference.DEBUG_LOGGING.getBooleanValue()
        
        enableTracking = new Button(group, SWT.CHECK)
        enableTracking.text = "Enable reporting of anonymous usage statistics to Sencha"
        enableTracking.toolTipText = "If checked, usage statistics will be collected and sent to Sencha to improve the plugin experience. This data is anonymous and does not contain any personal information."
        enableTracking.selection = Preference.ALLOW_ANON_STATS.getBooleanValue()
        
        def ternInfo = new Label(group, SWT.NONE)
        // The Elvis operator shows 'Not Installed' when ternVersion is null or empty.
        ternInfo.text = "Sencha Backend Version: ${TernInstaller.ternVersion ?: 'Not Installed'}"
        
        def lic = LicenseService.instance
        // The closure opens the license dialog when a link in the text is selected. Registered
        // licenses clear it below, so their text has no action.
        def listener = {LicenseDialogUtil.createDialog()}
        def licenseMsg = ""
        if (lic.valid){
            if (lic.isTrial()){
                // For example, 0 days remaining gives the expires-today message, and 5 gives the
                // days-remaining message with "5" bound in.
                def msg = lic.daysRemaining() == 0 ? Messages.license_expirestoday_status : Messages.bindArgs(Messages.license_daysremaining_status, lic.daysRemaining() as String)
                // In time bomb mode the trial message stays empty
                if (!lic.isTimeBombMode()) {
                    // The href value is not checked. Selecting any link in this text runs the
                    // listener.
                    licenseMsg = "${msg}\nThis evaluation copy is for ${lic.licenseUser}\n\n<a href=\"LICENSE_DIALOG\">Activate your copy</a>"
                }
            } else {
                licenseMsg = Messages.bindArgs(Messages.license_current_registered, lic.licenseUser)
                listener = null
            }
        } else {
            // For an invalid license, an expired one gets the time-bomb or the normal expiry
            // notice depending on the mode. Otherwise the registration prompt is shown.
            licenseMsg = lic.hasExpired() ?
                (lic.isTimeBombMode() ? Messages.timebomb_expired_notification : Messages.license_expired_notification) :
                Messages.license_registration_notification 
        }
        
        // The link is created on parent, so it sits beside the returned group rather than inside
        // it.
        def licenseInfo = new Link(parent, SWT.NONE)
        licenseInfo.text = licenseMsg
        
        // A null listener is false in Groovy, so registered licenses get no selection handler.
        // Otherwise the closure is coerced to an SWT Listener.
        if (listener) licenseInfo.addListener(SWT.Selection, listener)
        
        return group
    }
    
    @Override
    protected void performDefaults() {
        super.performDefaults()
        
        // The defaults are debug off and statistics on. These only reach the stored preferences if
        // performOk runs afterwards.
        enableDebug.selection = false
        enableTracking.selection = true
    }
    
    @Override
    public boolean performCancel() {
        // Cancel just delegates, so any checkbox changes are discarded without being stored.
        return super.performCancel()
    }

    @Override
    public boolean performOk() {
        // Both preferences are saved from the checkbox states before the superclass completes the
        // OK handling.
        Preference.DEBUG_LOGGING.setValue(enableDebug.selection)
        Preference.ALLOW_ANON_STATS.setValue(enableTracking.selection)
        
        return super.performOk()
    }
}
