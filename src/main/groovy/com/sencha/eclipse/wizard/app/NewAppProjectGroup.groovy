/*
 * Builds the SDK, toolkit and theme fields of the new Ext JS app page and keeps them consistent
 * with the chosen SDK. generateOtherControls adds the SDK field, then the toolkit and theme combos
 * and, when includeOptions is set, two option check boxes. Changes to the SDK or the toolkit rerun
 * updateToolkitAndTheme, which shows or hides the widgets and refills the theme list. Only the
 * first refill, at build time, applies the saved toolkit and theme preferences. includeOptions
 * must be set before the controls are generated, since it decides whether the check boxes exist at
 * all.
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.SdkInfo
import com.sencha.eclipse.util.SdkUtil
import com.sencha.eclipse.wizard.NewCmdGroup

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener

public class NewAppProjectGroup extends NewCmdGroup {
	Combo toolkit
	Combo theme

	Label toolkitLabel
	Label themeLabel
	Button createRunConfig
	Button createAppFolder

	String appDirectory
	boolean includeOptions

	@Override
	public void generateOtherControls(Composite composite, Listener fieldChangeListener) {
		// A new SDK can change which toolkits and themes apply, so an SDK change refreshes both
		// combos as well as notifying the shared field listener.
		createSdkField(composite, true, { updateToolkitAndTheme() }, fieldChangeListener)
		generateToolkitAndTheme(composite, fieldChangeListener)
	}

	protected void generateToolkitAndTheme(Composite composite, Listener fieldChangeListener) {
		toolkitLabel = createLabel(composite,"Toolkit:")
		toolkit = new Combo(composite, SWT.READ_ONLY)
		toolkit.setItems(AppUtil.TOOLKITS)
		toolkit.select(0)
		// The theme list depends on the toolkit, so every toolkit change rebuilds it before the
		// generic field listener runs.
		toolkit.addListener(SWT.Modify, { updateToolkitAndTheme() })
		toolkit.addListener(SWT.Modify, fieldChangeListener)

		GridData span = new GridData()
		span.horizontalSpan = 2
		toolkit.setLayoutData(span)

		themeLabel = createLabel(composite,"Theme:")
		theme = new Combo(composite, SWT.READ_ONLY)
		// The theme combo spans two columns like the toolkit combo, with layout data of its own.
		theme.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1))
		theme.addListener(SWT.Modify, fieldChangeListener)

		if (includeOptions) {
			createLabel(composite,"Options:")
			createRunConfig = new Button(composite, SWT.CHECK | SWT.RIGHT)
			createRunConfig.setText("Create app watch run configuration")
			createRunConfig.setSelection(true)

			// Second Row
			createLabel(composite,"")
			createLabel(composite,"")
			createAppFolder = new Button(composite, SWT.CHECK | SWT.RIGHT)
			createAppFolder.setText("Create folder for app name")
			createAppFolder.setToolTipText("When selected, your app will be created in a subfolder with the same application name.\n\nUncheck this if you want to put your app directly in the parent folder specified above.")
			createAppFolder.setSelection(true)
		}

		// Passing true here lets stored preferences override the defaults once; later calls from
		// the listeners use false and keep the user's choices.
		updateToolkitAndTheme(true)
	}

	@Override
	protected Control[] getOtherControlsOrder() {
		// This sets the tab order. The run-configuration box is added only when includeOptions
		// created it, and the app-folder box is never in the order.
		Control[] order = [ sdkDir, getSdkBrowse(), toolkit, theme ]
		if (createRunConfig) {
			order += createRunConfig
		}
		return order
	}

	@Override
	protected boolean validateOtherFields() {
		// Both the base checks and the SDK path check must pass.
		return super.validateOtherFields() && validateSdkField()
	}

	protected void updateToolkitAndTheme(boolean loadLastUsed = false) {
		// sdk is null when the path does not resolve to an SDK, and a null SDK hides the toolkit.
		SdkInfo sdk = SdkUtil.getSdkInfo(getSdkPath())

		// display toolkit only for version 6 and above, backwards compatibility
		boolean enableToolkit = (sdk && sdk.getMajorVersion() >= 6)
		displayWidget(toolkit, enableToolkit )
		displayWidget(toolkitLabel, enableToolkit)

		String[] themes = []
		if(SdkUtil.isExtJsSdk(sdk)) {
			String currentToolkit = null
			// don't consider the toolkit in older versions
			// also, we want to include the default toolkit from the recently installed sdk
			if (toolkit.getVisible()) {
				currentToolkit = toolkit.getText()
				// intercept and override toolkit if necessary
				if (currentToolkit && loadLastUsed) {
					if (Preference.TOOLKIT.getValue()) {
						currentToolkit = Preference.TOOLKIT.getValue()
						toolkit.setText(currentToolkit)
					}
				}
			}
			// This is read before setItems replaces the list, so the earlier choice can still be
			// restored afterwards.
			String selected = theme.getText()
			displayWidget(themeLabel, true)
			displayWidget(theme, true)
			themes = SdkUtil.getThemeNames(sdk, currentToolkit)
			theme.setItems(themes)
			// default recent theme
			String lastTheme = Preference.THEME.getValue()
			// The saved theme wins only on the first load, and only if this SDK and toolkit offer
			// it.
			if (themes.contains(lastTheme) && loadLastUsed) {
				theme.setText(lastTheme)
				// preserve old selection
			} else {
				// The fallback order is the previous text if the new list has it, then the first
				// default Ext theme found in the new list, then whatever the combo now shows.
				String newSelectedItem = themes.contains(selected) ? selected : AppUtil.DEFAULT_EXT_THEMES.find { themes.contains(it) }
				newSelectedItem = newSelectedItem ? newSelectedItem : theme.getText()
				theme.setText(newSelectedItem)
			}

			// always show the first theme in the list if nothing is chosen
			if(theme.getSelectionIndex() < 0) {
				theme.select(0)
			}
		} else {
			theme.setItems( (String[])[])
		}

		// An empty theme list, such as one from an SDK that is not Ext JS, hides the theme row.
		displayWidget(themeLabel, (themes.length > 0) )
		displayWidget(theme, (themes.length > 0) )
		toolkit.pack()
		theme.pack()
		// one layout for all the rows shown or hidden above
		toolkit.getParent().layout()
	}

	private void displayWidget(Control control, boolean display) {
		// A hidden widget is also excluded from the grid, so it leaves no gap once the page is laid
		// out again.
		GridData gridData = control.getLayoutData() as GridData
		if (!gridData) {
			gridData = new GridData()
			control.setLayoutData(gridData)
		}

		gridData.exclude = !display
		control.setVisible(display)
	}
}
