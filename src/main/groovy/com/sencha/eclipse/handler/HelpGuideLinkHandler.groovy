/*
 * Help link handler that opens the plugin guide page, tracked under the name "Guide Link".
 */
package com.sencha.eclipse.handler

class HelpGuideLinkHandler extends AbstractHelpLinkHandler {

	@Override
	String getHelpUrl() {
		return "http://docs.vendor.example/ide_plugins/eclipse_ide_plugin.html"
	}

	@Override
	String getFeatureName() {
		return "Guide Link"
	}
}
