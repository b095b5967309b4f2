/*
 * Collects the settings for a new Ext JS app on a single NewAppPage and, on finish, turns them
 * into a NewAppModel that CmdUtil uses to generate the app. The finish step stops Tern for the
 * container's project before generating the app. It then adds the Sencha nature, reveals the
 * workspace project named after the app and records the feature use.
 */
package com.sencha.eclipse.wizard.app

import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.NewAppModel
import com.sencha.eclipse.util.ProjectUtil

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.ui.INewWizard
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard

public class NewAppWizard extends BasicNewResourceWizard implements INewWizard {

  private NewAppPage page

  public NewAppWizard() {
    this.windowTitle = "New Ext JS App"
  }

  public void addPages() {
    super.addPages()

    page = new NewAppPage("Sencha Ext JS App Wizard", this.selection)

    page.title = "Create an Ext JS App"
    page.description = "Create an Ext JS App in the workspace or in an external location."

    addPage(page)
  }

  public boolean performFinish() {
    IProject project = ProjectUtil.getProjectFromFullPath(page.containerFullPath)
    NewAppGroup appGroup = page.wizardGroup as NewAppGroup
    // The trailing slash stays even when no app folder is added. For example, a container
    // "/ws/proj" gives "/ws/proj/", or "/ws/proj/MyApp" when the box is ticked.
    GString pathLoc = "${ProjectUtil.getFullPath(page.containerFullPath)}/"
    if (appGroup.createAppFolder.selection) {
      pathLoc = pathLoc + page.fileName
    }
    NewAppModel model = new NewAppModel()
    model.name = page.fileName
    model.path = pathLoc
    model.cmdDir = appGroup.cmdPath
    model.sdkDir = appGroup.sdkPath
    // set theme and toolkit only if their controls are visible
    model.theme = appGroup.theme?.visible ? appGroup.theme.text : null
    model.toolkit = appGroup.toolkit?.visible ? appGroup.toolkit.text : null
    // A missing checkbox counts as unticked.
    model.createRunConfiguration = appGroup.createRunConfig?.selection ?: false

    TernUtil.getInstance().stop(project)

    CmdUtil.getInstance().generateApp(project, model)

    SenchaNature.addNature(project)

    IProject proj = ResourcesPlugin.workspace.root.getProject(model.name)

    BasicNewResourceWizard.selectAndReveal(proj, PlatformUI.workbench.activeWorkbenchWindow)
    FeatureTracker.getInstance().trackFeatureUsage("New App", model)

    // The wizard always reports success, whatever generation did.
    return true
  }
}
