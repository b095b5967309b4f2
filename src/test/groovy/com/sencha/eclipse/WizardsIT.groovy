/*
 * Integration tests that drive each new-resource wizard through a real WizardDialog, press Finish
 * and check what Cmd generated. They also cover the nature toggle, the pages' validation messages,
 * and the App Watch run configuration and its tab. Class set-up points CMD_DIR and SDK_DIR at the
 * stubs folders, runs the sencha executable there to generate a workspace holding the classic app
 * Shop, and imports it as project shopws. Most tests then add to that shared project. finish opens
 * a wizard on a selection, lets the test fill the first page, presses Finish and waits for the Cmd
 * jobs to end. Tern servers started along the way are stopped after the class.
 */
package com.sencha.eclipse

import static com.sencha.eclipse.test.Workbench.*
import static org.junit.Assert.*

import com.sencha.eclipse.launcher.AppWatchDelegate
import com.sencha.eclipse.launcher.AppWatchTab
import com.sencha.eclipse.model.Template
import com.sencha.eclipse.nature.AddRemoveNatureAction
import com.sencha.eclipse.nature.SenchaNature
import com.sencha.eclipse.preference.Preference
import com.sencha.eclipse.tern.TernUtil
import com.sencha.eclipse.test.EclipseRunner
import com.sencha.eclipse.util.CmdUtil
import com.sencha.eclipse.util.JsonUtil
import com.sencha.eclipse.util.ProjectUtil
import com.sencha.eclipse.util.SdkUtil
import com.sencha.eclipse.util.TemplateUtil
import com.sencha.eclipse.wizard.app.NewAppProjectWizard
import com.sencha.eclipse.wizard.app.NewAppWizard
import com.sencha.eclipse.wizard.newclass.NewClassWizard
import com.sencha.eclipse.wizard.newpackage.NewPackageWizard
import com.sencha.eclipse.wizard.viewpackage.NewViewPackageWizard
import com.sencha.eclipse.wizard.workspace.NewWorkspaceProjectWizard
import com.sencha.eclipse.wizard.workspace.NewWorkspaceWizard

import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.debug.core.DebugPlugin
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.internal.ui.DebugUIPlugin
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog
import org.eclipse.debug.ui.DebugUITools
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.ui.INewWizard
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The new-wizards and the nature, run as the IDE runs them against the Cmd and SDK stand-ins. */
@RunWith(EclipseRunner)
class WizardsIT {
  /**
   * Resolved to absolute paths once, so the same folder reaches the preferences, the command lines
   * and the launch configurations.
   */
  static final String CMD = new File('stubs/cmd').absolutePath
  static final String SDK = new File('stubs/sdk').absolutePath
  /**
   * The workspace root's folder on disk, where the generated workspace is placed.
   */
  static File root = ResourcesPlugin.workspace.root.location.toFile()
  static IProject shop

  /** A workspace project holding the app Shop, as `sencha generate` makes them. */
  @BeforeClass
  static void generateAWorkspaceWithAnApp() {
    // Later tests check that these stored values are still in place after the wizards have run.
    Preference.CMD_DIR.value = CMD
    Preference.SDK_DIR.value = SDK
    File ws = new File(root, 'shopws')
    // Two Cmd runs in order: the workspace first, then the app Shop inside it on the classic
    // toolkit.
    [['-sdk', SDK, 'generate', 'workspace', '--path', ws.path],
     ['-sdk', SDK, 'generate', 'app', '--name', 'Shop', '--path', "$ws/Shop", '--classic']].each {
      // The executable path comes first, followed by its arguments. toString turns the GString
      // path into a String, which ProcessBuilder's command list needs. inheritIO sends Cmd's
      // output to the test log, and the exit code has to be 0.
      assertEquals(0, new ProcessBuilder(([CMD + "/sencha"] + it)*.toString()).inheritIO().start().waitFor())
    }
    // Imports the generated folder as project shopws at its own location.
    shop = ProjectUtil.createProject('shopws', ws.toURI())
  }

  @AfterClass
  static void stopTern() {
    TernUtil.instance.stopAll()
  }

