/*
 * Help link handler that sends the external browser to the plugin's forum page and tracks the
 * visit as "Forum Link".
 */
package com.sencha.eclipse.handler

class HelpForumLinkHandler extends AbstractHelpLinkHandler {

	static final String FORUM_URL = "https://forum.vendor.example/forumdisplay.php?143-Eclipse-Plugin"

	@Override
	String getHelpUrl() {
		return FORUM_URL
	}

	@Override
	String getFeatureName() {
		return "Forum Link"
	}
}
