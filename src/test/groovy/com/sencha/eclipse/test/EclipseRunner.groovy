package com.sencha.eclipse.test

import org.eclipse.core.runtime.adaptor.EclipseStarter
import org.junit.runner.Description
import org.junit.runner.Runner
import org.junit.runner.notification.RunNotifier
import org.junit.runners.BlockJUnit4ClassRunner
import org.osgi.framework.Bundle
import org.osgi.framework.wiring.BundleWiring

/**
 * Runs a test class inside the Eclipse IDE that start.sh assembles in target/eclipse: the workbench
 * starts once, with the plug-in and the test classes as its fragment, and each test class is loaded
 * through the plug-in's bundle so it meets the same classes the IDE uses.
 */
class EclipseRunner extends Runner {
  private static Bundle plugin
  private final Runner runner

  EclipseRunner(Class testClass) {
    runner = new BlockJUnit4ClassRunner(start().loadClass(testClass.name))
  }

  Description getDescription() { runner.description }

  void run(RunNotifier notifier) {
    // as inside the IDE, libraries that look up services (groovy-json) find the bundle's own copies
    Thread.currentThread().contextClassLoader = plugin.adapt(BundleWiring).classLoader
    runner.run(notifier)
  }

  private static synchronized Bundle start() {
    if (plugin) return plugin
    File area = new File('target/eclipse-test')
    area.deleteDir()
    Properties config = new Properties()
    new File('target/eclipse/configuration/config.ini').withInputStream { config.load(it) }
    config['osgi.bundles'] += ',reference:file:' + new File('target/test-classes').absolutePath
    config['osgi.configuration.area'] = new File(area, 'configuration').absolutePath
    config['osgi.instance.area'] = new File(area, 'workspace').absolutePath
    config['osgi.parentClassloader'] = 'app'
    config['org.osgi.framework.bootdelegation'] = 'org.junit.*,junit.*,org.hamcrest.*'
    config['eclipse.consoleLog'] = 'true'
    EclipseStarter.initialProperties = config as Map
    Thread.start('workbench') { EclipseStarter.run([] as String[], null) }
    long end = System.currentTimeMillis() + 120000
    Class platformUI = null
    while (!(platformUI?.isWorkbenchRunning() && platformUI.workbench.workbenchWindowCount)) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException('The workbench did not start')
      sleep(200)
      plugin = EclipseStarter.systemBundleContext?.bundles?.find { it.symbolicName == 'com.sencha.eclipse.plugin' }
      platformUI = plugin?.loadClass('org.eclipse.ui.PlatformUI')
    }
    plugin
  }
}
