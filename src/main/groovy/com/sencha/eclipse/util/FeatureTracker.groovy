/*
 * Collects feature-usage events as Mixpanel messages and sends them in batches. The public
 * trackFeatureUsage overloads post their work to the SWT display thread and check the
 * anonymous-stats preference. Each event's properties are merged over a fixed set of environment
 * properties that the constructor builds once, and the built message is queued in a synchronized
 * list. A system Job started by the constructor calls processPending on a fixed delay. It sends
 * all queued messages in one delivery and removes them from the queue only when that delivery
 * throws no exception.
 */
package com.sencha.eclipse.util

import com.mixpanel.mixpanelapi.ClientDelivery
import com.mixpanel.mixpanelapi.MessageBuilder
import com.mixpanel.mixpanelapi.MixpanelAPI
import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.tern.TernInstaller

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import org.apache.commons.lang.SystemUtils
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Platform
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.swt.widgets.Display
import org.json.JSONObject

@CompileStatic
class FeatureTracker {

	private List<JSONObject> pendingMPEvents = Collections.synchronizedList(new ArrayList<JSONObject>())
	private static FeatureTracker instance = new FeatureTracker()
	private Map baseProps 
	private String mixpanelToken = PROD_MIXPANEL_TOKEN
	private static final String PROD_MIXPANEL_TOKEN = "PROD_MIXPANEL_TOKEN_PLACEHOLDER"
	private static final String DEV_MIXPANEL_TOKEN = "DEV_MIXPANEL_TOKEN_PLACEHOLDER"
	private boolean devMode = false
	/**
	 * Delay between batch sends: 15 * 1000 = 15000 ms in development mode, otherwise 5 * 60 * 1000
	 * = 300000 ms.
	 */
	private final long PENDING_TIMER_DELAY = (EclipsePlugin.isDevelopmentMode() ? 15 : 5 * 60 ) * 1000

	private FeatureTracker() {
		
		// These values are captured once per session, so license_daysleft does not count down
		// later; it is "N/A" for non-trial licenses.
		baseProps = [
			"plugin_version": EclipsePlugin.getVersion(),
			"ide_name": Platform.getBundle("org.eclipse.platform")?.getHeaders()?.get("Bundle-Name"),
			"ide_version": Platform.getBundle("org.eclipse.platform")?.getHeaders()?.get("Bundle-Version"),
			"os_name": SystemUtils.OS_NAME,
			"os_version": SystemUtils.OS_VERSION,
			"os_arch": SystemUtils.OS_ARCH,
			"java_version": SystemUtils.JAVA_VERSION,
            "tern_version": TernInstaller.getTernVersion(),
			"license_type": LicenseService.getInstance().isTrial() ? "Trial" : "Paid",
			"license_daysleft": LicenseService.getInstance().isTrial() ?  LicenseService.getInstance().daysRemaining() : "N/A"
		]
			
		// Development mode also sends the license user unhashed; see the devMode check in
		// trackMixpanel.
		if (EclipsePlugin.isDevelopmentMode()) {
			devMode = true
			mixpanelToken = DEV_MIXPANEL_TOKEN
			EclipsePlugin.log("Using DEV Mixpanel Token")
		}
		
		// Periodically sends the batched events and reschedules itself
		Job featureTimer = new Job("Sencha Mixpanel Batch Timer") {
			protected IStatus run(IProgressMonitor monitor) {
				FeatureTracker.getInstance().processPending()
				// Rescheduling from inside run keeps the timer repeating; the first run starts
				// right away from the schedule() call below.
				schedule(PENDING_TIMER_DELAY)
				return Status.OK_STATUS
			}
		}
		// A system job is hidden from the progress views.
		featureTimer.setSystem(true)
		featureTimer.schedule()
	}

	public static FeatureTracker getInstance() {
		return instance
	}
	
	public void trackFeatureUsage(String featureName, NewCmdModel model) {
		Display.default.asyncExec {
			
			HashMap props = new HashMap()
			
			if (Preference.ALLOW_ANON_STATS.getBooleanValue()) {
				//Include App specific Environment info
				if (model instanceof NewAppModel) {
					props.put("ext_toolkit", model.getToolkit())
					props.put("ext_theme", model.getTheme())
					props.put("createRunConfig", model.isCreateRunConfiguration() as String)
				}
	
				// cmd_ver is added only when non-empty (Groovy truth), while the SDK name and
				// version are put even when null.
				String cmdVer = CmdUtil.getCmdVersion(model.getCmdDir())
				if (cmdVer) {
					props.put("cmd_ver", cmdVer)
				}
				SdkInfo sdkInfo = SdkUtil.getSdkInfo(model.getSdkDir())
				props.put("ext_sdk_name", sdkInfo?.getName())
				props.put("ext_sdk_ver", sdkInfo?.getVersion())
				// The Map overload posts a second asyncExec and checks the preference again before
				// queueing.
				trackFeatureUsage(featureName, props)
			}
		}
	}
	
	public void trackFeatureUsage(String featureName, Map props) {
		Display.default.asyncExec  {
			
			if (Preference.ALLOW_ANON_STATS.getBooleanValue()) {
				trackMixpanel(featureName, props)
			}
		}
	}
	
	@PackageScope
	final void trackMixpanel(String featureName, Map params) {
		EclipsePlugin.log("Tracking ${featureName}")
	 
		MessageBuilder messageBuilder = new MessageBuilder(mixpanelToken)
		JSONObject props = new JSONObject()
		
		// Base properties go in first, so a caller's param with the same key overwrites them.
		baseProps.each {
			k, v ->  props.put(k as String, v)
		}
		
		if (params != null) {
			params.each {
				k, v ->  props.put(k as String, v)
			}
		}
		
		String user = LicenseService.getInstance().getLicenseUser()
		// A null or empty user is passed through as is; otherwise it is reduced to the first 14
		// characters of its MD5 sum.
		if (user && !devMode) {
			user = CryptoUtil.md5Sum(user.toCharArray()).substring(0,14)
		}
		
		JSONObject event = messageBuilder.event(user, featureName, props)
		
		pendingMPEvents.add(event)
	}
	
	void processPending() {
		// An empty queue is skipped. With stats turned off, queued events stay until stats are
		// turned on again.
		if (Preference.ALLOW_ANON_STATS.getBooleanValue() && pendingMPEvents) {
			EclipsePlugin.log("Processing ${pendingMPEvents.size()} pending feature events")
			ClientDelivery delivery = new ClientDelivery()
			// A copy taken under the list's lock is sent, so the list stays free for new events
			// while the delivery waits on the network, and only the sent events are removed.
			List<JSONObject> sending = new ArrayList<JSONObject>(pendingMPEvents)
			sending.each {
				delivery.addMessage(it)
			}
			MixpanelAPI mixpanel = new MixpanelAPI()
			try {
				mixpanel.deliver(delivery, true)
				// Removed only after delivery succeeds; on failure the same events are retried
				// on the next timer run.
				pendingMPEvents.removeAll(sending)
			} catch (Exception ex) {
				//Events failed to send, leave them in and try later
			}
		}
	}

	// Convenience methods
	
	public void trackFeatureUsage(String featureName) {
		// The cast picks the Map overload; a bare null would be ambiguous with the NewCmdModel
		// overload.
		trackFeatureUsage(featureName, (Map)null)
	}

	private void trackMixpanel(String featureName) {
		trackMixpanel(featureName, null as Map)
	}
}
