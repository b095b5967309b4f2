/*
 * Supplies the App Watch launch dialog tabs: the AppWatchTab options followed by the standard
 * CommonTab, whatever the launch mode.
 */
package com.sencha.eclipse.launcher

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup
import org.eclipse.debug.ui.CommonTab
import org.eclipse.debug.ui.ILaunchConfigurationDialog
import org.eclipse.debug.ui.ILaunchConfigurationTab

class AppWatchTabGroup extends AbstractLaunchConfigurationTabGroup {
  @Override
  void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    setTabs([
      new AppWatchTab(), 
      new CommonTab()
    ] as ILaunchConfigurationTab[])
  }
}
