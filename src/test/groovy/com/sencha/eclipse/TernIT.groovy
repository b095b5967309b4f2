/*
 * Integration tests for Tern code assistance on a small Ext-style project. Class set-up creates
 * project tapp with the Sencha nature, an app.json, a minimal Ext and two app classes. It then
 * enables the plug-in and waits until the project's server answers and reports indexing at 100
 * percent. The tests drive TernUtil directly and through the completion computer, the sorter and
 * the editor commands. One test stops and restarts the project's server, and it waits for indexing
 * again, so the shared project is open and indexed for the tests after it. Tear-down disables the
 * plug-in and deletes the project.
 */
package com.sencha.eclipse

import static com.sencha.eclipse.test.Workbench.*
import static org.junit.Assert.*

import com.sencha.eclipse.completion.SenchaCompletionComputer
import com.sencha.eclipse.completion.SenchaCompletionProposal
import com.sencha.eclipse.completion.SenchaCompletionSorter
import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.tern.TernInstaller
import com.sencha.eclipse.tern.TernJob
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.test.EclipseRunner
import com.sencha.eclipse.util.FeatureTracker
import com.sencha.eclipse.util.JsonUtil

import org.eclipse.core.resources.IFile
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.jobs.IJobChangeEvent
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.jface.text.Document
import org.eclipse.jface.text.TextSelection
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.handlers.IHandlerService
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.texteditor.ITextEditor
import org.eclipse.wst.jsdt.core.IJavaScriptElement
import org.eclipse.wst.jsdt.ui.text.java.JavaContentAssistInvocationContext
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** A small Ext-style app with a Tern server started for it as enablePlugin starts it. */
@RunWith(EclipseRunner)
class TernIT {
  static IProject project
  /**
   * Source of Other.js. Tests append text to it and complete at its end, and its calls to
   * MyApp.view.Main and Ext.panel.Panel are the targets of the lookup tests.
   */
  static final String OTHER = "Ext.define('MyApp.view.Other', {\n  open: function() { MyApp.view.Main.sayHello('x'); Ext.panel.Panel.collapse(); }\n});\n"

  @BeforeClass
  static void startTernForASenchaProject() {
    project = ResourcesPlugin.workspace.root.getProject('tapp')
    project.create(null)
    project.open(null)
    def description = project.description
    description.natureIds = [SenchaNature.NATURE_ID] as String[]
    project.setDescription(description, null)
    write('app.json', '{"name": "MyApp", "toolkit": "classic"}')
    // A minimal Ext object with define and create, plus Ext.panel.Panel, which Main extends and
    // Other calls.
    write('ext/ext.js', "var Ext = {\n  define: function(className, data) { return data; },\n  create: function(className) {}\n};\n" +
      "Ext.define('Ext.panel.Panel', { collapse: function() {} });\n")
    write('app/view/Main.js', "Ext.define('MyApp.view.Main', {\n  extend: 'Ext.panel.Panel',\n  sayHello: function(name) { return name; },\n  greeting: 'hi'\n});\n")
    write('app/view/Other.js', OTHER)
    // enablePlugin runs under a trial licence, so it starts a server for the Sencha project.
    behindTrialLicence { ui { EclipsePlugin.default.enablePlugin() } }
    waitForIndexing()
  }

  @AfterClass
  static void stopTern() {
    ui { EclipsePlugin.default.disablePlugin() }
    project.delete(true, null)
  }

  static IFile write(String name, String text) {
    IFile file = project.getFile(name)
    // A missing parent folder is made on disk, and the project is refreshed at depth 2
    // (IResource.DEPTH_INFINITE) so the workspace knows about the folder before create. Because of
    // &&, the refresh runs only when mkdirs made something.
    if (!file.parent.exists()) new File(file.parent.location.toOSString()).mkdirs() && project.refreshLocal(2, null)
    file.create(new ByteArrayInputStream(text.bytes), true, null)
    file
  }

  static void waitForIndexing() {
    File status = new File(project.location.toFile(), '.sencha/temp/.ide/status.json')
    // Ready only when the job answers ping and status.json reports pctComplete 100. The ?.
    // operators let a missing job or an unreadable file count as not ready yet.
    waitFor('Tern indexing') { TernUtil.instance.getJob(project, false)?.ping() && JsonUtil.parseJsonFile(status)?.pctComplete == 100 }
  }

  static List<String> completionsAt(String path, String text, int offset) {
    // Sends the text as the file's contents first, so completions are computed on that text rather
    // than on the saved file.
    TernUtil.instance.sendFile(project, path, text)
    TernUtil.instance.getCompletions(project, path, offset).completions*.name
  }

