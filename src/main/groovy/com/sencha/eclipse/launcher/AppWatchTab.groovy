/*
 * Builds the Eclipse launch-configuration tab where a user picks an app directory, a Sencha Cmd
 * directory, a build name and an inspector option. createControl lays out the widgets. Edits to
 * either directory field refresh the dialog and rebuild the build list through updateBuilds.
 * initializeFrom copies stored attributes into the widgets, performApply writes them back, and
 * isValid checks the directories in a fixed order. Listeners added before the app directory field
 * exists are queued until a later call finds it.
 */
package com.sencha.eclipse.launcher

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.CmdUtil

import groovy.transform.PackageScope

import java.util.ArrayList
import java.util.List

import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab
import org.eclipse.swt.SWT
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.DirectoryDialog
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Text

class AppWatchTab extends AbstractLaunchConfigurationTab {
  /**
   * Attribute keys read by initializeFrom and written by performApply.
   */
  static final String APP_DIR = "APP_DIR"          // debug attr
  static final String CMD_DIR = "CMD_DIR"          // debug attr
  static final String BUILD = "BUILD"              // debug attr
  static final String ENABLE_INSPECTOR = "ENABLE_INSPECTOR"      // debug attr
  
  private Text appDir
  private Text cmdDir
  private Button fProjectBrowseButton
  private Label buildLabel
  private Combo builds
  private Label enableInspectorLabel
  private Button enableInspector
  
  @Override
  String getName() {
    return "App Watch"
  }