  /** The wizard's dialog on the selection, created as File > New does it; call on the UI thread. */
  static WizardDialog wizardDialog(INewWizard wizard, Object selected) {
    // A null selection becomes StructuredSelection.EMPTY, as when nothing is selected.
    wizard.init(PlatformUI.workbench, selected ? new StructuredSelection(selected) : StructuredSelection.EMPTY)
    WizardDialog dialog = new WizardDialog(PlatformUI.workbench.activeWorkbenchWindow.shell, wizard)
    dialog.blockOnOpen = false
    // create builds the shell and the pages' controls without opening the dialog, so the pages can
    // be filled straight away.
    dialog.create()
    dialog
  }

  /** The App Watch run configuration of this name for the app folder, saved. */
  static ILaunchConfiguration watch(String name, String appDir) {
    // A null container keeps the configuration in the workspace's local metadata. doSave returns
    // the saved configuration.
    def copy = DebugPlugin.default.launchManager.getLaunchConfigurationType(AppWatchDelegate.APP_WATCH_CONFIG_ID).newInstance(null, name)
    copy.setAttribute(AppWatchTab.APP_DIR, appDir)
    copy.setAttribute(AppWatchTab.CMD_DIR, CMD)
    copy.doSave()
  }

  /** Opens the wizard on the selection, lets the test fill its page, presses Finish and waits for Cmd. */
  static <T extends INewWizard> T finish(T wizard, Object selected, Closure fill) {
    ui {
      WizardDialog dialog = wizardDialog(wizard, selected)
      fill(wizard.pages[0])
      // The page's error message is used as the assertion message, so a page that blocks Finish
      // says why.
      assertTrue(wizard.pages[0].errorMessage, wizard.canFinish())
      dialog.finishPressed()
    }
    // Waits until no job whose name contains Ext JS is left; =~ matches the text anywhere in the
    // name.
    waitFor('Sencha Cmd') { !Job.jobManager.find(null).any { it.name =~ /Ext JS/ } }
    wizard
  }

  /** Types the name into the project page's name field, as a user does. */
  static void projectName(WizardNewProjectCreationPage page, String name) {
    // projectNameField is private, so reflection reaches it. Setting its text fires the modify
    // listeners that typing would fire.
    def field = WizardNewProjectCreationPage.getDeclaredField('projectNameField')
    field.accessible = true
    field.get(page).text = name
  }

  @Test
  void workspaceProjectWizardMakesAProjectHoldingAWorkspace() {
    // finish returns the wizard, so its title can be checked after the run.
    assertEquals('New Ext JS App Workspace', finish(new NewWorkspaceProjectWizard(), null) { projectName(it, 'wsproject') }.windowTitle)
    IProject project = ResourcesPlugin.workspace.root.getProject('wsproject')
    assertTrue(project.getFolder('.sencha/workspace').exists())
    assertTrue(project.getFile('ext/cmd/sencha.cfg').exists())
    // The wizard run leaves the stored Cmd and SDK folders unchanged.
    assertEquals([CMD, SDK], [Preference.CMD_DIR.value, Preference.SDK_DIR.value])
  }

  @Test
  void workspaceWizardGeneratesIntoASubfolderOfAProject() {
    IProject project = ResourcesPlugin.workspace.root.getProject('host')
    project.create(null)
    project.open(null)
    project.getFolder('sub').create(true, true, null)
    // With folder sub selected and the name ws, the workspace is generated in sub/ws.
    finish(new NewWorkspaceWizard(), project.getFolder('sub')) { it.fileName = 'ws' }
    assertTrue(project.getFile('sub/ws/.sencha/workspace/sencha.cfg').exists())
    // The project that hosts the new workspace receives the nature.
    assertTrue(SenchaNature.hasNature(project))
  }

