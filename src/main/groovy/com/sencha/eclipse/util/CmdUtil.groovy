/*
 * Runs the Sencha Cmd command-line tool from Eclipse: it finds the executable in a directory,
 * builds argument lists for generating apps, workspaces and packages, and passes them to a
 * background Job that runs the process and copies its output to the plugin log. After the process
 * exits with code 0, the Job runs the given closures in order and then refreshes the project. App
 * generation can also create one launch configuration per build, and package generation writes the
 * namespace into the new package.json. The generate methods store the chosen directories as
 * preference defaults.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.launcher.AppWatchDelegate
import com.sencha.eclipse.launcher.AppWatchTab
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.tern.TernUtil
import groovy.transform.PackageScope
import org.apache.commons.io.IOUtils
import org.apache.commons.lang.SystemUtils
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.debug.core.DebugPlugin
import org.eclipse.debug.core.ILaunchConfigurationType
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy
import org.eclipse.debug.core.ILaunchManager

class CmdUtil {
    /**
     * Class initialisation creates the single instance; the constructor's assignment stores that
     * same object again.
     */
    private static CmdUtil instance = new CmdUtil()

    private CmdUtil() {
        instance = this
    }

    public static CmdUtil getInstance() {
        instance
    }

    @PackageScope
    final String getExecutableName() {
        SystemUtils.IS_OS_WINDOWS ? 'sencha.exe' : 'sencha'
    }

    /**
     * Looks only at the directory's direct children and returns the full path of the one whose
     * name matches exactly. Returns null when nothing matches or when the path is not a listable
     * directory, because listFiles() then returns null.
     */
    public String findCmdExecutable(String path) {
        def dir = new File(path?.trim())
        dir.listFiles()?.find {
            it.name == executableName
        }?.path
    }

    public void generateApp(IProject project, NewAppModel model) {
        def cmdExec = findCmdExecutable(model.cmdDir)

        if (!cmdExec) {
            return
        }

        // Example: with sdkDir '/sdk', theme 'triton', name 'App', path '/w/App' and toolkit
        // 'classic', the list becomes [sencha, -sdk, /sdk, generate, app, --theme-name, triton,
        // --name, App, --path, /w/App, --classic].
        List params = [cmdExec]
        if (model.sdkDir) {
            params += ['-sdk', model.sdkDir, 'generate', 'app']
        } else {
            params += ['generate', 'app', '-ext']
        }

        if (model.theme) {
            params += ['--theme-name', model.theme]
        }

        params += ['--name', model.name, '--path', model.path]

        // Any other toolkit value adds no toolkit flag.
        if (model.toolkit in ['modern', 'classic']) {
            params.add('--' + model.toolkit)
        }

        // remember the chosen sdk/cmd directories as the new defaults
        Preference.CMD_DIR.value = model.cmdDir
        // SDK_DIR is overwritten even when empty, while theme and toolkit keep their old defaults
        // unless set. All of these are stored before the command runs, so they persist even if it
        // fails.
        Preference.SDK_DIR.value = model.sdkDir
        if (model.theme) {
            Preference.THEME.value = model.theme
        }
        if (model.toolkit) {
            Preference.TOOLKIT.value = model.toolkit
        }

        // Both closures run only after a successful exit: run configurations are created first,
        // then the Tern server is started.
        run(project, 'Generating New Ext JS App', 'Running sencha generate app...', params, {
            if (model.createRunConfiguration)
                createRunConfigurations(model.cmdDir, model.path, model.name)
        }, {
            TernUtil.getInstance().start(project)
        })
    }

    public void generateWorkspace(IProject project, NewCmdModel model) {
        def cmdExec = findCmdExecutable(model.cmdDir)

        if (!cmdExec) {
            return
        }

        // we update the default sdk/cmd directories right away
        Preference.CMD_DIR.value = model.cmdDir

        List params = [cmdExec]
        if (model.sdkDir) {
            params += ['-sdk', model.sdkDir]
            Preference.SDK_DIR.value = model.sdkDir
        }
        params += ['generate', 'workspace', '--path', model.path]

        run(project, 'Generating New Ext JS Workspace', 'Running sencha generate workspace...', params, {
            TernUtil.getInstance().start(project)
        })
    }

    public void generatePackage(IProject project, String cmdDir, String path, String name, String namespace, String type) {
        cmdDir = cmdDir?.trim()
        def cmdExec = findCmdExecutable(cmdDir)

        if (!cmdExec) {
            return
        }

        // The command runs with --cwd set to the target path. Because run() only schedules a Job,
        // the preference below is stored before the command has finished.
        List params = [cmdExec, '--cwd', path, 'generate', 'package', '--name', name, '--type', type]

        run(project, "New Ext JS Package", "Running sencha generate package...", params, {
            addNamespace(path, name, namespace)
        })

        Preference.CMD_DIR.value = cmdDir // remember the cmd directory as the new default
    }

    @PackageScope
    final void addNamespace(String path, String name, String namespace) {
        // the package.json is looked up below the local folder
        if (!path.endsWith('local/') && !path.endsWith('/local')) {
            path += '/local/'
        }
        def file = new File("${path}/${name}/package.json")
        def json = file.text
        Map obj = JsonUtil.parseJson(json, true)
        // Both branches edit the raw text so the file keeps its formatting. An existing key has
        // its first "namespace": "..." pair replaced. Otherwise the new key is inserted only where
        // the exact text "name": "<name>", appears; any other spacing leaves the file unchanged.
        if (obj.namespace) {
            json = json.replaceFirst('"namespace": "[^"]*"', "\"namespace\": \"$namespace\"".toString())
        } else {
            def nameKeyValuePair = '\"name\": \"' + name + '\",'
            json = json.replace(nameKeyValuePair, "${nameKeyValuePair}\n\n    /**\n\t * The root namespace used when creating new classes in this package.\n\t */\n    \"namespace\": \"${namespace}\",".replaceAll('\\t+', '\t')) // collapse runs of tabs into a single tab
        }
        file.text = json
    }

    @PackageScope
    final void createRunConfigurations(String cmdDir, String appRootPath, String name) {
        // With no builds, one configuration named after the app is created without a build. With
        // builds such as 'desktop', each gets its own configuration named like "App (desktop)".
        String[] builds = AppUtil.getAppBuilds(appRootPath)

        // create the default run configuration
        if (!builds) {
            createRunConfig(cmdDir, appRootPath, name)
        } else {
            for (build in builds) {
                createRunConfig(cmdDir, appRootPath, "$name (${build})" as String, build)
            }
        }
    }

    private void createRunConfig(String cmdDir, String appRootPath, String name, String buildName = null) {

        EclipsePlugin.log("Creating $name run configurations for $appRootPath with build $buildName")

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager()
        ILaunchConfigurationType type = manager.getLaunchConfigurationType(AppWatchDelegate.APP_WATCH_CONFIG_ID)
        // A null container makes Eclipse store the configuration locally in workspace metadata.
        ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null, name)

        workingCopy.setAttribute(AppWatchTab.CMD_DIR, cmdDir)
        workingCopy.setAttribute(AppWatchTab.APP_DIR, appRootPath)
        // The build stays null for the single default configuration.
        workingCopy.setAttribute(AppWatchTab.BUILD, buildName)

        // Save the run configuration
        workingCopy.doSave()
    }

    private void run(IProject project, String title, String text, List<String> params, Closure... callbacks) {

        def job = new Job(title) {

            volatile Process p

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Progress is approximate: each output line adds a random 1 to 5 units out of 200.
                monitor.beginTask(text, 200)

                EclipsePlugin.log "using cmd params: " + params.join(' ')

                // Only standard output is read, so the error text shown on failure contains only
                // stdout lines; stderr is discarded, so a full pipe never blocks the command.
                ProcessBuilder pb = new ProcessBuilder(params)
                pb.redirectError(ProcessBuilder.Redirect.DISCARD)
                p = pb.start()
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))

                def line = null
                String cmdOutput = ''
                Random rand = new Random()
                while ((line = input.readLine()) != null) {
                    monitor.worked(rand.nextInt(5) + 1) // increment the progress monitor by a random amount
                    EclipsePlugin.log line
                    // Lines are joined without separators.
                    cmdOutput += line
                    if (monitor.isCanceled()) {
                        EclipsePlugin.log 'CmdUtil.run monitor cancelled'
                        p.destroy()
                        break
                    }
                }

                int processStatus = p.waitFor()
                p.closeStreams()

                // A cancelled process also exits with a non-zero code. It skips the error branch
                // because cancelled is set and ends with CANCEL_STATUS.
                if (p.exitValue() == 0) {
                    monitor.worked(5) // increment the progress monitor
                    if (callbacks) {
                        callbacks.each {
                            it.run()
                            monitor.worked(5) // increment the progress monitor after each callback
                        }
                    }
                    project.refreshLocal(IResource.DEPTH_INFINITE, monitor) // refresh the project
                }
                else if (!cancelled) {
                    EclipsePlugin.log "CmdUtil run errors: processStatus: $processStatus exit value: ${p.exitValue()}"
                    // DO_NOT_REPORT_CODE marks the failure for ErrorUtil's reporting logic. This
                    // path returns without calling monitor.done().
                    return new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, ErrorUtil.DO_NOT_REPORT_CODE, "Error Running Sencha Cmd with ${params.join(' ')}\n\n$cmdOutput", null)
                }

                monitor.done()
                return cancelled ? Status.CANCEL_STATUS : Status.OK_STATUS
            }

            // Set by canceling(), which Eclipse calls when cancellation is requested. It lets the
            // exit-code check tell a cancelled run from a failed one.
            boolean cancelled = false
            @Override
            protected void canceling() {
                EclipsePlugin.log 'Cancelling CmdUtil.run'
                cancelled = true
                // The process is null when the job is cancelled before it starts.
                p?.destroy()
            }
        }

        // Start the Job
        job.user = true
        // Marking the job as user-initiated makes Eclipse show its progress to the user.
        job.schedule()
    }

    public static String getCmdVersion(String cmdDir) {
        // Runs "sencha which" synchronously and reads all of stdout. Its first line is taken as
        // the version; empty output yields null, since Groovy returns null for an out-of-range
        // list index.
        List params = [instance.findCmdExecutable(cmdDir), 'which']
        Process cmd = new ProcessBuilder().command(params).start()

        String output = IOUtils.toString(cmd.inputStream)
        cmd.waitFor()
        cmd.closeStreams()

        return output?.readLines()[0]
    }

    public boolean validateCmdPath(String cmdPath) {
        // Groovy truth applies: the result is true only for a non-empty path that exists and
        // directly contains the executable.
        return cmdPath && new File(cmdPath).exists() && getInstance().findCmdExecutable(cmdPath)
    }
}