  @Override
  void createControl(Composite parent) {
    
    Composite composite = new Composite(parent, SWT.NONE)
    setControl(composite)
    GridLayout gridLayout = new GridLayout()
    composite.setLayout(gridLayout)
    
    Group group = new Group(composite, SWT.NONE)
    group.setText("Options")
    // gd makes the group fill the width; the directory fields below get layout data of their own.
    GridData gd = new GridData(GridData.FILL_HORIZONTAL)
    group.setLayoutData(gd)
    GridLayout layout = new GridLayout()
    // Each row has three columns: label, field and Browse button; rows without a button use span2
    // instead.
    layout.numColumns = 3
    group.setLayout(layout)

    Label appDirLabel = new Label(group, SWT.NONE)
    appDirLabel.setText("App Directory:")
    
    appDir = new Text(group, SWT.SINGLE | SWT.BORDER)
    appDir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))
    // The available builds depend on the app directory, so each edit re-checks the dialog and
    // refills the build list.
    appDir.addModifyListener({ 
      updateLaunchConfigurationDialog()
      updateBuilds()
    } as ModifyListener)
    Button appDirBrowse = new Button(group, SWT.PUSH)
    appDirBrowse.setText("Browse...")
    appDirBrowse.addListener(SWT.Selection, { chooseDirectory(appDir, "App Dir") } as Listener)
    
    Label cmdDirLabel = new Label(group, SWT.NONE)
    cmdDirLabel.setText("Sencha Cmd location:")
    
    cmdDir = new Text(group, SWT.SINGLE | SWT.BORDER)
    cmdDir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))
    // These edits also refill the build list, although updateBuilds reads only the app directory
    // text.
    cmdDir.addModifyListener({ 
      updateLaunchConfigurationDialog()
      updateBuilds()      
    } as ModifyListener)
    Button cmdBrowse = new Button(group, SWT.PUSH)
    cmdBrowse.setText("Browse...")
    cmdBrowse.addListener(SWT.Selection, { chooseDirectory(cmdDir, "Sencha Cmd") } as Listener)
    
    buildLabel = new Label(group, SWT.NONE)
    buildLabel.setText("Build Name:")
    GridData span2 = new GridData()
    span2.horizontalSpan = 2
    builds = new Combo(group, SWT.READ_ONLY)
    builds.addModifyListener({ updateLaunchConfigurationDialog() } as ModifyListener)
    builds.setLayoutData(span2)
    
    enableInspectorLabel = new Label(group, SWT.NONE)
    // This empty label fills the first column so the checkbox lines up under the fields.
    enableInspectorLabel.setText("")
    enableInspector = new Button(group, SWT.CHECK | SWT.RIGHT)
    enableInspector.setText("Allow connections from Sencha Inspector")
    enableInspector.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1))
    enableInspector.addListener(SWT.Selection, {
      updateLaunchConfigurationDialog()
    } as Listener)
    
    // This fills the build list for the field's initial empty text; appDir is already created, so
    // the null guard in updateBuilds is not taken.
    updateBuilds()

  }

  @PackageScope
  final void updateBuilds() {
    // Groovy truth treats a null or empty array as false, which hides both the build label and the
    // combo.
    String[] currentBuilds = AppUtil.getAppBuilds(appDir != null ? appDir.getText() : null)
    buildLabel.setVisible(currentBuilds as boolean)
    builds.setVisible(currentBuilds as boolean)
    if (currentBuilds) {
      // setItems clears the selection, so the chosen build is selected again if the new list has it.
      String selected = builds.getText()
      builds.setItems(currentBuilds)
      builds.setText(selected)
      // When nothing is selected, the first build is picked so that a non-empty list never leaves
      // the combo blank.
      if (builds.getSelectionIndex() < 0) {
        builds.select(0) // we need to set a selection
      }
    }
  }

  protected void chooseDirectory(Text textField, String directoryName) {
    DirectoryDialog dialog = new DirectoryDialog(textField.getShell(), SWT.SHEET)
    dialog.setMessage("Select your ${directoryName} directory")
    // Browsing starts from the current field value only when it is non-empty.
    if (textField.getText()) {
      dialog.setFilterPath(textField.getText())
    }
    // open returns null on cancel, and the field then keeps its old text.
    String selectedDirectory = dialog.open()
    if (selectedDirectory) {
      textField.setText(selectedDirectory)
    }
  }

  @Override
  void initializeFrom(ILaunchConfiguration configuration) {
    // Missing attributes fall back to an empty string or false, so a new configuration starts
    // blank.
    appDir.setText(configuration.getAttribute(APP_DIR, ""))
    cmdDir.setText(configuration.getAttribute(CMD_DIR, ""))
    // Setting appDir first fires its modify listener, so the build list already matches the
    // directory when the saved build name is applied.
    builds.setText(configuration.getAttribute(BUILD, ""))
    enableInspector.setSelection(configuration.getAttribute(ENABLE_INSPECTOR, false))
  }

  @Override
  void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // Directory paths are trimmed before storing, but the build name and checkbox state are stored
    // as shown.
    configuration.setAttribute(APP_DIR, appDir.getText()?.trim())
    configuration.setAttribute(CMD_DIR, cmdDir.getText()?.trim())
    configuration.setAttribute(BUILD, builds.getText())
    configuration.setAttribute(ENABLE_INSPECTOR, enableInspector.getSelection())
  }
  
  @Override
  void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
  }
  
  @Override
  boolean isValid(ILaunchConfiguration launchConfig) {
    // The tab's own checks run only if the base class accepts the configuration, and old messages
    // are cleared first so a corrected error disappears.
    boolean result = super.isValid(launchConfig)
    
    if (result) {
      result = false
      setErrorMessage(null)
      setMessage(null)
      // Checks read the widgets and stop at the first failure; for example, a valid app with a
      // blank Cmd field reports the Sencha Cmd location message.
      if (!appDir.getText()) {
        setErrorMessage("App Directory must be specified")
      }  
      else if (!AppUtil.isApp(appDir.getText())) {
        setErrorMessage("Invalid Ext JS or Touch App directory")
      }
      else if(!cmdDir.getText()) {
        setErrorMessage("Sencha Cmd location must be specified")
      }
      else if(!CmdUtil.instance.validateCmdPath(cmdDir.getText())) {
        setErrorMessage("Invalid Sencha Cmd directory")
      }
      else {
        result = true
      }
    }
    
    return result
  }

  
  /**
   * While appDir is null the listener is queued; the first call after it exists attaches the new
   * listener and every queued one, then empties the queue.
   */
  void addModifyListener(ModifyListener listener) {
    if (appDir == null) {
      waitingForAppDirToExist.add(listener)
    } 
    else {
      appDir.addModifyListener(listener)
      for (ModifyListener l in waitingForAppDirToExist) {
        appDir.addModifyListener(l)
      }
      waitingForAppDirToExist.clear()
    }
  }
  
  List<ModifyListener> waitingForAppDirToExist = new ArrayList<ModifyListener>()
  
  @Override
  Image getImage() {
    EclipsePlugin.getSenchaIcon()
  }

}
