/*
 * Acts as the plugin's lifecycle hub: start() checks the license, shows the matching dialog, and
 * calls enablePlugin() only when the license is valid. enablePlugin() registers the Tern resource
 * listener, turns on the Sencha workbench activity, starts Tern for open Sencha projects and
 * schedules the trial-expiry job; disablePlugin() undoes the listener, activity and Tern parts.
 * The static plugin field links instance state to the static helpers, and doLog depends on it to
 * reach the platform log. The remaining static methods read bundle metadata, load images and show
 * dialogs, while earlyStartup forwards every platform log entry to ErrorUtil.
 */
package com.sencha.eclipse

import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.tern.TernResourceChangeListener
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.ui.license.LicenseDialogUtil
import com.sencha.eclipse.util.ErrorUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.LicenseService

import groovy.time.Duration
import groovy.time.TimeCategory
import groovy.transform.CompileStatic

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.FileLocator
import org.eclipse.core.runtime.ILogListener
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.Platform
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.jface.resource.ImageDescriptor
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.widgets.Display
import org.eclipse.ui.IStartup
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.activities.IWorkbenchActivitySupport
import org.eclipse.ui.plugin.AbstractUIPlugin
import org.osgi.framework.Bundle
import org.osgi.framework.BundleContext

/**
 * The Sencha eclipse plugin class.
 * This is the central mechanism by which the plugin is enabled and disabled based on license restrictions.
 * This plugin acts as a central location to store basic plugin functions.
 */
@CompileStatic
class EclipsePlugin extends AbstractUIPlugin implements IStartup {
  // The plug-in ID
  static final String PLUGIN_ID = "com.sencha.eclipse.plugin" //$NON-NLS-1$

  // The shared instance
  private static EclipsePlugin plugin

  /**
   * Set only by enablePlugin and cleared by disablePlugin, so the null check there lets
   * disablePlugin run when the plugin was never enabled.
   */
  private TernResourceChangeListener resourceChangeListener

  /**
   * The constructor
   */
  public EclipsePlugin() {
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    super.start(context)
    // Assigned before the first log call so doLog can reach this instance's log; until then
    // messages fall back to println.
    plugin = this
    log(getPluginName() + ' Started')
    if(isTestMode()) {
      displayMessageDialog('Test mode initialized\n\nUsing forum-test URL for licenses')
    }
    if(isDevelopmentMode()) {
      log('Running in development mode with version ' + getVersion())
    }

    // An invalid or missing license only opens the license dialog; enablePlugin is not called, so
    // no listener, activity, Tern server or license timer is set up.
    if(! LicenseService.getInstance().isValid()) {
      log('No license found at ' + LicenseService.getInstance().getLicenseFilePath())
      LicenseDialogUtil.createDialog()
    } else {
      if(LicenseService.getInstance().isTrial()) {
        // Trial and full licenses both show the stats prompt until the preference records that it
        // was seen; only trial users who have seen it get the remaining-days dialog instead.
        if(! Preference.SEEN_STATS_PROMPT.booleanValue) {
          LicenseDialogUtil.displayStatsDialog()
        } else {
          LicenseDialogUtil.displayTrialRemainingDialog()
        }
        enablePlugin()
      } else {
        if(! Preference.SEEN_STATS_PROMPT.booleanValue) {
          LicenseDialogUtil.displayStatsDialog()
        }
        enablePlugin()
      }
    }
  }

  /**
   * Enable the plugin routines and classes.
   */
  void enablePlugin() {
    log('Enabling ' + getPluginName())
    trackPluginStartup()
    resourceChangeListener = new TernResourceChangeListener()
    ResourcesPlugin.workspace.addResourceChangeListener(resourceChangeListener)

    // Enable the Sencha activity
    IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.workbench.activitySupport
    // Works on a copy and assigns it back only when add reports a change, so the enabled set is
    // rewritten only if the Sencha activity was not yet on.
    HashSet enabledActivityIds = new HashSet(workbenchActivitySupport.activityManager.enabledActivityIds)
    if(enabledActivityIds.add('com.sencha.eclipse')) {
      log('Enabling Sencha Activity')
      workbenchActivitySupport.enabledActivityIds = enabledActivityIds
    }
    // Start Tern for open Sencha projects
    ResourcesPlugin.workspace.root.projects.each {IProject proj ->
      if(proj.open && SenchaNature.hasNature(proj)) {
        // Only open projects carrying the Sencha nature get a Tern server at enable time.
        TernUtil.instance.start(proj)
      }
    }

    // Timer to check on trial period
    createLicenseTimer()
  }

