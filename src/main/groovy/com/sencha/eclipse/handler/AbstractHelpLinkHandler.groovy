/*
 * Base class for command handlers that open a fixed help page in the workbench's external browser
 * and then record the use of that feature. Subclasses supply only the address and the feature
 * name.
 */
package com.sencha.eclipse.handler

import com.sencha.eclipse.util.FeatureTracker

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.core.commands.ExecutionException
import org.eclipse.ui.PlatformUI

abstract class AbstractHelpLinkHandler extends AbstractHandler {

	Object execute(final ExecutionEvent event) throws ExecutionException {
		def url = getHelpUrl()
		def browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
		// A malformed address makes new URL throw, so the tracking call below is skipped.
		browser.openURL(new URL(url))
		FeatureTracker.getInstance().trackFeatureUsage(getFeatureName())
		return null
	}
	
	abstract String getHelpUrl()
	abstract String getFeatureName()
}
