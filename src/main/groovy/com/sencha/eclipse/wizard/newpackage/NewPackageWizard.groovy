/*
 * Runs the package wizard: one `NewPackagePage` is built from the current selection. On finish,
 * the project, target path, name, namespace and type go to the command utility, which generates
 * the package. It then reveals the workspace project named after the package and records the
 * package type as feature usage.
 */
package com.sencha.eclipse.wizard.newpackage

import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.ProjectUtil

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.ui.INewWizard
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard

public class NewPackageWizard extends BasicNewResourceWizard implements INewWizard {
  private NewPackagePage page

  public NewPackageWizard() {
    setWindowTitle("New Ext JS Package")
  }

  @Override
  public void addPages() {
    super.addPages()

    page = new NewPackagePage("Sencha Ext JS Package Wizard", getSelection())
    page.setTitle("Create an Ext JS Package")
    page.setDescription("Create an Ext JS Package.")
    addPage(page)
  }

  public boolean performFinish() {

    IProject project = ProjectUtil.getProjectFromFullPath(page.getContainerFullPath())
    String pathLoc = ProjectUtil.getFullPath(page.getContainerFullPath())
    NewPackageGroup packageGroup = page.getWizardGroup() as NewPackageGroup
    // The cmd path comes from the shared group; name, namespace and type are passed as the page
    // and combo text.
    CmdUtil.getInstance().generatePackage(project, packageGroup.getCmdPath(),
      pathLoc, page.getFileName(), packageGroup.getNamespace().getText(),
      packageGroup.getType().getText())

    // Looks up the workspace project whose name equals the package name, not the project the
    // package was created in.
    IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(page.getFileName())
    BasicNewResourceWizard.selectAndReveal(proj, PlatformUI.getWorkbench().getActiveWorkbenchWindow())

    FeatureTracker.getInstance().trackFeatureUsage("New Package", [package_type : packageGroup.getType().getText()])

    return true
  }
}
