/*
 * Decides which platform log events deserve an error dialog, shows that dialog on the UI thread
 * and, if the user chooses to report, posts a JSON item to Rollbar. handleLog filters events and
 * calls displayError, whose dialog callback calls sendToRollbar. sendToRollbar tries the primary
 * endpoint and then the alternate one, building each payload from createRollbarInfo and
 * traceChain. The two status codes let other code force or suppress a report.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.handler.HelpForumLinkHandler
import com.sencha.eclipse.tern.TernInstaller

import groovy.json.JsonOutput

import org.apache.commons.lang.SystemUtils
import org.apache.http.HttpStatus
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Platform
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.swt.widgets.Display

/**
 * A class that sends error reports to a "black box" server
 * Error reports contain the stack trace, an optional user message, and
 * the version of this plug-in
 */
class ErrorUtil {
	
	private static final String HTTPS_PREFIX = "https://"

	private static final String ROLLBAR_URL = "api.rollbar.com/api/1/item/"
	private static final String ROLLBAR_ALT_URL = "api-alt.rollbar.com/api/1/item/"
	private static final String ROLLBAR_API_KEY="YOUR_ROLLBAR_ACCESS_TOKEN"
	
	private static final int DO_NOT_REPORT_CODE = 91980
	private static final int FORCE_REPORT_CODE = 62011

	/**
	 * Handle log events from the Platform log listener
	 * @param status IStatus describing the log event
	 * @param plugin name of the plugin for this event
	 */
	static void handleLog(final IStatus status, final String plugin) {
		// A FORCE_REPORT_CODE status always passes; otherwise only ERROR severity passes, and only
		// if its code is not DO_NOT_REPORT_CODE. For example, an ERROR with code 91980 is dropped,
		// while a WARNING with code 62011 continues.
		if (status?.getCode() == FORCE_REPORT_CODE || (status.getSeverity() == IStatus.ERROR && status?.getCode() != DO_NOT_REPORT_CODE)) {
			String stackText = getStackTraceText(status.getException())
			// Forced reports skip the package check. Any other event needs a stack trace
			// mentioning the plug-in's package, so a status without an exception (null trace) is
			// dropped here.
			if (status?.getCode() == FORCE_REPORT_CODE || stackText?.contains("com.sencha.eclipse")) {      
				// An exception whose message contains this phrase is silently ignored. A null
				// message makes the safe-navigation chain null, so such errors are still shown.
				if (!status?.getException()?.getMessage()?.contains("No repository found at jar")) {
					displayError("An unexpected error occurred:\n" + status.getMessage() + "\n\n" + "Please report this to Sencha to help improve the plugin.", status.getException(), true)
				}
			}
		}
 	}

	/**
	 * Returns the full printed trace, including any "Caused by" sections, or null when there is no
	 * throwable.
	 */
	static String getStackTraceText(Throwable ex) {
		if (ex) {
			StringWriter errors = new StringWriter()
			ex.printStackTrace(new PrintWriter(errors))
			return errors.toString()
		}
		return null
	}
	
	/**
	 * Displays the error dialog asynchronously and reports the error to Rollbar if the user requests it
	 */
	public static void displayError(String errorMsg, Throwable exception, boolean enableReportMode) {
		// The dialog must run on the SWT UI thread, so this method returns at once and the report
		// decision is handled later inside the closure.
		Display.getDefault().asyncExec({
			int dialogResponse = SenchaErrorDialog.openSenchaError(
				EclipsePlugin.getPluginName() + " has encountered an error",
				errorMsg,
				exception,
				enableReportMode)
							
			// Send to ROLLBAR if the user requested
			if (dialogResponse == SenchaErrorDialog.REPORT_ID && enableReportMode) {
				// The HTTP posts run on the UI thread, so the UI waits until both endpoint
				// attempts finish or one succeeds.
				if(sendToRollbar(exception, errorMsg)){
					new MessageDialog(
						null,
						EclipsePlugin.getPluginName(),
						null,
						"Thank you, your error report has been sent to Sencha.",
						MessageDialog.INFORMATION, [
							"OK"
						] as String[], 0).open()
				} else {
					// The fallback dialog is opened with report mode off, so it cannot trigger
					// another send. The closure is run as a Runnable, so the returned value is
					// discarded.
					return SenchaErrorDialog.openSenchaError(
						"Unable to send error to Sencha",
						EclipsePlugin.getPluginName() + " is unable to report the error to Sencha\n\n" +
						"Please report this to the Sencha forums " + HelpForumLinkHandler.FORUM_URL,
						exception,
						false)
				}
			}
		})
	}
	
