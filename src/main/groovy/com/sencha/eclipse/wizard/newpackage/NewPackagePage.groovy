/*
 * Wizard page for naming a new package. It plugs in `NewPackageGroup` for the namespace and type
 * fields. It keeps the namespace copying the capitalized package name while the user types, until
 * the user changes the namespace themselves. On top of the base validation, the chosen container
 * must be an app's packages folder.
 */
package com.sencha.eclipse.wizard.newpackage

import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.wizard.NewResourceWizardPage
import com.sencha.eclipse.wizard.NewWizardGroup

import org.eclipse.core.resources.IProject
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Text

public class NewPackagePage extends NewResourceWizardPage {
  /**
   * Package name as of the previous text event; the namespace still counts as mirroring the name
   * if it equals this value ignoring case.
   */
  private String oldNameValue

  public NewPackagePage(String pageName, IStructuredSelection selection) {
    super(pageName, selection)
  }

  @Override
  public NewWizardGroup createWizardGroup() {
    return new NewPackageGroup()
  }

  @Override
  public String getResourceName() {
    return "package"
  }

  @Override
  public String getNewFileLabel() {
    return "Package Name"
  }

  @Override
  public void handleEvent(Event event) {
    super.handleEvent(event)

    if (event.widget instanceof Text && getWizardGroup()) {
      NewPackageGroup packageGroup = getWizardGroup() as NewPackageGroup

      if (packageGroup.getNamespace()) {
        String namespace = packageGroup.getNamespace().getText()

        // keep the namespace in step with the package name until the user edits it; a namespace
        // typed before any package name is the user's own
        if (!namespace || (oldNameValue != this.getFileName() && oldNameValue?.equalsIgnoreCase(namespace))) {
          // Typing `foo` into an empty namespace sets `Foo`. Then typing `foob` finds old `foo`
          // equal to `Foo` ignoring case and updates it to `Foob`. A user-typed `Core` no longer
          // matches, so it is left alone.
          packageGroup.getNamespace().setText(this.getFileName().capitalize())
        }

        oldNameValue = this.getFileName()
      }
    }
  }

  @Override
  protected String getFileNameRegExp() {
    // The name must start with a word character, then only word characters or hyphens: `my-pkg`
    // passes, `-pkg` and `my.pkg` fail.
    return '^\\w[\\w-]*$'
  }

  @Override
  protected boolean validatePage() {
    boolean valid = super.validatePage()

    // The folder check runs only after base validation passes, so its error never hides an earlier
    // one.
    if (valid) {
      IProject proj = ProjectUtil.getProjectFromFullPath(getContainerFullPath())
      String fullPath = ProjectUtil.getFullPath(getContainerFullPath())
      if (!AppUtil.isPackagesDir(proj, new File(fullPath))) {
        valid = false
        this.setErrorMessage("Packages can only be created in the 'packages' or 'local' folder of an Ext JS App")
      }
    }

    return valid
  }
}