  @Test
  void appProjectWizardMakesAnAppWithNatureRunConfigurationAndTern() {
    finish(new NewAppProjectWizard(), null) {
      projectName(it, 'Mobile')
      // each combo is laid out at its own width
      assertTrue([it.cmdGroup.toolkit, it.cmdGroup.theme].every { it.size.x == it.computeSize(SWT.DEFAULT, SWT.DEFAULT).x })
      it.cmdGroup.toolkit.text = 'modern'
      it.cmdGroup.theme.text = 'theme-material'
      // a theme that the next toolkit lacks gives way to the default theme
      it.cmdGroup.toolkit.text = 'universal'
      assertEquals('theme-triton', it.cmdGroup.theme.text)
      it.cmdGroup.toolkit.text = 'modern'
      // Switching back to modern offers both of its themes again.
      assertEquals(['theme-material', 'theme-triton'], it.cmdGroup.theme.items.sort() as List)
      it.cmdGroup.theme.text = 'theme-material'
    }
    IProject project = ResourcesPlugin.workspace.root.getProject('Mobile')
    Map app = new groovy.json.JsonSlurper().parse(project.getFile('app.json').location.toFile())
    assertEquals(['Mobile', 'modern', 'theme-material'], [app.name, app.toolkit, app.theme])
    assertTrue(SenchaNature.hasNature(project))
    def type = DebugPlugin.default.launchManager.getLaunchConfigurationType(AppWatchDelegate.APP_WATCH_CONFIG_ID)
    // A run configuration named after the new app is created.
    assertTrue(DebugPlugin.default.launchManager.getLaunchConfigurations(type)*.name.contains('Mobile'))
    // runningJobs is keyed by project, so an entry means a server was started for Mobile.
    assertNotNull(TernUtil.instance.runningJobs[project])
  }

  @Test
  void appWizardUsesTheWorkspaceSdkAndMakesOneRunConfigurationPerBuild() {
    // NewAppWizard is opened inside shop and is given no SDK folder.
    finish(new NewAppWizard(), shop) {
      it.fileName = 'Admin'
      it.wizardGroup.toolkit.text = 'universal'
    }
    assertTrue(shop.getFile('Admin/app/Application.js').exists())
    def type = DebugPlugin.default.launchManager.getLaunchConfigurationType(AppWatchDelegate.APP_WATCH_CONFIG_ID)
    def names = DebugPlugin.default.launchManager.getLaunchConfigurations(type)*.name
    // The universal toolkit gives the two builds classic and modern, each with a run configuration
    // named "app (build)".
    assertTrue(names.containsAll(['Admin (classic)', 'Admin (modern)']))
  }

  @Test
  void classWizardWritesTheClassTemplateInTheAppNamespace() {
    def view = shop.getFolder('Shop/app/view')
    finish(new NewClassWizard(), view) {
      // Selecting app/view presets the name to the app namespace plus view.
      assertEquals('Shop.view.', it.fileName)
      // The extra part cart of the dotted name becomes a subfolder, giving cart/Basket.js under
      // view.
      it.fileName = 'Shop.view.cart.Basket'
      it.wizardGroup.type.text = 'Class'
    }
    String text = view.getFile('cart/Basket.js').location.toFile().text
    assertTrue(text, text.contains("Ext.define('Shop.view.cart.Basket', {"))
    // The template fills in the user.name system property.
    assertTrue(text.contains('Created by ' + System.getProperty('user.name')))
    // only the leading namespace is taken off the name
    finish(new NewClassWizard(), shop.getFolder('Shop/app')) {
      it.fileName = 'Shop.view.ShopList'
      it.wizardGroup.type.text = 'Class'
    }
    assertTrue(shop.getFile('Shop/app/view/ShopList.js').location.toFile().text.contains("Ext.define('Shop.view.ShopList', {"))
  }

  @Test
  void packageWizardGeneratesAPackageWithItsNamespace() {
    finish(new NewPackageWizard(), shop.getFolder('packages/local')) {
      it.fileName = 'cart'
      // The namespace follows the name with its first letter raised: cart gives Cart.
      assertEquals('Cart', it.wizardGroup.namespace.text)
      it.wizardGroup.type.text = 'Theme'
    }
    Map pkg = JsonUtil.parseJsonFile(shop.getFile('packages/local/cart/package.json').location.toFile(), true)
    assertEquals(['cart', 'theme', 'Cart'], [pkg.name, pkg.type, pkg.namespace])
    ui {
      def wizard = new NewPackageWizard()
      WizardDialog dialog = wizardDialog(wizard, shop.getFolder('packages/local'))
      def page = wizard.pages[0]
      // a namespace typed first stays, and follows the name again once it matches
      page.wizardGroup.namespace.text = 'Store'
      page.fileName = 'basket'
      page.wizardGroup.namespace.text = 'Basket'
      page.fileName = 'basketry'
      assertEquals('Basketry', page.wizardGroup.namespace.text)
      dialog.close()
    }
    // a Cmd folder without the executable starts nothing
    CmdUtil.instance.generatePackage(shop, SDK, shop.getFolder('packages/local').location.toOSString(), 'none', 'None', 'code')
    // The stored Cmd folder is not replaced by the folder passed in.
    assertEquals(CMD, Preference.CMD_DIR.value)
  }

