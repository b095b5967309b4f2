/*
 * Drives the view package wizard: it adds one page, and on Finish writes a new folder holding the
 * view and, as the page's checkboxes choose, a ViewModel and a ViewController built from
 * templates. Each helper file is created before the view, so its qualified class name can be
 * listed in the view's requires. The project is then refreshed so the new view file can be
 * selected and revealed. Finally the choices are reported to the feature tracker.
 */
package com.sencha.eclipse.wizard.viewpackage

import com.sencha.eclipse.model.Template
import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.util.TemplateUtil

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.ui.INewWizard
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard

/**
 *
 * This Class is the Sencha View Package Wizard 
 *
 */
public class NewViewPackageWizard extends BasicNewResourceWizard implements INewWizard {

	/**
	 * Created in addPages and read in performFinish, so addPages must run before Finish.
	 */
	private NewViewPackagePage page

    public NewViewPackageWizard() {
		super()
		setWindowTitle("New Ext JS View Package")
	}
	
	/*
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		super.addPages()
		page= new NewViewPackagePage("Sencha Ext JS View Package Wizard", getSelection())
		page.setTitle("Create an Ext JS View Package")
		page.setDescription("Create an Ext JS View Package.")
		addPage(page)
	}

	
	public static String getSubDirPathFor(String viewClassName) {
		// For example, "Main.List" gives "main/list".
		return viewClassName.toLowerCase().replace('.','/')
	}
	
	/*
	 * This method is called when 'Finish' button is pressed in the wizard.
	 * It generates the view, and optionally its view model and view controller, in a new folder.
	 */
	public boolean performFinish() {
		IProject project= ProjectUtil.getProjectFromFullPath(page.getContainerFullPath())
		
		String pathLoc = ProjectUtil.getFullPath(page.getContainerFullPath())
		
		NewViewPackageGroup packageGroup = page.getWizardGroup() as NewViewPackageGroup
		
		String viewClassName = page.getFileName()
		
		String subDirPath = getSubDirPathFor(viewClassName)
		
		// The folder path is the lowercased class name, so "Main" gives a folder "main" and
		// "Main.List" the nested folders "main/list" inside the chosen container.
		File targetDir = new File(pathLoc,subDirPath)
		targetDir.mkdirs()
		
		LinkedList requires = new LinkedList()
					
		
		String viewModel = null
		String controller = null
        if (packageGroup.createViewModel.selection) {
			viewModel = "${viewClassName}Model"
			// create returns the qualified class name, which is collected for the view's requires
			// list.
			requires << create(targetDir, viewModel, Template.VIEW_MODEL, [alias:viewClassName.toLowerCase()])
		}
		if (packageGroup.createViewController.selection) {
			controller = "${viewClassName}Controller"
			requires << create(targetDir, controller, Template.VIEW_CONTROLLER, [alias:viewClassName.toLowerCase()])
		}
		 
		// Each required name is quoted and joined by a comma, a newline and two tabs, so a and b
		// become 'a',\n\t\t'b'. viewModel and controller stay null when their boxes are unchecked.
		create(targetDir, viewClassName, Template.VIEW, [viewModel: viewModel,
											   controller: controller,
											   alias:viewClassName.toLowerCase(),
											   requires: requires.collect {"'$it'"}.join(',\n\t\t')])

		// Refreshing lets the workspace see the files written through java.io before the view file
		// is looked up as a resource.
		project.refreshLocal(IResource.DEPTH_INFINITE,null)
		IResource viewFile = ProjectUtil.getResource(project, new File(targetDir,"${viewClassName}.js"))
		
		selectAndReveal(viewFile)

		
		FeatureTracker.getInstance().trackFeatureUsage("New View Package",[create_model: packageGroup.createViewModel.selection,
																		   create_controller: packageGroup.createViewController.selection])
		
		return true
	}

	private String create(File dir, String name, Template template, Map params) {
		
		// Writes the namespace-qualified name into the caller's map, so the template receives it
		// as className and the same value is returned.
		params.className = AppUtil.namespaceFor(dir).toString() + "." + name
		
		TemplateUtil.generateFile(dir, "${name}.js", template, params)
		return params.get("className") as String
	}	

	
}
