/*
 * Integration tests that run inside a live workbench through EclipseRunner and check the plug-in's
 * licence gate, its enable and disable cycle, how errors reach the error dialog, the preference
 * page, the property testers, the register, activate and stats dialogs, and the help commands. UI
 * work is passed to ui closures and slow outcomes are polled with waitFor, both statically
 * imported from Workbench. Tests that need a licensed plug-in wrap their body in
 * behindTrialLicence. Tests that switch anonymous stats off set ALLOW_ANON_STATS back to true at
 * their end, because the store is shared by every test in the same workbench.
 */
package com.sencha.eclipse

import static com.sencha.eclipse.test.Workbench.*
import static org.junit.Assert.*

import com.sencha.eclipse.handler.HelpForumLinkHandler
import com.sencha.eclipse.handler.TestErrorHandler
import com.sencha.eclipse.preference.MainPreferencePage
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.property.LicensePropertyTester
import com.sencha.eclipse.property.NaturePropertyTester
import com.sencha.eclipse.property.OpenProjectPropertyTester
import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.test.EclipseRunner
import com.sencha.eclipse.ui.license.LicenseDialogUtil
import com.sencha.eclipse.util.ErrorUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.LicenseService
import com.sencha.eclipse.util.SenchaErrorDialog

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Platform
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.IJobChangeEvent
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.jobs.JobChangeAdapter
import org.eclipse.jface.preference.PreferenceDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Link
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.browser.IWebBrowser
import org.eclipse.ui.browser.IWorkbenchBrowserSupport
import org.eclipse.ui.handlers.IHandlerService
import org.eclipse.ui.dialogs.PreferencesUtil
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(EclipseRunner)
class EclipsePluginIT {

  /**
   * With no licence at start, the register dialog is open, no resource listener is installed, the
   * com.sencha.eclipse activity stays disabled and the isLicensed tester answers false.
   */
  @Test
  void startWithoutLicenceOpensTheLoginDialogAndLeavesThePluginOff() {
    assertNotNull(shell('Sencha Eclipse Plugin - Register'))
    assertNull(EclipsePlugin.default.resourceChangeListener)
    assertFalse(PlatformUI.workbench.activitySupport.activityManager.enabledActivityIds.contains('com.sencha.eclipse'))
    assertFalse(new LicensePropertyTester().test(null, 'isLicensed', null, null))
  }

  @Test
  void enablePluginBehindALicenceRegistersListenerActivityTimerAndTracksTheInstall() {
    behindTrialLicence {
      assertTrue(new LicensePropertyTester().test(null, 'isLicensed', null, null))
      Preference.ALLOW_ANON_STATS.value = true
      // The list is synchronized because job-change notifications can come from threads other than
      // the test's own.
      List scheduled = [].asSynchronized()
      // Records the name of each job scheduled while enablePlugin runs. The listener is removed
      // straight after, so jobs scheduled later do not land in the list.
      def jobs = new JobChangeAdapter() { void scheduled(IJobChangeEvent event) { scheduled << event.job.name } }
      Job.jobManager.addJobChangeListener(jobs)
      ui { EclipsePlugin.default.enablePlugin() }
      Job.jobManager.removeJobChangeListener(jobs)
      // The finally block makes disablePlugin run even when an assertion fails, so later tests
      // start with the plug-in off.
      try {
        assertNotNull(EclipsePlugin.default.resourceChangeListener)
        assertTrue(PlatformUI.workbench.activitySupport.activityManager.enabledActivityIds.contains('com.sencha.eclipse'))
        assertTrue(scheduled.contains('Sencha License Timer'))
        // enablePlugin records the plug-in's version under INSTALLED_VERSION.
        assertEquals('6.0.0', Preference.INSTALLED_VERSION.value)
        // Delivery fails without a network; the event stays queued and the IDE goes on.
        waitFor('the install event') { FeatureTracker.instance.pendingMPEvents.toArray().any { it.toString().contains('Install Plugin') } }
        FeatureTracker.instance.processPending()
        // The event is still queued after processPending tries to send it, so a failed send keeps
        // the event rather than dropping it.
        assertTrue(FeatureTracker.instance.pendingMPEvents.toArray().any { it.toString().contains('Install Plugin') })
      } finally {
        ui { EclipsePlugin.default.disablePlugin() }
      }
      // disablePlugin undoes both effects of enablePlugin: the listener is cleared and the
      // activity is disabled.
      assertNull(EclipsePlugin.default.resourceChangeListener)
      assertFalse(PlatformUI.workbench.activitySupport.activityManager.enabledActivityIds.contains('com.sencha.eclipse'))
    }
  }

  @Test
  void errorsLoggedOnThePlatformReachTheErrorDialog() {
    // An error logged under another bundle still has to bring up the plug-in's error dialog. The
    // test passes only if that shell can be found and closed.
    Platform.getLog(Platform.getBundle('org.eclipse.core.runtime')).log(
      new Status(IStatus.ERROR, 'org.eclipse.core.runtime', 'Something broke', new IllegalStateException('broken')))
    ui { shell('Sencha Eclipse Plugin has encountered an error').close() }
  }