  @Test
  void viewPackageWizardWritesTheViewWithItsModelAndController() {
    def view = shop.getFolder('Shop/app/view')
    // The name Orders gives the lowercase folder orders, holding the view, its model and its
    // controller.
    finish(new NewViewPackageWizard(), view) { it.fileName = 'Orders' }
    String orders = view.getFile('orders/Orders.js').location.toFile().text
    // The view has to require its model and controller, one per line with tab indents.
    assertTrue(orders, orders.contains("'Shop.view.orders.OrdersModel',\n\t\t'Shop.view.orders.OrdersController'"))
    assertTrue(orders.contains("viewModel: 'orders'") && orders.contains("controller: 'orders'"))
    assertTrue(view.getFile('orders/OrdersModel.js').location.toFile().text.contains("alias: 'viewmodel.orders'"))
    assertTrue(view.getFile('orders/OrdersController.js').location.toFile().text.contains("alias: 'controller.orders'"))
    File folder = view.getFolder('orders').location.toFile()
    // generateFile returns the file it wrote from the class template into the given folder.
    assertEquals(new File(folder, 'Extra.js'), TemplateUtil.generateFile(folder, 'Extra.js', Template.CLASS, [className: 'Shop.view.orders.Extra']))
    // A dotted name becomes the nested lowercase folders sales/report, while the file keeps the
    // full name Sales.Report.js.
    finish(new NewViewPackageWizard(), view) { it.fileName = 'Sales.Report' }
    assertTrue(view.getFile('sales/report/Sales.Report.js').exists())
  }

  @Test
  void addRemoveNatureActionTogglesTheNatureAndStartsTern() {
    IProject project = ResourcesPlugin.workspace.root.getProject('plain')
    project.create(null)
    project.open(null)
    def action = new AddRemoveNatureAction()
    // The action acts on the last selection it was given, here the plain project.
    action.selectionChanged(null, new StructuredSelection(project))
    action.run(null)
    assertTrue(SenchaNature.hasNature(project))
    assertNotNull(TernUtil.instance.runningJobs[project])
    // A second run on the same selection removes the nature again.
    action.run(null)
    assertFalse(SenchaNature.hasNature(project))
  }

  @Test
  void pagesRejectAMissingNameCmdOrSdk() {
    assertTrue(CmdUtil.instance.validateCmdPath(CMD))
    // Each folder passes only its own check: the SDK is not a Cmd folder and the Cmd folder is not
    // an SDK.
    assertFalse(CmdUtil.instance.validateCmdPath(SDK))
    assertTrue(SdkUtil.isValidSdk(SDK))
    assertFalse(SdkUtil.isValidSdk(CMD))
    // isInValidSdk answers true for a theme folder inside the SDK.
    assertTrue(SdkUtil.isInValidSdk(new File(SDK, 'classic/theme-triton')))
    def sdk = SdkUtil.getSdkInfo(SDK)
    assertEquals(['theme-neptune', 'theme-triton'], SdkUtil.getThemeNames(sdk, 'classic').sort())
    // The universal list is compared without sorting, so its order is part of the check.
    assertEquals(['theme-neptune', 'theme-triton'], SdkUtil.getThemeNames(sdk, 'universal') as List)
    ui {
      def wizard = new NewAppProjectWizard()
      WizardDialog dialog = wizardDialog(wizard, null)
      def page = wizard.pages[0]
      projectName(page, 'Checked')
      page.cmdGroup.cmdDir.text = ''
      // An empty Cmd folder gives a plain message rather than an error, and it still blocks
      // Finish.
      assertEquals(['Sencha Cmd location must be specified', false], [page.message, wizard.canFinish()])
      page.cmdGroup.cmdDir.text = SDK
      assertEquals(['Invalid Sencha Cmd directory', false], [page.errorMessage, wizard.canFinish()])
      page.cmdGroup.cmdDir.text = CMD
      def group = page.cmdGroup.toolkit.parent
      // Records the group's height while the toolkit and theme rows are shown.
      int height = group.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y
      page.cmdGroup.sdkDir.text = CMD
      assertEquals(['Invalid Sencha SDK directory', false], [page.errorMessage, wizard.canFinish()])
      // the hidden toolkit and theme rows leave no gap
      assertTrue(group.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y < height)
      // An app name starting with a digit is rejected.
      projectName(page, '1app')
      assertEquals(['Invalid app name 1app', false], [page.errorMessage, wizard.canFinish()])
      dialog.close()
    }
    ui {
      def wizard = new NewAppWizard()
      // Selecting a folder inside the app Shop makes the page refuse a nested app.
      WizardDialog dialog = wizardDialog(wizard, shop.getFolder('Shop/app'))
      wizard.pages[0].fileName = 'Inner'
      assertEquals('You cannot create an app within another existing app', wizard.pages[0].errorMessage)
      dialog.close()
    }
  }

