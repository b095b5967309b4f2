/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: a contributed sorter that the editor
 * uses to order the proposals of a content assist session.
 */
package org.eclipse.wst.jsdt.ui.text.java

import org.eclipse.jface.text.contentassist.ICompletionProposal

abstract class AbstractProposalSorter implements Comparator<ICompletionProposal> {
    abstract int compare(ICompletionProposal p1, ICompletionProposal p2)
}
