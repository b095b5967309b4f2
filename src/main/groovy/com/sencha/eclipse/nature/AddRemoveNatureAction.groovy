/*
 * Menu action that turns the Sencha nature on or off for the project last picked in the workbench,
 * records which change was made, and starts Tern for that project when the nature is added.
 */
package com.sencha.eclipse.nature

import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.FeatureTracker

import org.eclipse.core.resources.IProject
import org.eclipse.jface.action.IAction
import org.eclipse.jface.viewers.ISelection
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ui.IObjectActionDelegate
import org.eclipse.ui.IWorkbenchPart

class AddRemoveNatureAction implements IObjectActionDelegate {
    private IProject selectedProject

    public void run(IAction action) {
        if (SenchaNature.hasNature(selectedProject)) {
            SenchaNature.removeNature(selectedProject)
            FeatureTracker.getInstance().trackFeatureUsage('Remove Sencha Nature')
        } else {
            SenchaNature.addNature(selectedProject)
            FeatureTracker.getInstance().trackFeatureUsage('Add Sencha Nature')
            // Nothing stops Tern on removal in this method. SenchaNature.deconfigure does that
            // when Eclipse removes the nature.
            TernUtil.instance.start(selectedProject)
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Any other selection is ignored, so the last project chosen stays the target.
        if (selection instanceof IStructuredSelection && selection.getFirstElement() instanceof IProject) {
            selectedProject = selection.getFirstElement()
        }
    }

    public void setActivePart(IAction action, IWorkbenchPart workbenchPart) {
    }
}
