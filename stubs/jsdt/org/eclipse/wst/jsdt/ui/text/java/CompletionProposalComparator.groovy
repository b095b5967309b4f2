/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: orders proposals by relevance, highest
 * first, then by display string; set to alphabetical order it compares the display strings alone.
 */
package org.eclipse.wst.jsdt.ui.text.java

import org.eclipse.jface.text.contentassist.ICompletionProposal

class CompletionProposalComparator implements Comparator<ICompletionProposal> {
    boolean orderAlphabetically = false

    int compare(ICompletionProposal p1, ICompletionProposal p2) {
        if (!orderAlphabetically) {
            int byRelevance = relevance(p2) <=> relevance(p1)
            if (byRelevance) {
                return byRelevance
            }
        }
        return String.CASE_INSENSITIVE_ORDER.compare(p1.displayString ?: '', p2.displayString ?: '')
    }

    private static int relevance(ICompletionProposal proposal) {
        proposal.hasProperty('relevance') ? proposal['relevance'] as int : 0
    }
}