  @Test
  void appWatchRunConfigurationRunsTheWatchUntilTerminated() {
    def manager = DebugPlugin.default.launchManager
    // A saved watch configuration for the generated app's folder.
    def config = watch('ShopWatch', shop.getFolder('Shop').location.toOSString())
    behindTrialLicence {
      ui { DebugUITools.launch(config, 'run') }
      // Waits until the configuration's launch has a process.
      waitFor('the watch process') { manager.launches.find { it.launchConfiguration == config }?.processes }
      def process = manager.launches.find { it.launchConfiguration == config }.processes[0]
      // The console document is read on the UI thread, and the wait ends once the watch logs that
      // it is watching Shop.
      waitFor('the watch in the console') { ui { DebugUITools.getConsole(process)?.document?.get() }?.contains('[INF] Watching Shop') }
      assertFalse(process.terminated)
      // The watch keeps running until terminate is called.
      process.terminate()
      waitFor('the end of the watch') { process.terminated }
    }
  }

  @Test
  void appWatchTabRejectsAnAppFolderThatDoesNotExistAndKeepsTheChosenBuild() {
    // Points at a folder that does not exist, so the tab opens with its error.
    def config = watch('NoWatch', new File(shop.location.toFile(), 'Missing').path)
    File app = new File(shop.location.toFile(), 'Builds')
    new File(app, '.sencha/app').mkdirs()
    // A folder laid out as an app, with the two builds desktop and phone.
    new File(app, 'app.json').text = '{"name": "Builds", "builds": {"desktop": {}, "phone": {}}}'
    withPluginEnabled {
      def dialog = new LaunchConfigurationsDialog(null, DebugUIPlugin.default.launchConfigurationManager.getLaunchGroup('org.eclipse.debug.ui.launchGroup.run'))
      // Opens the dialog on the initial selection, so the tab of config is the active one.
      dialog.openMode = LaunchConfigurationsDialog.LAUNCH_CONFIGURATION_DIALOG_OPEN_ON_SELECTION
      dialog.initialSelection = new StructuredSelection(config)
      dialog.blockOnOpen = false
      try {
        dialog.open()
        assertEquals('Invalid Ext JS or Touch App directory', dialog.activeTab.errorMessage)
        assertFalse(dialog.getButton(LaunchConfigurationsDialog.ID_LAUNCH_BUTTON).enabled)
        AppWatchTab tab = dialog.activeTab
        tab.appDir.text = app.path
        // the chosen build stays while a field is edited
        tab.builds.select(1)
        // The trailing slash edits the Cmd field and revalidates the tab, which must not reset the
        // chosen build.
        tab.cmdDir.text = CMD + '/'
        assertEquals('phone', tab.builds.text)
      } finally {
        dialog.close()
      }
    }
    // Deletes the saved configuration so it does not show up in later launches.
    config.delete()
  }
}
