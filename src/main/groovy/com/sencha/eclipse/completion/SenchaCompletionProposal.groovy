/*
 * Builds one content-assist proposal whose inserted text, icon and relevance depend on whether the
 * backend marked it as Sencha.
 */
package com.sencha.eclipse.completion

import com.sencha.eclipse.EclipsePlugin

import org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProposal

public class SenchaCompletionProposal extends JavaCompletionProposal {
  public SenchaCompletionProposal(String name, int start, int length, boolean isSencha, String insertionText) {
    // Inserts insertionText unless it is null or empty, falling back to the name, while always
    // displaying the name; Sencha entries get relevance 100000 against 90000.
    super(insertionText ?: name, start, length, isSencha ? EclipsePlugin.getSenchaIcon() : EclipsePlugin.getImage("icons/senchacircle.ico"), name, isSencha ? 100000 : 90000)
  }

  public SenchaCompletionProposal(String name, int start, int length, boolean isSencha) {
    this(name, start, length, isSencha, null)
  }
}
