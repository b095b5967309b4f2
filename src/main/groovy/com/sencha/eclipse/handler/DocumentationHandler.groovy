/*
 * Command handler that opens documentation for the symbol at the caret. For files in Sencha-nature
 * projects, it sends the current unsaved editor text to a running Tern instance and asks for a
 * documentation URL at the selection offset. It opens that URL in the external browser and records
 * the usage together with the URL. Nothing happens if Tern is not running or returns no URL.
 */
package com.sencha.eclipse.handler

import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.FeatureTracker

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.commands.ExecutionException
import org.eclipse.core.resources.IProject
import org.eclipse.jface.text.IDocument
import org.eclipse.jface.text.ITextSelection
import org.eclipse.ui.IEditorPart
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.handlers.HandlerUtil
import org.eclipse.ui.part.FileEditorInput
import org.eclipse.ui.texteditor.ITextEditor

class DocumentationHandler extends AbstractHandler {

	Object execute(final ExecutionEvent event) throws ExecutionException {
		final FileEditorInput input = HandlerUtil.getActiveEditorInput(event) as FileEditorInput
		final IProject project = input.getFile().getProject()
		if (!SenchaNature.hasNature(project)) {
			return null
		}
		final File currentFile = new File(input.getFile().getLocationURI())
		final IEditorPart editor = HandlerUtil.getActiveEditor(event)
		ITextEditor textEditor = editor.getAdapter(ITextEditor.class)
		IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput())
		String contents = document.get()
		ITextSelection textSelection = editor.getSite().getSelectionProvider().getSelection()
		if (TernUtil.getInstance().isRunning(project)) {
			// The text is sent first so that Tern resolves against it as edited, not against the
			// saved file.
			TernUtil.getInstance().sendFile(project, currentFile.getPath(), contents)
			String url = TernUtil.getInstance().getDocumentationUrl(project, currentFile.getPath(), textSelection.getOffset())
			// A null or empty URL is skipped silently, with no status-line message.
			if (url) {
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url))
				FeatureTracker.getInstance().trackFeatureUsage("Doc Lookup", [url: url])
			}
		}
		return null
	}
}
