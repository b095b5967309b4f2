/*
 * Keeps the Tern servers in step with the workspace: a JavaScript file added or changed in a
 * Sencha project is sent to its server, a removed one is dropped from it, and a Sencha project's
 * server is started when the project opens and stopped when it closes or is deleted.
 */
package com.sencha.eclipse.tern

import com.sencha.eclipse.nature.SenchaNature

import org.eclipse.core.resources.IFile
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.IResourceChangeEvent
import org.eclipse.core.resources.IResourceChangeListener
import org.eclipse.core.resources.IResourceDelta

class TernResourceChangeListener implements IResourceChangeListener {

    @Override
    void resourceChanged(IResourceChangeEvent event) {
        if (event.resource instanceof IProject) {
            // PRE_CLOSE and PRE_DELETE name the project that is going away
            TernUtil.instance.stop(event.resource)
        } else if (event.delta) {
            event.delta.accept { IResourceDelta delta -> visit(delta) }
        }
    }

    private boolean visit(IResourceDelta delta) {
        IResource resource = delta.resource
        if (resource instanceof IProject) {
            IProject project = resource
            if ((delta.flags & IResourceDelta.OPEN) && SenchaNature.hasNature(project)) {
                project.open ? TernUtil.instance.start(project) : TernUtil.instance.stop(project)
            }
            return project.open && SenchaNature.hasNature(project)
        }
        if (resource instanceof IFile && resource.fileExtension == TernUtil.JS_EXT) {
            String path = resource.location.toOSString()
            if (delta.kind == IResourceDelta.REMOVED) {
                TernUtil.instance.removeFile(resource.project, path)
            } else if (delta.kind == IResourceDelta.ADDED || (delta.flags & IResourceDelta.CONTENT)) {
                TernUtil.instance.sendFile(resource.project, path, resource.contents.getText(resource.charset))
            }
        }
        return true
    }
}
