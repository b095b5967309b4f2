/*
 * Command handler whose execution always throws a RuntimeException wrapping a second
 * RuntimeException, each carrying a test message.
 */
package com.sencha.eclipse.handler

import com.sencha.eclipse.EclipsePlugin

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.commands.ExecutionException

class TestErrorHandler extends AbstractHandler {

	Object execute(final ExecutionEvent event) throws ExecutionException {
		throw new RuntimeException("Vendor Test Mode - Test error", new RuntimeException("Nested Test Exception"))
	}

	@Override
	boolean isEnabled() {
		// Outside development and test mode the handler reports itself disabled, so the workbench
		// keeps the command from running.
		return EclipsePlugin.developmentMode || EclipsePlugin.testMode
	}
}
