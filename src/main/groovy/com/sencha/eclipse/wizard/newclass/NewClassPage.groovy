/*
 * Provides the wizard page for naming a new Ext JS class. It keeps the name's namespace prefix and
 * the Type combo in step with the selected folder. updateFolder runs once the controls exist and
 * again after every event, and it acts only when the container path differs from the last one it
 * handled. validatePage requires that the name contains the folder's namespace, that the project
 * has the Sencha nature and that no matching .js file already exists. It also warns about
 * capitalisation without blocking the page.
 */
package com.sencha.eclipse.wizard.newclass

import com.sencha.eclipse.model.Namespace
import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.util.AppUtil
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.wizard.NewResourceWizardPage
import com.sencha.eclipse.wizard.NewWizardGroup

import java.util.regex.Matcher

import org.eclipse.core.resources.IProject
import org.eclipse.jface.dialogs.IMessageProvider
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Event

public class NewClassPage extends NewResourceWizardPage {

    /**
     * This is the last container path handled by updateFolder. It is null before the first call,
     * so the first call always runs.
     */
    String oldProjectPath = null

    public NewClassPage(String pageName, IStructuredSelection selection) {
        super(pageName, selection)
    }

    public NewWizardGroup createWizardGroup() {
        return new NewClassGroup()
    }

    public String getResourceName() {
        return "class"
    }

    public String getNewFileLabel() {
        return "Class Name:"
    }

    protected String getFileNameRegExp() {
        // The name is word characters and dots ending in a word character, so "MyApp.view.Main"
        // passes and "Main." fails.
        return "^[\\w\\.]*\\w+\$"
    }

    public void createControl(Composite composite) {
        super.createControl(composite)
        // Seeds the name prefix for the initially selected folder.
        updateFolder()
    }

    private void updateFolder() {
        String projectPath = ProjectUtil.getFullPath(this.getContainerFullPath())
        // Skipping an unchanged path stops every keystroke event from rewriting what the user
        // typed.
        if (oldProjectPath == projectPath) {
            return
        }
        Namespace namespace = AppUtil.namespaceFor((String) projectPath)
        String namespaceName = namespace != null ? namespace.toString() : null
        Namespace oldNs = AppUtil.namespaceFor((String) oldProjectPath)
        String oldNamespace = oldNs != null ? oldNs.toString() : null

        (this.wizardGroup as NewClassGroup).updateType(namespaceName)
        // The path is recorded before the name is rewritten. Setting fileName may fire events that
        // re-enter this method, and those calls then exit early.
        oldProjectPath = projectPath
        // The user is moving from a folder with no namespace to one with a namespace "MyApp":
        // "Foo" becomes "MyApp.Foo".
        if (namespaceName && !oldNamespace && this.fileName) {
            this.fileName = "${namespaceName}.${this.fileName}"
            return
        }
        if (namespaceName && oldNamespace && this.fileName) {
            // Every occurrence of the old namespace text is replaced, not only the prefix.
            this.fileName = this.fileName.replace(oldNamespace, namespaceName)
            return
        }
        if (namespaceName && !this.fileName) {
            // An empty name gets "MyApp." so the user types only the class part.
            this.fileName = "${namespaceName}."
            return
        }
        if (!namespaceName && oldNamespace) {
            // The user is leaving a namespace folder, so the "Old." prefix is removed.
            this.fileName = this.fileName.replace("${oldNamespace}.", "")
            return
        }
    }

    public void handleEvent(Event event) {
        super.handleEvent(event)
        updateFolder()
    }

    protected boolean validatePage() {
        boolean valid = super.validatePage()
        if (valid) {
            String projectPath = ProjectUtil.getFullPath(this.getContainerFullPath())
            Namespace namespace = AppUtil.namespaceFor((String) projectPath)
            String namespaceName = namespace != null ? namespace.toString() : null
            if (namespaceName) {
                // class is defined in a namespace location
                if (!this.fileName.contains(namespaceName)) {
                    valid = false
                    this.setErrorMessage("Class namespace doesn't match selected folder")
                }
            } else {
                this.setMessage("Ext JS Namespace not detected in this location, class will be created in this location with no package structure", IMessageProvider.INFORMATION)
            }
            IProject proj = ProjectUtil.getProjectFromFullPath(this.getContainerFullPath())
            // The nature is checked only if the name passed, so the namespace error message is not
            // replaced.
            if (valid && !SenchaNature.hasNature(proj)) {
                valid = false
                this.setErrorMessage("Project ${proj.name} does not have the Sencha Nature")
            }

            if (valid) {
                // if the class will exist in a location defined as a namespace,
                // strip the namespace name from the full fileName
                String newFilePath = this.fileName
                if (namespaceName && newFilePath.startsWith(namespaceName)) {
                    // With namespace "MyApp", "MyApp.view.Main" becomes ".view.Main". The greedy
                    // group then splits it at the last dot into package ".view" and class "Main".
                    newFilePath = newFilePath.substring(namespaceName.length())
                }
                Matcher matcher = newFilePath =~ "(.*)\\.(.+)"
                String packageStr = ""
                String className = newFilePath
                if (matcher.matches()) {
                    String[] match = matcher[0] as String[]
                    packageStr = match[1]
                    className = match[2]
                }
                // The example above resolves to projectPath/view/Main.js. Without a namespace, the
                // package is ignored and the file goes straight into projectPath.
                String path = namespaceName ? projectPath + packageStr.replace(".", "/") : projectPath
                File classFile = new File(path, "${className}.js" as String)
                if (classFile.exists()) {
                    valid = false
                    // Shows the location relative to the project by removing the project's
                    // location from the file path.
                    String relativePath = classFile.path.replace(proj.getLocation().toPortableString(), "")
                    this.setErrorMessage("Class '${className}' already exists in ${relativePath}")
                } else {
                    // These are warnings only, so valid stays true. The lowercase package check
                    // runs only when the class name is capitalised, and the leading dot left by
                    // stripping the namespace matches the allowed characters.
                    if (!(className ==~ "[A-Z].*")) {
                        this.setMessage("Classname '${className}' should start with a capital letter", IMessageProvider.WARNING)
                    } else {
                        if (!(packageStr ==~ "[a-z0-9\\.]*")) {
                            this.setMessage("All namespaces beneath the top-level namespace should be lowercase", IMessageProvider.WARNING)
                        }
                    }
                }
            }
        }
        return valid
    }

}
