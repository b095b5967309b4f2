/*
 * Builds the Sencha SDK part of a new-app wizard page and checks the chosen app directory.
 * generateOtherControls creates the sdkGroup container once, and generateSdkGroup refills it
 * whenever the app directory changes. When the directory lies in a workspace, the group shows one
 * radio per workspace SDK; otherwise it shows a plain SDK path field. getSdkPath reads the SdkInfo
 * stored on the selected radio, or else the text field. validateOtherFields rejects directories
 * inside an SDK, inside an existing app, or a second version of a framework's SDK in one
 * workspace.
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.SdkInfo
import com.sencha.eclipse.util.SdkUtil

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Listener

class NewAppGroup extends NewAppProjectGroup {

    Composite sdkGroup
    Listener fieldChangeListener
    /**
     * New layout data for each control that fills two grid columns; layout data is never shared.
     */
    protected static GridData getSpan2() {
        new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1)
    }

    @Override
    void generateOtherControls(final Composite composite, final Listener fieldChangeListener) {
        // Kept so generateSdkGroup can attach it to the radios it rebuilds later from
        // updateAppDirectory.
        this.fieldChangeListener = fieldChangeListener
        createLabel(composite, "Sencha SDK:")

        sdkGroup = new Composite(composite, SWT.NONE)
        GridLayout layout = new GridLayout(1, false)
        layout.marginHeight = 0
        layout.marginWidth = 0
        sdkGroup.setLayout(layout)
        sdkGroup.setLayoutData(span2)
        generateSdkGroup()
        generateToolkitAndTheme(composite, fieldChangeListener)
    }

    @Override
    String getSdkPath() {
        Button selectedButton = getSelectedSdkButton()
        // A workspace radio carries its SdkInfo, so its path wins. The "Add SDK" radio has no
        // data, and with no radio the button is null; both cases fall back to the field text, or
        // null if the field is disabled.
        return selectedButton && selectedButton.getData() ? (selectedButton.getData() as SdkInfo).path : sdkDir.enabled ? sdkDir.text : null
    }

    protected void updateToolkitAndTheme() {
        Button selectedSdk = getSelectedSdkButton()
        if (!sdkDir?.disposed && selectedSdk) {
            // The field and browse button are usable only while the data-less "Add SDK" radio is
            // selected.
            sdkDir.enabled = !selectedSdk.getData()
            sdkBrowse.enabled = !selectedSdk.getData()
        }
        super.updateToolkitAndTheme()
    }

    void updateAppDirectory(final String appDir) {
        if (appDir) {
            this.appDirectory = appDir
            // sdkGroup stays null until generateOtherControls runs, so no controls are built
            // before then.
            if (sdkGroup) {
                generateSdkGroup()
            }
        }
    }

    protected Control[] getOtherControlsOrder() {
        return
    }

    protected boolean validateOtherFields() {
        boolean valid = super.validateOtherFields() && validateSdkField()
        // Each failing check clears the info message, sets an error and returns false, so only the
        // first problem found is shown.
        if (valid && SdkUtil.isInValidSdk(new File(appDirectory))) {
            setMessage null
            setErrorMessage 'You cannot create an app within an SDK directory'
            return false
        }
        else if (valid && (AppUtil.isApp(appDirectory) || AppUtil.isInApp(new File(appDirectory)))) {
            setMessage null
            setErrorMessage 'You cannot create an app within another existing app'
            return false
        }
        else if (valid && AppUtil.isInWorkspace(appDirectory)) {
            // a workspace may hold only one version of each framework's SDK
            String currentFramework = SdkUtil.getSdkInfo(getSdkPath()).getName()
            // A conflict is an SDK with the same framework name at a different path. For example,
            // if the workspace holds an SDK named ext at path A and the user picks an ext SDK at
            // path B, the page shows this error.
            SdkInfo conflictingSdk = SdkUtil.getWorkspaceSdkInfo(appDirectory)?.find{it.getName() == currentFramework && getSdkPath() != it.path}
            if (conflictingSdk) {
                setMessage null
                setErrorMessage "You cannot add another version of the " + currentFramework + " SDK"
                return false
            }
        }

        return valid
    }

    private Button getSelectedSdkButton() {
        return sdkGroup.getChildren().find {it instanceof Button && it.getSelection()}
    }

    private void generateSdkGroup() {
        // Old children are disposed first so that rebuilding for a new directory does not stack
        // duplicate controls.
        sdkGroup.getChildren().each { Control child -> child.dispose() }
        Integer workspaceCnt = 0

        if (!AppUtil.isApp(appDirectory) && AppUtil.isInWorkspace(appDirectory)) {
            SdkUtil.getWorkspaceSdkInfo(appDirectory).each { SdkInfo sdk ->
                Button sdkRadio = new Button(sdkGroup, SWT.RADIO)
                sdkRadio.setText("Use workspace SDK (${sdk.getName()}-${sdk.getVersion()})")
                sdkRadio.addListener(SWT.Selection, {
                    updateToolkitAndTheme()
                } as Listener)
                sdkRadio.addListener(SWT.Selection, getFieldChangeListener())
                // Only the first workspace SDK radio starts selected.
                sdkRadio.setSelection(workspaceCnt == 0)
                sdkRadio.setData(sdk)

                workspaceCnt++
            }
        }
        // With no workspace SDK, only a bare path field is shown and no radio exists.
        if (workspaceCnt == 0) {
            Composite sdkFieldGroup = new Composite(sdkGroup, SWT.NONE)
            GridLayout layout = new GridLayout(2, false)
            layout.marginHeight = 1
            layout.marginWidth = 1
            sdkFieldGroup.setLayout(layout)
            sdkFieldGroup.setLayoutData(span2)

            createSdkField(sdkFieldGroup, false, {updateToolkitAndTheme()}, fieldChangeListener)
        }
        else if (workspaceCnt == 1) {
            Button sdkRadio = new Button(sdkGroup, SWT.RADIO)
            sdkRadio.setText("Add SDK to workspace:")
            sdkRadio.addListener(SWT.Selection, {
                updateToolkitAndTheme()
            } as Listener)
            sdkRadio.addListener(SWT.Selection, fieldChangeListener)

            Composite sdkFieldGroup = new Composite(sdkGroup, SWT.NONE)
            GridLayout layout = new GridLayout(2, false)
            layout.marginHeight = 0
            layout.marginWidth = 0
            sdkFieldGroup.setLayout(layout)
            sdkFieldGroup.setLayoutData(span2)

            createSdkField(sdkFieldGroup, false, {updateToolkitAndTheme()}, fieldChangeListener)
            // Disabled at first because the first workspace radio starts selected.
            sdkDir.setEnabled(false)
            sdkBrowse.setEnabled(false)
        }
        // The group's size changes with its contents, so it and its two ancestors are laid out
        // again.
        sdkGroup.layout()
        sdkGroup.pack()
        sdkGroup.getParent().layout()
        sdkGroup.getParent().getParent().layout()
    }
}