  @Test
  void ternIsInstalledStartedAndKeptInStepWithTheWorkspace() {
    assertTrue(new File(TernInstaller.ternPath).canExecute())
    assertEquals('0.24.3', TernInstaller.ternVersion)
    // a copy that fails leaves no version file, so the next start installs again
    File binary = new File(TernInstaller.ternPath), version = new File(binary.parentFile, 'tern.version')
    // Deleting both the binary and its version file makes the next ensureInstalled copy again.
    binary.delete() && version.delete()
    // A folder sitting at the binary's path makes the copy fail with FileNotFoundException.
    new File(binary, 'in-the-way').mkdirs()
    try { new TernInstaller().ensureInstalled(); fail('the copy over a folder went through') } catch (FileNotFoundException expected) {}
    assertFalse(version.exists())
    new File(binary, 'in-the-way').delete() && binary.delete()
    // With the folder gone, the install succeeds and leaves an executable binary next to its
    // version file.
    new TernInstaller().ensureInstalled()
    assertTrue(binary.canExecute() && version.exists())
    // a binary that cannot run ends its job together with the job's indexing bar
    binary.executable = false
    IProject broken = ResourcesPlugin.workspace.root.getProject('broken')
    broken.create(null)
    broken.open(null)
    // start is called directly on a project without the nature and returns that project's job.
    TernJob failed = TernUtil.instance.start(broken)
    try {
      // Done once the job is NONE and no indexing job named after the project is left.
      waitFor('the failed start') { failed.state == Job.NONE && !Job.jobManager.find(null).any { it.name == 'Sencha indexing broken' } }
    } finally {
      // Restores the executable bit for the tests that follow, even if the wait fails.
      binary.executable = true
    }
    // The failed start is reported through the error dialog, which is closed here.
    ui { shell('Sencha Eclipse Plugin has encountered an error').close() }
    broken.delete(true, null)
    String other = project.getFile('app/view/Other.js').location.toOSString()
    String text = OTHER + 'MyApp.view.'
    IFile extra = write('app/view/Extra.js', "Ext.define('MyApp.view.Extra', {});\n")
    // Creating Extra.js goes through the resource listener to the server. Completing after
    // MyApp.view. then lists Extra.
    waitFor('the saved file') { completionsAt(other, text, text.length()).contains('Extra') }
    extra.delete(true, null)
    // Deleting the file has to make the server drop Extra again.
    waitFor('the removed file') { !completionsAt(other, text, text.length()).contains('Extra') }

    TernJob job = TernUtil.instance.getJob(project, false)
    project.close(null)
    // Closing the project must remove its job from TernUtil, end the job and leave nothing
    // answering ping.
    waitFor('Tern to stop') { TernUtil.instance.getJob(project, false) == null && job.state == Job.NONE && !job.ping() }
    project.open(null)
    waitForIndexing()
    // the stopped job's late notice leaves the new job in place
    TernJob restarted = TernUtil.instance.getJob(project, false)
    // A stub IJobChangeEvent carries the old job's done notice. It must not unregister the
    // restarted job of the same project.
    TernUtil.instance.done([getJob: { job }] as IJobChangeEvent)
    assertSame(restarted, TernUtil.instance.getJob(project, false))

    // two progress requests before either bar runs show one indexing bar
    Closure<Integer> bars = { Job.jobManager.find(null).count { it.name == 'Sencha indexing tapp' } }
    // Starts from zero bars, so the count below covers only the two requests.
    waitFor('the indexing bar') { bars() == 0 }
    // With the job manager suspended, neither bar can run, so both requests arrive before either
    // starts.
    Job.jobManager.suspend()
    try {
      2.times { restarted.initProgressBar() }
      assertEquals(1, bars())
    } finally {
      Job.jobManager.resume()
    }
    // After refresh, every indexing bar has to finish and none may remain.
    TernUtil.instance.refresh(project)
    waitFor('the indexing bar') { bars() == 0 }
  }

  @Test
  void requestsReadTheRepliesAsUtf8AndCloseTheirConnections() {
    String other = project.getFile('app/view/Other.js').location.toOSString()
    // Identifiers with non-ASCII letters. A reply decoded as anything other than UTF-8 would not
    // match them.
    String text = "var \u03a9mega = 1, gr\u00f6\u00dfe = 2;\n"
    // Offset text.length() + 2 is just after the two typed letters, e.g. after 'Ωm'.
    assertTrue(completionsAt(other, text + '\u03a9m', text.length() + 2).contains('\u03a9mega'))
    assertTrue(completionsAt(other, text + 'gr', text.length() + 2).contains('gr\u00f6\u00dfe'))

    // Counts the process's open file descriptors (Linux /proc) before 50 rounds of three requests.
    int open = new File('/proc/self/fd').list().length
    50.times {
      TernUtil.instance.isRunning(project)
      TernUtil.instance.getNamespace(project, 'app/view')
      completionsAt(other, OTHER, 0)
    }
    // A leak of one connection per request would add about 150 descriptors. The margin of 20
    // allows for unrelated ones.
    assertTrue(new File('/proc/self/fd').list().length < open + 20)
  }