  /**
   * Track plugin installation and upgrades
   */
  private void trackPluginStartup() {
    // Send out upgrade or install tracking information if anonymous stats are allowed
    if(Preference.ALLOW_ANON_STATS.booleanValue) {
      // A null stored version counts as a fresh install, a different one as an upgrade carrying
      // the old version, an equal one sends nothing. The version is stored only while stats are
      // allowed, so upgrades made with stats off are reported later against the last stored
      // version.
      if(Preference.INSTALLED_VERSION.value == null) {
        FeatureTracker.instance.trackFeatureUsage('Install Plugin')
      } else if(Preference.INSTALLED_VERSION.value != getVersion()) {
        FeatureTracker.instance.trackFeatureUsage('Upgrade Plugin', [old_version:Preference.INSTALLED_VERSION.value])
      }
      Preference.INSTALLED_VERSION.value = getVersion()
    }
  }

  /**
   * Schedules a job that re-checks a trial license and disables the plugin when it expires.
   */
  private void createLicenseTimer() {
    Job licenseTimer = new Job('Sencha License Timer') {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        log('Running ' + name)
        LicenseService lic = LicenseService.getInstance()
        // Re-reads the local license on every run so expiry is judged against the current time.
        lic.processLocalLicense()  // Force local processing to see if time expired
        // An expired trial disables the plugin and reopens the license dialog; the next condition
        // then fails, so the job is not rescheduled.
        if(lic.isTrial() && lic.hasExpired()) {
          disablePlugin()
          LicenseDialogUtil.createDialog()
        }
        if(lic.isValid() && lic.isTrial() && ! lic.hasExpired()) {
          long delayTime = 1000 * 60 * 60 // Check once per hour
          // In the last day the next run is timed to the expiry moment plus 3 seconds; e.g.
          // expDate 20 minutes away gives 1,200,000 + 3000 = 1,203,000 ms, logged as 1203s,
          // instead of the hourly 3,600,000.
          if(lic.daysRemaining() < 1) {
            Duration duration = TimeCategory.minus(lic.expDate, new Date())
            delayTime = duration.toMilliseconds() + 3000
          }
          log("Setting delay time for $name - ${delayTime/1000}s")
          schedule(delayTime)
        }
        return Status.OK_STATUS
      }
    }

