/*
 * Checks AppUtil on folders built in a temporary directory: the namespace and toolkit read from
 * app.json or package.json, which folders count as an app, and a workspace without its config.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.model.Toolkit

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.Path
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Makes MyApp with the .sencha/app marker, the given app.json and an app/view/main folder, the
     * folder whose namespace the first test resolves.
     */
    private File app(String json) {
        File root = tmp.newFolder('MyApp')
        new File(root, '.sencha/app').mkdirs()
        new File(root, 'app.json').text = json
        new File(root, 'app/view/main').mkdirs()
        root
    }

    @Test
    void namespaceOfAFolderFollowsTheAppJsonAndItsToolkit() {
        File root = app('{"name": "MyApp", "toolkit": "classic", "builds": {"desktop": {}, "phone": {}}}')
        def ns = AppUtil.namespaceFor(new File(root, 'app/view/main'))
        assert ns.toString() == 'MyApp.view.main'
        assert ns.toolkit == Toolkit.CLASSIC
        assert AppUtil.isApp(root) && AppUtil.isInApp(new File(root, 'app/view'))
        // The builds come back as the keys of the builds object, in the order the json lists them.
        assert AppUtil.getAppBuilds(root.path) as List == ['desktop', 'phone']
    }

    @Test
    void packageJsonWithoutNamespaceGivesADottedCapitalisedName() {
        File pkg = tmp.newFolder('my-pkg')
        new File(pkg, 'package.json').text = '{"name": "my-pkg"}'
        // A name of 'my-pkg' becomes 'My.pkg', and a folder with neither json file gives null.
        assert AppUtil.namespaceFor(pkg).toString() == 'My.pkg'
        assert AppUtil.namespaceFor(tmp.newFolder('loose')) == null
    }

    @Test
    void aWorkspaceWithoutItsConfigHasNoPackagesFolder() {
        File ws = tmp.newFolder('ws')
        new File(ws, '.sencha/workspace').mkdirs()
        // A map coerced to IProject answers only getLocation.
        IProject project = [getLocation: { new Path(ws.path) }] as IProject
        assert AppUtil.getPackagesPath(project, ws) == null
        assert !AppUtil.isPackagesDir(project, ws)
    }
}