  @Test
  void completionListsTheProjectsClasses() {
    IFile file = project.getFile('app/view/Other.js')
    String text = OTHER + 'MyApp.view.'
    // Stub element that answers only getResource, with Other.js.
    def element = [getResource: { file }] as IJavaScriptElement
    // behindTrialLicence hands back the block's result, so the proposals come out of it.
    List proposals = behindTrialLicence {
      new SenchaCompletionComputer().computeCompletionProposals(new JavaContentAssistInvocationContext(new Document(text), text.length(), element), null)
    }
    // Only the app's own classes are expected. The names are sorted because proposal order is not
    // checked here.
    assertEquals(['Main', 'Other'], proposals*.displayString.sort())
    assertTrue(proposals.every { it instanceof SenchaCompletionProposal })

    // a file of a project without the Sencha nature gets no proposals and the computer's own message
    IProject plain = ResourcesPlugin.workspace.root.getProject('plain')
    plain.create(null)
    plain.open(null)
    def computer = new SenchaCompletionComputer()
    behindTrialLicence {
      assertEquals([], computer.computeCompletionProposals(new JavaContentAssistInvocationContext(new Document(text), text.length(),
        [getResource: { plain.getFile('a.js') }] as IJavaScriptElement), null))
      assertEquals('No Sencha Completions Found', computer.errorMessage)
    }
    plain.delete(true, null)
  }

  @Test
  void sorterPutsSenchaProposalsFirstThenAlphabetically() {
    // A plain JSDT proposal with relevance 200000. It must still sort after both Sencha proposals.
    def plain = new org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProposal('apply', 0, 0, null, 'apply', 200000)
    // sort(false, ...) returns a new sorted list and leaves the literal list as it was.
    def sorted = [new SenchaCompletionProposal('zeta', 0, 0, true), plain, new SenchaCompletionProposal('alpha', 0, 0, false)]
      .sort(false, new SenchaCompletionSorter())
    assertEquals(['alpha', 'zeta', 'apply'], sorted*.displayString)
  }

  static ITextEditor openAt(String name, String before) {
    ui {
      def page = PlatformUI.workbench.workbenchWindows[0].activePage
      ITextEditor editor = IDE.openEditor(page, project.getFile(name), 'org.eclipse.ui.DefaultTextEditor') as ITextEditor
      // The caret goes right after the first occurrence of before, e.g. after 'MyApp.view.Ma', so
      // the command acts on the symbol being typed.
      int offset = editor.documentProvider.getDocument(editor.editorInput).get().indexOf(before) + before.length()
      editor.selectionProvider.selection = new TextSelection(offset, 0)
      editor
    }
  }

  static void run(String command) {
    ui { PlatformUI.workbench.getService(IHandlerService).executeCommand(command, null) }
  }

  @Test
  void definitionLookupOpensTheDefiningFileAtTheClass() {
    // The caret is inside Other.js's reference to MyApp.view.Main.
    openAt('app/view/Other.js', 'MyApp.view.Ma')
    run('com.sencha.eclipse.command.definitionLookup')
    ui {
      ITextEditor editor = PlatformUI.workbench.workbenchWindows[0].activePage.activeEditor as ITextEditor
      assertEquals('Main.js', editor.editorInput.name)
      TextSelection selection = editor.selectionProvider.selection as TextSelection
      // Offset 11 is the opening quote after "Ext.define(", and 17 is the 15 characters of
      // MyApp.view.Main plus both quotes.
      assertEquals([11, 17], [selection.offset, selection.length]) // 'MyApp.view.Main' in Ext.define
      // Closes the editors without saving, so later tests start with none open.
      PlatformUI.workbench.workbenchWindows[0].activePage.closeAllEditors(false)
    }
  }

  @Test
  void documentationOpensTheUrlTheServerGivesForTheSymbol() {
    // Tracking has to be on, because the lookup is observed through its queued Doc Lookup event.
    Preference.ALLOW_ANON_STATS.value = true
    openAt('app/view/Other.js', 'Ext.panel.Pan')
    run('com.sencha.eclipse.command.documentation')
    // The event must name the Panel API page, which shows the symbol under the caret was resolved
    // to Ext.panel.Panel.
    waitFor('the documentation lookup') {
      FeatureTracker.instance.pendingMPEvents.toArray().any { it.toString().contains('Doc Lookup') && it.toString().contains('api/Ext.panel.Panel') }
    }
    ui { PlatformUI.workbench.workbenchWindows[0].activePage.closeAllEditors(false) }
  }
}