    // Start the license timer
    LicenseService lic = LicenseService.getInstance()
    if(lic.isValid() && lic.isTrial()) {
      // Runs only for a valid trial license, so full licenses never start the job; system jobs are
      // hidden from the progress UI.
      licenseTimer.system = true
      licenseTimer.schedule()
    }
  }

  /**
   * Opposite of enablePlugin(); stops all threads and routines started with plug-in
   */
  void disablePlugin() {
    log('Disabling ' + getPluginName())

    if(resourceChangeListener) {
      ResourcesPlugin.workspace.removeResourceChangeListener(resourceChangeListener)
      resourceChangeListener = null
    }

    // Disable the Sencha activity
    IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.workbench.activitySupport
    // Checked before use here but not in enablePlugin.
    if(workbenchActivitySupport) {
      // Disable the activity
      HashSet enabledActivityIds = new HashSet(workbenchActivitySupport.activityManager.enabledActivityIds)
      if(enabledActivityIds.remove('com.sencha.eclipse')) {
        log('Disabling Sencha Activity')
        workbenchActivitySupport.enabledActivityIds = enabledActivityIds
      }
    }
    // Stops every Tern server TernUtil holds.
    TernUtil.instance.stopAll()
  }

  /**
   * Displays this message in a dialog with the Sencha icon.
   * @param msg the message to display
   */
  public static void displayMessageDialog(String msg) {
    // asyncExec lets callers off the UI thread show the dialog; it has no parent shell, the plugin
    // name as title and a single OK button that is also the default.
    Display.default.asyncExec {
      new MessageDialog(null, pluginName, senchaIcon, msg, MessageDialog.INFORMATION, [ 'OK'] as String[], 0).open()
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    // Cleared before disablePlugin runs, so the log messages it writes go to println rather than
    // the platform log.
    plugin = null
    disablePlugin()
    // Sends queued tracking events before the bundle stops.
    FeatureTracker.instance.processPending()
    super.stop(context)
  }

  /**
   * Returns the shared instance
   * @return the shared instance
   */
  public static EclipsePlugin getDefault() {
    return plugin
  }

  /**
   * Convenience method to log a debug message
   * @param msg message to print
   */
  public static void log(String msg) {
    // Info messages are written only with DEBUG_LOGGING on; logError is not gated.
    if(Preference.DEBUG_LOGGING.booleanValue) {
      doLog(new Status(IStatus.INFO, PLUGIN_ID, msg))
    }
  }
  /**
   * Convenience method to log an error
   * @param msg message to print
   */
  public static void logError(String msg) {
    logError(msg, null)
  }
  /**
   * Convenience method to log an error
   * @param msg message to print
   */
  public static void logError(String msg, Throwable exception) {
    // Errors are recorded at WARNING severity, with the throwable attached when given.
    doLog(new Status(IStatus.WARNING, PLUGIN_ID, msg, exception))
  }

  /**
   * Wraps the logging method and adds error handling
   * @param status Status to log
   */
  private static void doLog(IStatus status) {
    // With no shared instance or no log, the message goes to standard output instead.
    if(getDefault()?.log) getDefault().log.log(status)
    else println('Could not log - ' + status.message)
  }

  /**
   * Returns the plugin's name
   * @return plug-in name
   */
  static String getPluginName() {
    // Returns null when the bundle or its headers are missing; getVersion has no such guard on
    // getBundle.
    return Platform.getBundle(PLUGIN_ID)?.headers?.get(org.osgi.framework.Constants.BUNDLE_NAME)
  }

  /**
   * Returns the plugin's version
   * @return plug-in version
   */
  static String getVersion() {
    return Platform.getBundle(PLUGIN_ID).getVersion()?.toString()
  }

  /**
   * Checks whether running in development mode. Development version will end with '.qualifier' or '-dev', or contain 'DEV_'
   * @return true if currently developing plug-in
   */
  static boolean isDevelopmentMode() {
    boolean devMode = false
    try {
      // E.g. "1.2.0.qualifier" or "1.2.0-dev" gives true; any exception, such as from getVersion,
      // is swallowed and yields false.
      devMode = version.endsWith('.qualifier') || version.endsWith('-dev') || version.contains('DEV_')
    } catch(Exception ex) {}
    return devMode
  }

  /**
   * Check for a test mode via environment variable. To enable, set SENCHA_PLUGIN_TEST = true <p/>
   * Used for testing things like licensing.
   * @return true if test mode variable is set
   */
  static boolean isTestMode() {
    // Only the exact string "true" enables it; "TRUE" or an unset variable gives false.
    return System.getenv('SENCHA_PLUGIN_TEST') == 'true'
  }

  /**
   * Loads the image from the plug-in
   * @param imagePath image name to load from plug-in directories
   * @return Image
   */
  static Image getImage(String imagePath) {
    Bundle bundle = Platform.getBundle(PLUGIN_ID)
    // The path is resolved inside the plugin bundle, and each call creates a new SWT Image, which
    // the caller must dispose.
    URL fileUrl = FileLocator.find(bundle, new Path(imagePath), null)
    ImageDescriptor desc = ImageDescriptor.createFromURL(fileUrl)
    return desc.createImage()
  }

  /**
   * Returns the Sencha icon, one image for every caller that the plug-in's image registry keeps
   * and disposes
   * @return image object
   */
  static synchronized Image getSenchaIcon() {
    if (!getDefault().imageRegistry.get('icons/sencha.ico')) {
      getDefault().imageRegistry.put('icons/sencha.ico', getImage('icons/sencha.ico'))
    }
    getDefault().imageRegistry.get('icons/sencha.ico')
  }

  /**
   * Called immediately after the UI has started. Hooks the error handler into the Eclipse logging service.
   */
  void earlyStartup() {
    // Called after the workbench starts; from then on each status logged on the platform, with the
    // reporting plugin's id, goes to ErrorUtil.handleLog.
    Platform.addLogListener({IStatus status, String plugin ->
      ErrorUtil.handleLog(status, plugin)
    } as ILogListener)
  }
}
