/*
 * Decides whether folders belong to a Sencha app or workspace. It looks for a ".sencha" folder
 * that holds an "app" or "workspace" subfolder, then resolves the app's overrides folder from
 * app.json and the workspace packages folder from the workspace sencha.cfg. The parent searches
 * start at a file's folder and walk upward. They stop once they pass the Eclipse project location,
 * so the overrides and packages lookups only find roots at or below the project. The namespace
 * lookups wrap the Namespace constructor and turn its known failure into null.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.exception.CannotDetermineNamespaceException
import com.sencha.eclipse.model.Namespace

import org.eclipse.core.resources.IProject

public class AppUtil {

    static final String[] DEFAULT_EXT_THEMES = ["theme-triton", "ext-theme-crisp", "ext-theme-neptune", "ext-theme-classic", "theme-crisp", "theme-neptune", "theme-classic"]
    static final String[] TOOLKITS = ["universal", "modern", "classic"]

    public static boolean isInApp(File dir) {
        Namespace namespace = namespaceFor(dir)
        if(namespace == null) {
            return false
        }
        // Groovy truth on getRoot() makes a missing root give false. Otherwise the result is a
        // substring test on path strings: for root /w/app, dir /w/app/view passes.
        return namespace.getRoot() && (dir.getPath().contains(namespace.getRoot().getPath()) || dir == namespace.getRoot())
    }

    public static Namespace namespaceFor(File dir) {
        try {
            return new Namespace(dir)
        } catch(CannotDetermineNamespaceException e) {
            // Only CannotDetermineNamespaceException becomes null; any other exception from
            // Namespace still propagates.
            return null
        }
    }

    public static Namespace namespaceFor(String dir) {
        // Groovy truth sends both null and "" to null without building a File.
        if(dir) {
            return namespaceFor(new File(dir))
        }
        return null
    }

    // a workspace contains a ".sencha" folder with a "workspace" subfolder
    public static boolean isWorkspace(File dir) {
        // find returns the first match or null, and Groovy truth turns that into the boolean. The
        // subfolder is matched by name only, not by whether it is a directory.
        return dir != null && dir.exists() &&
                        dir.listFiles().find { file -> (( file.getName() == ".sencha") &&
                        file.listFiles().find { File senchaDir -> senchaDir.getName() == "workspace" } )}
    }

    public static boolean isApp(String path) {
        return path ? AppUtil.isApp(new File(path)) : false
    }

    // an app contains a ".sencha" folder with an "app" subfolder
    public static boolean isApp(File dir) {
        return dir != null && dir.exists() &&
               dir.listFiles().find { file -> (( file.getName() == ".sencha") &&
               file.listFiles().find { File senchaDir -> senchaDir.getName() == "app" } )}
    }

    public static boolean isInWorkspace(String path) {
        return path ? AppUtil.isInWorkspace(new File(path)) : false
    }

    public static boolean isInWorkspace(File dir) {
        // Unlike findParentWorkspace, this climbs all the way to the filesystem root, with no
        // project boundary.
        while(dir) {
            if(AppUtil.isWorkspace(dir)) {
                return true
            }

            dir = dir.getParentFile()
        }

        return false
    }

    public static boolean isOverridesDir(IProject project, File dir) {
        // This compares exact path strings, so separators and trailing slashes must match what
        // getOverridesPath builds.
        return dir.getPath() == getOverridesPath(project, dir)
    }

    public static String getOverridesPath(IProject project, File dir) {
        String appPath = findParentApp(project, dir)
        if(appPath) {
            def jsonObj = JsonUtil.parseJsonFile(appPath, "app.json", true)
            if(jsonObj) {
                String overrides = jsonObj["overrides"] as String
                // A value such as "${app.dir}/src/overrides" with appPath /w/app becomes
                // /w/app/src/overrides. A missing or empty key falls back to appPath/overrides.
                def overridesDir = overrides != null ? overrides.replace("\${app.dir}", appPath) : null
                return overridesDir ? overridesDir : "${appPath}/overrides"
            }

            return "${appPath}/overrides"
        }

        return null
    }

    public static String[] getAppBuilds(String appPath) {
        if(appPath) {
            // Returns the keys of the "builds" object, so builds {"desktop":{}, "phone":{}} gives
            // ["desktop", "phone"]. A blank path, unparsed app.json or missing builds all give
            // null.
            def jsonObj = JsonUtil.parseJsonFile(appPath, "app.json", true)
            if(jsonObj) {
                Map map = jsonObj["builds"] as Map
                Set set = map != null ? map.keySet() : null
                return set != null ? set.toArray() as String[] : null
            }

            return null
        }

        return null
    }

    public static boolean isPackagesDir(IProject project, File dir) {
        String packagesPath = getPackagesPath(project, dir)
        // Matches the packages folder itself or its "local" child. When packagesPath is null, the
        // second test compares against "null/local".
        return dir.getPath() == packagesPath || dir.getPath() == packagesPath + "/local"
    }

    public static String getPackagesPath(IProject project, File dir) {
        String workspacePath = findParentWorkspace(project, dir)
        if(workspacePath) {
            // null when the workspace has no sencha.cfg or it names no packages folder
            return getWorkspaceConfig(workspacePath)
                ?.getProperty("workspace.packages.dir")
                ?.replace("\${workspace.dir}", workspacePath)
        }

        return null
    }

        public static String findParentWorkspace(IProject project, File dir) {
            // A file starts the search at its folder. The workspace test runs before the boundary
            // test, so the project folder itself can be the workspace. A dir outside the project
            // never meets the boundary and climbs to the filesystem root.
            if(dir.isFile())
                dir = dir.getParentFile()

            while(dir) {
                if(AppUtil.isWorkspace(dir))
                    return dir.getPath()
                if(dir?.getPath() == project.getLocation().toFile().getPath())
                    break

                dir = dir.getParentFile()
            }

            return null
        }

        public static String findParentApp(IProject project, File dir) {
            if(dir.isFile())
                // Same walk as findParentWorkspace, but it tests for an app root instead.
                dir = dir.getParentFile()

            while(dir) {
                if(AppUtil.isApp(dir))
                    return dir.getPath()
                if(dir?.getPath() == project.getLocation().toFile().getPath())
                    break

                dir = dir.getParentFile()
            }

            return null
        }

        public static Properties getWorkspaceConfig(String workspacePath) {
            // Reads .sencha/workspace/sencha.cfg as Java properties; withInputStream closes the
            // stream after loading.
            File config = new File(workspacePath + "/.sencha/workspace", "sencha.cfg")
            if(config.exists()) {
                Properties props = new Properties()
                config.withInputStream { props.load(it) }

                return props
            }

            return null
        }
}
