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
	public int compare(ICompletionProposal arg0, ICompletionProposal arg1)
	{
		boolean isSencha1 = arg0 instanceof SenchaCompletionProposal
		boolean isSencha2 = arg1 instanceof SenchaCompletionProposal
		// The booleans are passed swapped: with the default BooleanComparator false sorts before
		// true, so a Sencha arg0 against a plain arg1 gives compare(false, true), a negative
		// result that puts arg0 first.
		return isSencha1 == isSencha2 ? comparator.compare(arg0, arg1) : booleanComparator.compare(isSencha2, isSencha1)
	}
}
