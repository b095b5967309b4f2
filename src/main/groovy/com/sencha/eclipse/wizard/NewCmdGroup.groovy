/*
 * Builds the "Ext JS Options" group of a new-project wizard page as a three-column grid of label,
 * text field and browse button rows, starting with the Sencha Cmd location. Text fields are
 * prefilled from stored preferences and report every edit to the page's listener so the page can
 * revalidate. Subclasses add their own rows through generateOtherControls, may call createSdkField
 * for the SDK row, and return controls from getOtherControlsOrder to extend the tab order.
 * validateOtherFields and validateSdkField turn empty or rejected paths into messages and a false
 * result.
 */
package com.sencha.eclipse.wizard

import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.SdkUtil

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Text

abstract class NewCmdGroup extends NewWizardGroup {
    protected Text cmdDir
    protected Text sdkDir
    Button sdkBrowse

    @Override
    public void createControl(Composite composite, Listener fieldChangeListener) {
        Group group = new Group(composite, SWT.NONE)
        GridLayout layout = new GridLayout(3, false)
        group.setLayout(layout)
        group.setText("Ext JS Options")
        group.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL))
        createLabel(group, "Sencha Cmd Location:")
        cmdDir = new Text(group, SWT.BORDER)
        cmdDir.setText(Preference.CMD_DIR.getValue())
        GridData data = new GridData(GridData.FILL_HORIZONTAL)
        cmdDir.setLayoutData(data)
        cmdDir.addListener(SWT.Modify, fieldChangeListener)
        Button cmdBrowse = new Button(group, SWT.PUSH)
        cmdBrowse.setText("Browse...")
        cmdBrowse.addListener(SWT.Selection, {
            chooseDirectory(cmdDir, "Sencha Cmd")
        })
        generateOtherControls(group, fieldChangeListener)
        Control[] controlOrder = [cmdDir, cmdBrowse]
        // Groovy calls getOtherControlsOrder() here. A null or empty array counts as false, so the
        // group keeps its default tab order unless the subclass supplies controls, which are then
        // placed after the Cmd field and its button.
        if (otherControlsOrder) {
            controlOrder = controlOrder + otherControlsOrder
            group.setTabList(controlOrder)
        }
        group.pack()
    }

    String getCmdPath() {
        // Safe navigation returns null until createControl has created the field.
        return cmdDir?.getText()
    }

    String getSdkPath() {
        // Null until a subclass calls createSdkField.
        return sdkDir?.getText()
    }

    @Override
    protected boolean validateOtherFields() {
        // Before createControl there is no field to check, so validation passes. An empty path
        // only sets an informational message, while a path rejected by CmdUtil sets an error
        // message; both make the page invalid.
        if (cmdDir) {
            if (!cmdDir.getText()) {
                setMessage("Sencha Cmd location must be specified")
                return false
            } else if (!CmdUtil.getInstance().validateCmdPath(cmdDir.getText())) {
                setErrorMessage("Invalid Sencha Cmd directory")
                return false
            }
        }
        return true
    }

    @Override
    protected abstract void generateOtherControls(Composite composite, Listener fieldChangeListener)

    protected abstract Control[] getOtherControlsOrder()

    protected void createSdkField(Composite composite, boolean includeLabel, Listener... modifyListeners) {
        if (includeLabel) {
            createLabel(composite, "Sencha SDK:")
        }
        // When called on the group from createControl, the optional label, this field and the
        // button fill one row of its three-column grid.
        sdkDir = new Text(composite, SWT.BORDER)
        sdkDir.setText(Preference.SDK_DIR.getValue())
        GridData data = new GridData(GridData.FILL_HORIZONTAL)
        sdkDir.setLayoutData(data)
        modifyListeners.each { Listener it ->
            sdkDir.addListener(SWT.Modify, it)
        }
        sdkBrowse = new Button(composite, SWT.PUSH)
        sdkBrowse.setText("Browse...")
        sdkBrowse.addListener(SWT.Selection, {
            chooseDirectory(sdkDir, "Sencha SDK")
        })
    }

    protected boolean validateSdkField() {
        if (!getSdkPath()) {
            // Clearing the message first leaves only the error visible.
            setMessage(null)
            setErrorMessage("Sencha SDK must be specified")
            return false
        } else if (!SdkUtil.isValidSdk(getSdkPath())) {
            setMessage(null)
            setErrorMessage("Invalid Sencha SDK directory")
            return false
        }
        return true
    }
}