  @Test
  void preferencePageStoresItsValues() {
    // With blockOnOpen false, open() returns at once and the closure hands the dialog back out of
    // the UI thread to the test.
    PreferenceDialog dialog = ui {
      PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, 'com.sencha.eclipse.preference.main', null, null)
      d.blockOnOpen = false
      d.open()
      d
    }
    ui {
      MainPreferencePage page = dialog.selectedPage as MainPreferencePage
      page.enableDebug.selection = true
      page.enableTracking.selection = false
      // okPressed makes the page store its two checkbox values, as the OK button would.
      dialog.okPressed()
    }
    assertTrue(Preference.DEBUG_LOGGING.booleanValue)
    assertFalse(Preference.ALLOW_ANON_STATS.booleanValue)
    // The parent of the bundle's state location holds the per-bundle folders. Reading the prefs
    // file from disk proves that setValue saved the store, not only changed it in memory.
    File stored = Platform.getStateLocation(Platform.getBundle(EclipsePlugin.PLUGIN_ID)).toFile().parentFile
    Properties prefs = new Properties()
    new File(stored, 'org.eclipse.core.runtime/.settings/com.sencha.eclipse.plugin.prefs').withInputStream { prefs.load(it) }
    assertEquals(['true', 'false'], [prefs.DEBUG_LOGGING, prefs.ALLOW_ANON_STATS])
    // Puts tracking back on for later tests that watch tracked events.
    Preference.ALLOW_ANON_STATS.value = true
  }

  @Test
  void propertyTestersAnswerFromTheProjectState() {
    IProject project = ResourcesPlugin.workspace.root.getProject('testers')
    project.create(null)
    project.open(null)
    assertTrue(new OpenProjectPropertyTester().test(project, 'isOpenProject', null, null))
    // The nature tester is given a file and answers from that file's project, which has no natures
    // yet.
    assertFalse(new NaturePropertyTester().test(project.getFile('a.js'), 'hasSenchaNature', null, null))
    def description = project.description
    description.natureIds = [SenchaNature.NATURE_ID] as String[]
    // Adding the nature id to the project description is what turns the same tester to true.
    project.setDescription(description, null)
    assertTrue(new NaturePropertyTester().test(project.getFile('a.js'), 'hasSenchaNature', null, null))
    project.close(null)
    // Once the project is closed, the open-project tester answers false.
    assertFalse(new OpenProjectPropertyTester().test(project, 'isOpenProject', null, null))
    project.delete(true, null)
  }

  @Test
  void errorDialogOnlyForThePluginsOwnErrorsAndReportFallsBackToTheForum() {
    assertFalse(new TestErrorHandler().enabled)
    Throwable ours = null
    // TestErrorHandler reports itself disabled, yet execute still throws. The thrown exception
    // serves as the plug-in's own error in the cases below.
    try { new TestErrorHandler().execute(null) } catch (RuntimeException e) { ours = e }
    Throwable theirs = new IllegalStateException('theirs')
    // With its stack trace emptied, theirs carries no frames at all.
    theirs.stackTrace = [] as StackTraceElement[]
    String title = 'Sencha Eclipse Plugin has encountered an error'
    // Three statuses that must not open the dialog: a foreign error, an error marked with
    // DO_NOT_REPORT_CODE, and a warning even when it carries the plug-in's exception.
    [new Status(IStatus.ERROR, 'x', 'theirs', theirs),
     new Status(IStatus.ERROR, 'x', ErrorUtil.DO_NOT_REPORT_CODE, 'marked', ours),
     new Status(IStatus.WARNING, 'x', 'warning', ours)].each { status ->
      ui { ErrorUtil.handleLog(status, 'x') }
      // The status message is used as the assertion message, so a failure names the case that
      // opened the dialog.
      assertNull(status.message, visibleShell(title))
    }
    // FORCE_REPORT_CODE opens the dialog even for a warning with no exception.
    ErrorUtil.handleLog(new Status(IStatus.WARNING, 'x', ErrorUtil.FORCE_REPORT_CODE, 'forced', null), 'x')
    ui { shell(title).close() }
    ErrorUtil.handleLog(new Status(IStatus.ERROR, 'x', 'ours', ours), 'x')
    def dialog = shell(title)
    // Report does not get the error through in this run, so the 'Unable to send' shell has to
    // appear, and the test closes it.
    ui { (dialog.data as SenchaErrorDialog).buttonPressed(SenchaErrorDialog.REPORT_ID) }
    ui { shell('Unable to send error to Sencha').close() }
  }

  @Test
  void loginDialogChecksTheUserNameAndShowsTheServiceErrorAndStaysOpen() {
    def register = shell('Sencha Eclipse Plugin - Register')
    // The shell's data is the dialog object, and its fields are reached through it on the UI
    // thread.
    def dialog = ui { register.data }
    ui {
      // An empty user name is rejected with its own message before any connection is attempted.
      dialog.userNameField.text = ''
      dialog.passwordField.text = 'secret'
      dialog.okPressed()
      assertEquals('Sencha Forum ID is required', dialog.errorMessage)
      dialog.userNameField.text = 'someone'
      // With a name filled in, the dialog tries the licence service, shows the connection error
      // and stays open.
      dialog.okPressed()
      assertTrue(dialog.errorMessage, dialog.errorMessage.startsWith('An error occurred attempting to connect'))
      assertFalse(register.disposed)
      // enablePlugin is called while no licence is valid. The listener check after cancel shows it
      // installs nothing.
      EclipsePlugin.default.enablePlugin()
      dialog.cancelPressed()
    }
    assertFalse(LicenseService.instance.valid)
    assertNull(EclipsePlugin.default.resourceChangeListener)
    // After cancel, a notification reports the plug-in as disabled, and following its link opens
    // the register dialog again.
    clickNotification('The Sencha Eclipse Plugin is not registered and has been disabled.')
    assertNotNull(shell('Sencha Eclipse Plugin - Register'))
  }

  @Test
  void trialCopyGetsTheActivationDialogAndOnCancelTheDaysLeft() {
    behindTrialLicence {
      // With a trial licence, createDialog opens the activate dialog. Cancelling it shows the days
      // left, and the link reopens activation.
      LicenseDialogUtil.createDialog()
      def activate = shell('Sencha Eclipse Plugin - Activate')
      ui { activate.data.cancelPressed() }
      // The expected text is built from daysRemaining at the moment of the check.
      clickNotification("Sencha Eclipse Plugin Evaluation copy expires in ${LicenseService.instance.daysRemaining()} day(s).")
      def again = shell('Sencha Eclipse Plugin - Activate')
      ui { again.data.close() }
    }
  }

  @Test
  void statsPromptStoresTheAnswerAndThatItWasSeen() {
    // Marks the prompt as unseen before it is shown.
    Preference.SEEN_STATS_PROMPT.value = false
    behindTrialLicence {
      LicenseDialogUtil.displayStatsDialog()
      def prompt = shell('Sencha Eclipse Plugin')
      // Button 1 is the answer that turns tracking off, as the ALLOW_ANON_STATS check after the
      // block shows.
      ui { prompt.data.buttonPressed(1) }
      // The test waits rather than asserting straight away, since the stored answer may land after
      // buttonPressed returns.
      waitFor('the answer') { Preference.SEEN_STATS_PROMPT.booleanValue }
    }
    assertFalse(Preference.ALLOW_ANON_STATS.booleanValue)
    Preference.ALLOW_ANON_STATS.value = true
  }

  @Test
  void helpMenuEntriesAskTheBrowserSupportForTheirPages() {
    List<String> opened = []
    // The map coerced to IWebBrowser collects each URL instead of opening a browser.
    def browser = [openURL: { URL url -> opened << url.toString() }] as IWebBrowser
    def workbench = PlatformUI.workbench
    // Replaces getBrowserSupport on this workbench object through its metaClass, so both help
    // handlers reach the collecting browser.
    workbench.metaClass.getBrowserSupport = { -> [getExternalBrowser: { browser }] as IWorkbenchBrowserSupport }
    try {
      withPluginEnabled {
        IHandlerService handlers = workbench.getService(IHandlerService)
        handlers.executeCommand('com.sencha.eclipse.command.helpGuide', null)
        handlers.executeCommand('com.sencha.eclipse.command.helpForum', null)
      }
    } finally {
      // Setting metaClass to null removes the override, so later tests get the real browser
      // support.
      workbench.metaClass = null
    }
    // The order of the list follows the order of the two executeCommand calls.
    assertEquals(['http://docs.vendor.example/ide_plugins/eclipse_ide_plugin.html', HelpForumLinkHandler.FORUM_URL], opened)
  }

  /** Checks the text of the plug-in's notification and follows its link. */
  private static void clickNotification(String text) {
    def note = shell('Sencha Eclipse Plugin')
    ui {
      // The notification has to carry the plug-in's own icon.
      assertSame(EclipsePlugin.senchaIcon, note.image)
      // controls flattens the widget tree, so the Link is found however deeply it is nested.
      Link link = controls(note).find { it instanceof Link }
      assertTrue(link.text, link.text.startsWith(text))
      // A Selection event runs the link's listeners, as a click would.
      link.notifyListeners(SWT.Selection, new Event())
    }
  }

  /**
   * Depth-first list of all descendants; each Composite comes before its own children, e.g.
   * [group, label, button] for a group holding a label and a button.
   */
  private static List controls(Composite composite) {
    composite.children.collectMany { it instanceof Composite ? [it] + controls(it) : [it] }
  }
}
