/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: what the JavaScript editor calls on a
 * contributed completion proposal computer.
 */
package org.eclipse.wst.jsdt.ui.text.java

import org.eclipse.core.runtime.IProgressMonitor

interface IJavaCompletionProposalComputer {
    void sessionStarted()
    List computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor)
    List computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor)
    String getErrorMessage()
    void sessionEnded()
}
