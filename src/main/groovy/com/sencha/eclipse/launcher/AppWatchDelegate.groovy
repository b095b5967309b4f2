/*
 * Starts Sencha Cmd's app watch as an external process from an Eclipse launch configuration, but
 * only when the license is valid. The launch reads the Cmd and app directories, build name and
 * inspector flag from the configuration. It builds the command line, starts it in the app
 * directory and wraps it in a RuntimeProcess subclass tied to the launch. It then polls once a
 * second until the process ends, and stops it if the progress monitor is cancelled. On UNIX,
 * stopping first kills the watch process's children with pkill, using a pid read by reflection.
 */
package com.sencha.eclipse.launcher

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.ui.license.LicenseDialogUtil
import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.LicenseService

import java.lang.reflect.Field

import org.apache.commons.lang.SystemUtils
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.debug.core.DebugException
import org.eclipse.debug.core.ILaunch
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate
import org.eclipse.debug.core.model.RuntimeProcess

class AppWatchDelegate implements ILaunchConfigurationDelegate {

    public static final String APP_WATCH_CONFIG_ID = "com.sencha.eclipse.launcher.appwatch"

    /**
     * A missing attribute gives an empty string, which the build check treats as unset.
     */
    private String getConfig(ILaunchConfiguration config, String configName) {
        return config.getAttribute(configName, "")
    }

    private boolean getBooleanConfig(ILaunchConfiguration config, String configName) {
        return config.getAttribute(configName, false)
    }

    void launch(ILaunchConfiguration config, String mode, ILaunch launch,
        IProgressMonitor monitor) throws CoreException {

        // With an invalid license a dialog is shown and no process is started.
        if (!LicenseService.instance.isValid()) {
            LicenseDialogUtil.createDialog()
            return
        }

        String appDir      = getConfig(config, AppWatchTab.APP_DIR)
        String cmdDir      = getConfig(config, AppWatchTab.CMD_DIR)
        String build       = getConfig(config, AppWatchTab.BUILD)
        boolean inspect    = getBooleanConfig(config, AppWatchTab.ENABLE_INSPECTOR)

        // Unset options become empty-string arguments instead of being dropped, so the command
        // always has five elements; with no inspector and no build it is [exe, 'app', 'watch', '',
        // ''].
        String[] args = [
            CmdUtil.instance.findCmdExecutable(cmdDir),
            'app',
            'watch',
            inspect ? '--inspect' : '',
            build   ? build : ''
        ]

        Process p = new ProcessBuilder(args).directory(new File(appDir)).start()
        SenchaProcess cmdProcess = new SenchaProcess(launch, p, "")
        EclipsePlugin.log("Sencha Cmd App Watch started with PID: " + cmdProcess.pid)
        monitor.beginTask("Running Sencha App Watch", 1)

        FeatureTracker.instance.trackFeatureUsage("Run App Watch", [cmd_ver: CmdUtil.getCmdVersion(cmdDir)])

        // This loop blocks the launch call until the process ends, polling once per second.
        // Cancellation stops the process only if canTerminate allows it.
        while (!cmdProcess.terminated) {
            if (monitor.isCanceled()){
                if (cmdProcess.canTerminate()) {
                    cmdProcess.terminate()
                }
            }
            monitor.worked(100)
            Thread.sleep(1000)
        }
    }

    class SenchaProcess extends RuntimeProcess {
        Process p
        SenchaProcess(ILaunch launch, Process p, String name) {
            super(launch, p, name, null)
            this.p = p
        }

        // Reads the private pid field of the UNIX process implementation
        protected int getPid() {
            // Other platforms give -1, but terminate uses the pid only inside its own UNIX branch.
            if (SystemUtils.IS_OS_UNIX) {
                Field field = p.getClass().getDeclaredField("pid")
                field.setAccessible(true)
                return field.get(p) as int
            } else {
                return -1
            }
        }

        @Override
        void terminate() throws DebugException {
            if (SystemUtils.IS_OS_UNIX) {
                // Kills the child processes of the watch process
                String[] args = ['pkill', '-P', "${pid}"] as String[]
                try {
                    Process pkill = new ProcessBuilder(args).start()
                    // The wait blocks until pkill finishes. A nonzero exit, such as when no child
                    // matched, is only logged.
                    int exitCode = pkill.waitFor()
                    if (exitCode != 0) {
                        EclipsePlugin.logError("App Watch Terminate ${pid} with pkill: ${exitCode}")
                    }
                } catch (Exception ex) {
                    EclipsePlugin.logError("Unable to kill Sencha App Watch with pkill", ex)
                }
            }
            // The watch process itself is then stopped through RuntimeProcess, whether or not
            // pkill succeeded.
            super.terminate()
        }
    }
}
