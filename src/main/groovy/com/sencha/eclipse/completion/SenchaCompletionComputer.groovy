/*
 * Supplies JavaScript content-assist proposals by sending the edited document to a backend through
 * TernUtil and turning its JSON reply into SenchaCompletionProposal objects.
 * computeCompletionProposals first checks that the project has the Sencha nature and a valid
 * license, then uploads the whole document text, then asks for completions at the caret offset. It
 * records in two fields whether proposals were found and any connection error, and getErrorMessage
 * reads them afterwards, so it reflects the latest computation. Context information and the
 * session callbacks do nothing.
 */
package com.sencha.eclipse.completion

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.ErrorUtil
import com.sencha.eclipse.util.LicenseService

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.Plugin
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposalComputer
import org.eclipse.wst.jsdt.ui.text.java.JavaContentAssistInvocationContext

public class SenchaCompletionComputer extends Plugin implements IJavaCompletionProposalComputer {

  /**
   * Set true only at the end of a successful pass through computeCompletionProposals; it stays
   * false on an early return or an exception, which makes getErrorMessage report that no
   * completions were found.
   */
  private def hasCompletions = false
  /**
   * Holds the backend connection failure from the latest computation and is cleared at the start
   * of each one.
   */
  private def errorMsg

  public SenchaCompletionComputer() {}

  /** 
   * Overrides the method from IJavaCompletionProposalComputer to add Ext Completions from the Sencha backend
   *
   * @param context the content assist invocation context
   * @param monitor the progress monitor
   * @return list of results
   */
  @Override
  public List computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
    def results = new ArrayList()
    // Both fields are reset on every call so that getErrorMessage describes this invocation, not
    // an earlier one.
    hasCompletions = false
    errorMsg = null

    try {
      String filePath = getFilePath(context)
      IProject project = null

      // Other context types leave project null, and that null goes into the nature check.
      if (context instanceof JavaContentAssistInvocationContext)
        project = context.getCompilationUnit().getResource().getProject()

      if (!SenchaNature.hasNature(project) || !LicenseService.getInstance().isValid()) {
        EclipsePlugin.log("Not completing - project ${project?.getName()} does not have Sencha Nature or License is expired/invalid")
        return new ArrayList()
      }

      // The full current buffer, unsaved edits included, is sent before completions are requested,
      // so the backend works on the text the user sees.
      if (!TernUtil.getInstance().sendFile(project, filePath, context.document.get(0, context.document.length))) {
        errorMsg = "Unable to connect to Sencha backend"
        return results
      }

      def json = TernUtil.getInstance().getCompletions(project, filePath, context.invocationOffset)
      def completions = json["completions"]
      if(completions) {
        // start and end arrive as JSON values and are parsed through String; each proposal
        // replaces end minus start characters, so start 10 and end 13 replace three characters
        // from offset 10.
        def startInt = (json["start"] as String).toInteger()
        def endInt = (json["end"] as String).toInteger()
        // Line breaks are stripped from each name, while the insertion text is passed on
        // unchanged.
        completions.each{ completion ->
          def name = (completion["name"] as String).replace("\n", "")
          results.add(new SenchaCompletionProposal(name, startInt, endInt - startInt, completion["sencha"] as boolean, completion["insertionText"] as String))
        }
      }

      hasCompletions = !results.isEmpty()
    } catch (Exception ex) {
      // Any proposals added before the failure are still returned below, and hasCompletions stays
      // false.
      ErrorUtil.displayError("An unexpected error occurred while attempting to autocomplete.\n\nPlease report this to Sencha to help improve the plugin.", ex, true)
    }
    return results
  }

  /** 
   * Overrides the method from IJavaCompletionProposalComputer to return an empty list
   *
   * @param context the content assist invocation context
   * @param monitor the progress monitor
   * @return list
   */
  @Override
  public List computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor) {
    return new ArrayList()
  }

  /** 
   * Overrides the method from IJavaCompletionProposalComputer to report an invalid license,
   * the last error or the absence of completions
   *
   * @return invalid string or error message string or null
   */
  @Override
  public String getErrorMessage() {
    // The license is checked first, so an expired license hides any connection error or missing
    // completions.
    if (!LicenseService.getInstance().isValid()) {
      return "Sencha Plugin Disabled - License Expired"
    } else if (errorMsg) {
      return errorMsg
    } else if (!hasCompletions) {
      return "No Sencha Completions Found"
    } else {
      return null
    }
  }

  /** 
   * Overrides the method from IJavaCompletionProposalComputer; nothing to do when a session starts
   */
  @Override
  public void sessionStarted() { }

  /** 
   * Overrides the method from IJavaCompletionProposalComputer; nothing to do when a session ends
   */
  @Override
  public void sessionEnded(){ }

  /** 
   * Returns the local file path of the context's compilation unit
   * 
   * @param completion the content assist invocation context
   * @return filePath, or null if it cannot be determined
   */
  private String getFilePath(ContentAssistInvocationContext completion) {
    // A resource that is not a file or has no location URI yields no path.
    if(completion instanceof JavaContentAssistInvocationContext) {
      IResource resource = completion.getCompilationUnit().getResource()
      if (resource.type == IResource.FILE && resource.getLocationURI() != null) {
        return new File(resource.getLocationURI()).getPath()
      }
    } else return null
  }
}
