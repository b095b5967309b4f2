/*
 * Defines the Sencha project nature and static helpers that add it, remove it or detect it by
 * editing the nature ids in a project's description. Detection also handles closed projects by
 * reading their .project file from disk. Removing the nature makes Eclipse call deconfigure, which
 * stops the Tern server for that project.
 */
package com.sencha.eclipse.nature

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.tern.TernUtil

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IProjectDescription
import org.eclipse.core.resources.IProjectNature
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.Path

/**
 * Implementation of the Sencha project nature
 */
public class SenchaNature implements IProjectNature {

    /**
     * Used as the array element in addNature and removeNature, and matched by equality in
     * hasNature.
     */
    public static final String NATURE_ID = "${EclipsePlugin.PLUGIN_ID}.senchaNature"
    /**
     * Groovy generates getProject and setProject for this property, which satisfy IProjectNature.
     */
    IProject project

    @Override
    public void configure() throws CoreException {
        //called when we apply this nature to our project
    }

    @Override
    public void deconfigure() throws CoreException {
        //called when we unapply this nature from our project
        TernUtil.instance.stop(project)
    }

    //adds nature to our project
    public static void addNature(IProject project) {
        // This guard keeps the id from being added a second time.
        if (!hasNature(project)) {
            EclipsePlugin.log("Adding Sencha Nature to ${project.name}")
            IProjectDescription description = project.getDescription()
            String[] natures = description.getNatureIds()
            // Groovy's array plus returns a new array with the id appended at the end.
            natures += NATURE_ID
            description.setNatureIds natures
            // Refreshes the project and its direct children, including .project, so the file is in
            // sync before setDescription writes it.
            project.refreshLocal(IResource.DEPTH_ONE, null)
            project.setDescription(description, null)
        }
    }

    public static void removeNature(IProject project) {
        if (hasNature(project)) {
            EclipsePlugin.log("Removing Sencha Nature from ${project.name}")
            IProjectDescription description = project.getDescription()
            String[] natures = description.getNatureIds()
            // Groovy's array minus removes every occurrence of the id.
            natures -= NATURE_ID
            description.setNatureIds natures
            project.refreshLocal(IResource.DEPTH_ONE, null)
            project.setDescription(description, null)
        }
    }

    //checks if given project has our Sencha nature
    public static boolean hasNature(IProject project) {
        if (project == null) {
            return false
        } else {
            IProjectDescription description = null
            // getDescription fails on a closed project, so the description for a closed project is
            // read from the .project file instead.
            if (project.isOpen()) {
                description = project.getDescription()
            } else {
                //this happens with projects that are closed
                if (project.location) {
                    File projectFile = new File(project.location.toFile(), '.project')
                    if (projectFile.exists()) {
                        try {
                            description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(projectFile.path))
                        } catch (CoreException cex) {
                            // After a load failure, description stays null and the method returns
                            // false.
                            EclipsePlugin.logError("Cannot load .project file to detect Sencha Nature: ${cex.message}")
                        }
                    }
                }
            }

            if (description) {
                // find returns the matching id or null, and Groovy turns that into true or false
                // for the boolean return.
                return description.natureIds.find { it == NATURE_ID }
            }
        }

        // Reached for a null project, or when no description could be read.
        return false
    }
}
