/*
 * Stand-in for the JavaScript Development Tools (JSDT) API: an invocation context in a JavaScript
 * editor, which also knows the compilation unit being edited.
 */
package org.eclipse.wst.jsdt.ui.text.java

import org.eclipse.jface.text.IDocument
import org.eclipse.wst.jsdt.core.IJavaScriptElement

class JavaContentAssistInvocationContext extends ContentAssistInvocationContext {
    final IJavaScriptElement compilationUnit

    JavaContentAssistInvocationContext(IDocument document, int invocationOffset, IJavaScriptElement compilationUnit) {
        super(document, invocationOffset)
        this.compilationUnit = compilationUnit
    }
}
