/*
 * Orders content-assist proposals for the editor, placing SenchaCompletionProposal instances
 * before any other kind and using the JSDT comparator, set to alphabetical order, within each
 * group.
 */
package com.sencha.eclipse.completion

import org.apache.commons.collections.comparators.BooleanComparator
import org.eclipse.jface.text.contentassist.ICompletionProposal
import org.eclipse.wst.jsdt.ui.text.java.AbstractProposalSorter
import org.eclipse.wst.jsdt.ui.text.java.CompletionProposalComparator

public final class SenchaCompletionSorter extends AbstractProposalSorter
{
	CompletionProposalComparator comparator = new CompletionProposalComparator()
	BooleanComparator booleanComparator = new BooleanComparator()

	public SenchaCompletionSorter()
	{
		comparator.setOrderAlphabetically(true)
	}

	// Sencha proposals sort ahead of the others; proposals of the same kind sort alphabetically
	@Override
	public int compare(ICompletionProposal proposal1, ICompletionProposal proposal2)
	{
		boolean isSencha1 = proposal1 instanceof SenchaCompletionProposal
		boolean isSencha2 = proposal2 instanceof SenchaCompletionProposal
		// The booleans are passed swapped: with the default BooleanComparator false sorts before
		// true, so a Sencha proposal1 against a plain proposal2 gives compare(false, true), a
		// negative result that puts proposal1 first.
		return isSencha1 == isSencha2 ? comparator.compare(proposal1, proposal2) : booleanComparator.compare(isSencha2, isSencha1)
	}
}
