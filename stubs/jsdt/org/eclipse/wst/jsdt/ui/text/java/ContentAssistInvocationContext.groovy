/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: the document and caret offset that the
 * editor hands to a completion proposal computer.
 */
package org.eclipse.wst.jsdt.ui.text.java

import org.eclipse.jface.text.IDocument

class ContentAssistInvocationContext {
    final IDocument document
    final int invocationOffset

    ContentAssistInvocationContext(IDocument document, int invocationOffset) {
        this.document = document
        this.invocationOffset = invocationOffset
    }
}
