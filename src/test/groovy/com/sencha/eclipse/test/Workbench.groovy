package com.sencha.eclipse.test

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.util.LicenseService

import org.eclipse.swt.widgets.Shell
import org.eclipse.ui.PlatformUI

/**
 * What the tests that run inside Eclipse share: running code on the UI thread and waiting for what
 * the IDE does in the background.
 */
class Workbench {
  /** Runs the closure on the UI thread and hands back its result or its failure. */
  static <T> T ui(Closure<T> closure) {
    T result = null
    Throwable failure = null
    PlatformUI.workbench.display.syncExec {
      try { result = closure() } catch (Throwable t) { failure = t }
    }
    if (failure) throw failure
    result
  }

  /** Waits until the condition holds, letting the UI thread work meanwhile. */
  static void waitFor(String what, long millis = 30000, Closure<Boolean> condition) {
    long end = System.currentTimeMillis() + millis
    while (!condition()) {
      if (System.currentTimeMillis() > end) throw new AssertionError('Timed out waiting for ' + what)
      sleep(100)
    }
  }

  /** The shell with this title that shows now, or null. */
  static Shell visibleShell(String title) {
    ui { PlatformUI.workbench.display.shells.find { it.visible && it.text == title } }
  }

  /** The open shell with this title, once it shows. */
  static Shell shell(String title) {
    Shell found = null
    waitFor(title) { (found = visibleShell(title)) != null }
    found
  }

  /** Makes the licence a valid trial for the closure's run; the check itself stays as it is. */
  static <T> T behindTrialLicence(Closure<T> closure) {
    LicenseService lic = LicenseService.instance
    lic._currentLicense = [Product: 'Eclipse Plugin 6.x License Trial', Username: 'tester',
                           Expires: (new Date() + 10).format("yyyy-MM-dd'T'HH:mm:ss")]
    lic._valid = true
    try { return closure() } finally {
      lic._currentLicense = null
      lic._valid = false
    }
  }

  /** Runs the closure on the UI thread while a trial licence holds and the plug-in is enabled, as a licensed start leaves it. */
  static <T> T withPluginEnabled(Closure<T> closure) {
    behindTrialLicence {
      ui {
        EclipsePlugin.default.enablePlugin()
        try { return closure() } finally { EclipsePlugin.default.disablePlugin() }
      }
    }
  }
}
