/*
 * Creates one Ext JS class file from the wizard's input and opens it in an editor. `init` stores
 * the workbench and selection, `addPages` builds the single page from that selection, and
 * `performFinish` reads the page and its group back. It turns the chosen container into a
 * filesystem path and removes the app namespace from the entered name. It splits what remains into
 * a package and a class name and writes the template output to `<dir>/<ClassName>.js`.
 */
package com.sencha.eclipse.wizard.newclass

import com.sencha.eclipse.model.Template
import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.util.TemplateUtil

import java.util.regex.Matcher

import org.eclipse.core.resources.IFile
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.Path
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.INewWizard
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.IWorkbenchWindow
import org.eclipse.ui.ide.IDE

public class NewClassWizard extends Wizard implements INewWizard {
  private NewClassPage page
  private IWorkbench workbench
  private IStructuredSelection selection

  public NewClassWizard() {
      setWindowTitle("New Ext JS Class")
  }
  
  public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
    this.workbench = workbench
    this.selection = currentSelection
  }

  @Override
  public void addPages() {
    super.addPages()

    page = new NewClassPage("Sencha Ext JS Class Wizard", selection)
    page.setTitle("Create an Ext JS Class")
    page.setDescription("Create an Ext JS Class.")
    addPage(page)
  }
  
  public boolean performFinish() {   
    String pathLoc = ProjectUtil.getFullPath(page.getContainerFullPath())
    NewClassGroup group = page.getWizardGroup() as NewClassGroup
    String namespace = AppUtil.namespaceFor(pathLoc)?.toString() ?: ''
    String newFilePath = page.getFileName()
    // Only a leading namespace is removed; e.g. `MyApp.view.MyAppMain` with namespace `MyApp`
    // becomes `.view.MyAppMain`.
    if(namespace && newFilePath.startsWith(namespace)){
      newFilePath = newFilePath.substring(namespace.length())
    }
    
    // split the remaining path into its package part and the class name
    Matcher matcher = newFilePath =~ "(.*)\\.(.+)"
    // With no dot the whole name is the class and the package stays empty. Otherwise the greedy
    // `(.*)` splits at the last dot, so `.view.Main` gives package `.view` and class `Main`.
    String packageStr = '', className = newFilePath
    if(matcher.matches()){
      String[] m = matcher[0] as String[]
      packageStr = m[1]
      className = m[2]
    }
    
    // The package feeds the directory only when a namespace was found; `.view` becomes `/view`, so
    // the file lands in `pathLoc/view`.
    File classDir = new File(
        namespace ? pathLoc+packageStr.replace('.','/') : pathLoc
    )
    
    if(!classDir.exists()){
      classDir.mkdirs()
    }
    
    File classFile = new File(classDir, "${className}.js")
    
    // `createNewFile` does nothing if the file exists, and the `text` assignment below then
    // replaces its contents.
    classFile.createNewFile()
    
    // The template is picked by the group's type text, and the fully qualified name is rebuilt,
    // e.g. `MyApp.view.Main`; alias is the lowercased class name (`main`).
    classFile.text = TemplateUtil.generateContents(
      Template.valueOfName(group.getType().getText()),
      [
        className : 
            (namespace || packageStr) ? "${namespace}${packageStr}.${className}" : className,
        alias: className.toLowerCase(),
        requires:null,
        viewModel:null,
        controller:null
      ]
    )
  
    IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow()
    // The file was written through `java.io`, so it is refreshed before opening so the workspace
    // sees it.
    if (activeWorkbenchWindow && activeWorkbenchWindow.getActivePage()) {
      IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
        Path.fromOSString(classFile.getPath()))
      file.refreshLocal(IResource.DEPTH_INFINITE, null)
      IDE.openEditor(workbench.getActiveWorkbenchWindow().getActivePage(), file, true)
    }
    
    FeatureTracker.getInstance().trackFeatureUsage("New Class", [class_type : group.getType().getText()])
   
    return true
  }
}
