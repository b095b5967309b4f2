/*
 * Command handler that jumps from the caret in the active editor to the definition that Tern
 * reports for it. For projects with the Sencha nature, it pushes the unsaved editor text to Tern
 * and asks for the definition at the selection offset. It then opens the reported origin file in
 * an editor, with the start-to-end range selected. When Tern is not running, nothing happens. When
 * no openable file comes back, an error appears on the status line.
 */
package com.sencha.eclipse.handler

import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.util.FeatureTracker

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.commands.ExecutionException
import org.eclipse.core.filesystem.EFS
import org.eclipse.core.filesystem.IFileStore
import org.eclipse.core.resources.IProject
import org.eclipse.jface.text.IDocument
import org.eclipse.jface.text.ITextSelection
import org.eclipse.ui.IEditorPart
import org.eclipse.ui.IWorkbenchPage
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.handlers.HandlerUtil
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.part.FileEditorInput
import org.eclipse.ui.texteditor.ITextEditor

class DefinitionLookupHandler extends AbstractHandler {

	Object execute(final ExecutionEvent event) throws ExecutionException {
		// Both the project and the on-disk path used for Tern come from this workspace file input.
		final FileEditorInput input = HandlerUtil.getActiveEditorInput(event) as FileEditorInput
		final IProject project = input.getFile().getProject()
		// Files in other projects return early, before any Tern call.
		if (!SenchaNature.hasNature(project)) {
			return null
		}
		final File currentFile = new File(input.getFile().getLocationURI())
		final IEditorPart editor = HandlerUtil.getActiveEditor(event)
		ITextEditor textEditor = editor.getAdapter(ITextEditor.class)
		IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput())
		String contents = document.get()
		// Only the selection offset is used later, so the caret position drives the lookup
		// whatever the selection length.
		ITextSelection textSelection = editor.getSite().getSelectionProvider().getSelection()
		if (TernUtil.getInstance().isRunning(project)) {
			// Tern needs the current editor contents before it can resolve the definition at the caret
			TernUtil.getInstance().sendFile(project, currentFile.getPath(), contents)
			def response = TernUtil.getInstance().getDefinition(project, currentFile.getPath(), textSelection.getOffset())
			boolean found = false
			// A missing or empty origin counts as not found, by Groovy truth.
			if (response["origin"]) {
				File fileToOpen = new File(response["origin"] as String)
				// Paths that no longer exist, and directories, fall through to the status-line
				// error.
				if (fileToOpen.exists() && fileToOpen.isFile()) {
					// Opening through a local file store lets the editor show files that lie
					// outside the workspace.
					IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI())
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					ITextEditor newTextEditor = IDE.openEditorOnFileStore(page, fileStore) as ITextEditor
					int start = response["start"] as int
					// Tern gives an end offset, but selectAndReveal needs a length; for example,
					// start 120 and end 135 give length 15.
					int length = (response["end"] as int) - start
					newTextEditor.selectAndReveal(start, length)
					found = true
					// Usage is recorded only after a successful open.
					FeatureTracker.getInstance().trackFeatureUsage("Definition Lookup")
				}
			}
			if (!found) {
				editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage("Current text selection cannot be opened in an editor")

			}
		}
		return null
	}
}
