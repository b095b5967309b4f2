/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: a proposal that replaces a range of
 * the document with its replacement string and leaves the caret after it.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java

import org.eclipse.jface.text.IDocument
import org.eclipse.jface.text.contentassist.ICompletionProposal
import org.eclipse.jface.text.contentassist.IContextInformation
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.graphics.Point

class JavaCompletionProposal implements ICompletionProposal {
    final String replacementString
    final int replacementOffset
    final int replacementLength
    final Image image
    final String displayString
    final int relevance

    JavaCompletionProposal(String replacementString, int replacementOffset, int replacementLength, Image image, String displayString, int relevance) {
        this.replacementString = replacementString
        this.replacementOffset = replacementOffset
        this.replacementLength = replacementLength
        this.image = image
        this.displayString = displayString
        this.relevance = relevance
    }

    void apply(IDocument document) {
        document.replace(replacementOffset, replacementLength, replacementString)
    }

    Point getSelection(IDocument document) {
        new Point(replacementOffset + replacementString.length(), 0)
    }

    String getAdditionalProposalInfo() { null }

    IContextInformation getContextInformation() { null }
}
