/*
 * Maps between Eclipse workspace projects, workspace paths and local files. It looks projects up
 * by name or by first path segment, creates and opens projects, and converts paths in both
 * directions. getFullPath builds on getProjectFromFullPath, and getResource expects the file to
 * lie under the project's location.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.nature.SenchaNature

import java.net.URI

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IProjectDescription
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.IWorkspace
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.IPath
import org.eclipse.core.runtime.Path

public class ProjectUtil {
    
    /**
     * Get a project by name.
     * 
     * @param projectName	The project name.
     * @return				An {@link IProject} instance or null.
     */
    public static IProject getProjectByName(String projectName) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace()
        // findMember gives null or a non-project resource for unknown names, and both cases return
        // null here, unlike getProject, which returns a handle even for absent projects.
        IResource resource = workspace.getRoot().findMember(projectName)
        return resource instanceof IProject ? resource : null
    }
	
	/**
	 * Create a project if it does not exist yet, and open it after creation.
	 * 
	 * @param projectName		The project name.
	 * @param location			Its location on the file system.
	 * @param addSenchaNature	Flag. If true will try to set the {@link SenchaNature}
	 * 							in the project description.
	 * 
	 * @return The <code>IProject</code> instance.
	 */
	static IProject createProject(String projectName, URI location, boolean addSenchaNature = true) {
		
		// getProject only yields a handle, and the project may not exist yet.
		IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName)

		// An existing project is neither moved to the given location nor opened.
		if (!newProject.exists()) {
			IProjectDescription desc = newProject.getWorkspace().newProjectDescription(newProject.getName())
			desc.setLocationURI(location)

			//create the new project
			newProject.create(desc, null)

			if (!newProject.isOpen()) {
				newProject.open(null)
			}
		}
		
		// This also runs for existing projects, so the nature is requested even when nothing was
		// created.
		if (addSenchaNature) {
			//set the Sencha nature
			SenchaNature.addNature(newProject)
		}
		return newProject
	}
    
    /**
     * Get a project out of a path.
     * 
     * @param fullPath	The path.
     * @return 			The {@link IProject} instance, which might be null.
     */
    public static IProject getProjectFromFullPath(IPath fullPath) {
        
        // The first segment of a workspace path is the project name, e.g. /app/src/a.js gives app.
        String projectName = fullPath?.segment(0)
        
        if (projectName) {
            // This returns a handle even when no such project exists.
            return ResourcesPlugin.workspace.root.getProject(projectName)
        }
        
        null
    }
    
    /**
     * Get the project containing a file.
     * 
     * @param file		The file.
     * @return 			The {@link IProject} instance, which might be null.
     */
    public static IProject getProjectFromFile(File file) {
        
        if (file?.exists()) {
        	
			Path path = new Path(file.getAbsolutePath())
			// This is null when the location lies outside every workspace project.
			IResource fileForLocation = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path)
			
			return fileForLocation?.project
        }
        
        null
    }
    
    /**
     * Get the full file system path of a resource.
     * 
     * @param fullPath	The full path.
     * @return 			the full path on the file system or null.
     */
    public static String getFullPath(IPath fullPath) {
        
        IProject project = getProjectFromFullPath(fullPath)
        
        if (project == null || project.location == null) {
            return null
        }
        else {
            // Drops the project segment and appends the rest to the project's disk location, e.g.
            // /app/src/a.js with location /home/u/app gives /home/u/app/src/a.js.
            def fullPathRelativeToProject = fullPath.removeFirstSegments(1)
            "${project.location.toPortableString()}/${fullPathRelativeToProject?.toPortableString()}"
        }
    }
	
	static IResource getResource(IProject project, File file) {
		
		IResource resource
		
		if (file?.exists()) {
			String fullPath = Path.fromOSString(file.absolutePath).toPortableString()
			// Removes the project's portable location plus a slash from the file's portable path,
			// e.g. /home/u/app/src/a.js becomes src/a.js.
			String path = fullPath.replace(project.location.toPortableString() + "/", "")
			
			if (file.isDirectory()) {
				resource = project.getFolder(path)
			}
			else {
				resource = project.getFile(path)
			}
		}
		
		// This is null when the file is null or missing.
		resource
	}
}