	/**
	 * The attempt number selects the endpoint: 0 is primary, 1 is alternate, and 2 or more logs
	 * and gives up. This caps sending at two POSTs per report.
	 */
	private static boolean sendToRollbar(Throwable throwable, String comments, int attempt) {
		String url = null
		switch(attempt){
			case 0:
				url = HTTPS_PREFIX+ROLLBAR_URL
				break
			case 1:
				url = HTTPS_PREFIX+ROLLBAR_ALT_URL
				break
			default:
				EclipsePlugin.log("Unable to send error to Rollbar")
				return false
		}
		
		try{
			final HttpPost post = new HttpPost(url)
			post.setEntity(new StringEntity(JsonOutput.toJson(createRollbarInfo(throwable, comments, url))))
			// The client and the response are closed once it arrives; only its status line is read.
			final CloseableHttpResponse response = HttpClients.createDefault().withCloseable { client -> client.execute(post).withCloseable { it } }
			
			// Only exactly 200 counts as success. Any other status, or a thrown exception, retries
			// with the next attempt number.
			if (response?.getStatusLine()?.getStatusCode() == HttpStatus.SC_OK) {
				EclipsePlugin.log("Error sent to rollbar")
				return true
			} else {
				EclipsePlugin.logError("Could not send to Rollbar - " + response.getStatusLine())
				return sendToRollbar(throwable, comments, ++attempt)
			}
		} catch(Exception e){
			EclipsePlugin.logError("Cannot send to rollbar", e)
			return sendToRollbar(throwable, comments, ++attempt) 
		}
	}
	private static boolean sendToRollbar(Throwable throwable, String comments) {
		return sendToRollbar(throwable,comments,0)
	}
	/**
	 * license_daysleft holds the remaining days only for trial licenses and "n/a" otherwise.
	 */
	private static Map createRollbarInfo(Throwable error, String additionalInfo, String rollbarUrl){
		return [
			"access_token": ROLLBAR_API_KEY,
			"data": [
				"environment": EclipsePlugin.isDevelopmentMode() ? "development" : "production",
				"body": [
					"trace_chain": traceChain(error)
				],
				"code_version": EclipsePlugin.getVersion(),
				"eclipse_product": Platform.getBundle("org.eclipse.platform")?.getHeaders()?.get("Bundle-Name"),
				"eclipse_version": Platform.getBundle("org.eclipse.platform")?.getHeaders()?.get("Bundle-Version"),
				"level": "error",
				"platform": SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH,
				"java_version": SystemUtils.JAVA_VERSION,
				"comments": additionalInfo,
				"tern_version": TernInstaller.getTernVersion(),
				"license_type": LicenseService.getInstance().isTrial() ? "Trial":"Paid",
				"license_daysleft": LicenseService.getInstance().isTrial() ? LicenseService.getInstance().daysRemaining() :"n/a"
			]
		]
	}
	/**
	 * Flattens the cause chain, outermost first. An exception A caused by B gives [A, B], and null
	 * gives an empty list.
	 */
	private static List traceChain(Throwable error){
		List chain = []
		if(error){
			chain << 		["exception": [
					"class": error.getClass().getName(),
					"message": error.getMessage()
				],
				"frames": error.getStackTrace().collect {frame -> 
					return [
						"filename": frame.getFileName(),
						"lineno": frame.getLineNumber(),
						"method": frame.getClassName() + "." + frame.getMethodName()
					] 
				}
			]
			if(error.getCause()){
				chain.addAll(traceChain(error.getCause()))
			}
		}
		return chain
	}
	/**
	 * Getters expose the codes so other classes can create IStatus entries that force or suppress
	 * reporting.
	 */
	public static final int getDO_NOT_REPORT_CODE() {
		return DO_NOT_REPORT_CODE
	}
	public static final int getFORCE_REPORT_CODE() {
		return FORCE_REPORT_CODE
	}
}
