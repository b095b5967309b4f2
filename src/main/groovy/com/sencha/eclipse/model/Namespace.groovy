/*
 * Works out a dotted namespace for a directory by climbing from it until a folder holding app.json
 * or package.json is found, collecting the name of each folder passed on the way. That
 * descriptor's JSON then replaces the first collected segment with the project's namespace (or its
 * name) and may set the toolkit. For example, with app.json in project and the start at
 * project/app/view, the names become [namespace, view].
 */
package com.sencha.eclipse.model

import com.sencha.eclipse.exception.CannotDetermineNamespaceException
import com.sencha.eclipse.util.JsonUtil

class Namespace {
    File descriptor    // app.json or package.json
    File root
    File dir
    List<String> names = new LinkedList<String>()
    Toolkit toolkit
    def appProperties

    Namespace(File dir) {
        this.dir = dir
        if (dir?.exists()) {
            int depth = 0
            // The start directory and at most ten ancestors are checked before the exception. Each
            // miss puts the folder's name first, so names run from the descriptor's child down to
            // the start directory.
            while (!(descriptor = findDeploymentDescriptor(dir))) {
                names.add(0, dir.name)
                dir = dir.parentFile
                if (!dir || depth++ == 10) {
                    throw new CannotDetermineNamespaceException()
                }
            }

            // A modern or classic folder is dropped from the names, and dir moves into it so that
            // root is looked up inside that folder.
            if (names[0] == 'modern' || names[0] == 'classic') {
                String topName = names.remove(0)
                dir = dir.listFiles().find { it.name == topName }
            }

            if (!names.isEmpty()) {
                root = dir.listFiles().find { it.name == names[0] }
            }

            appProperties = JsonUtil.parseJsonFile(descriptor, true)

            if (appProperties) {
                String rootNamespace = appProperties['namespace'] ?: appProperties['name']
                if (rootNamespace) {

                    //convert 'my-app-name' to 'My.app.name' in package.json projects without a namespace
                    if (descriptor.name == "package.json" && !appProperties['namespace']) {
                        rootNamespace = rootNamespaceFor(rootNamespace)
                    }

                    // If the start directory held the descriptor, names is empty and this adds the
                    // namespace as its only segment.
                    names[0] = rootNamespace
                }

                String toolkitName = appProperties['toolkit']
                toolkit = toolkitName ? Toolkit.valueOf(toolkitName.toUpperCase()) : null
            }
        }
    }

    /**
     * Get the root namespace for a given name by replacing dashes with dots
     * and capitalizing the result, e.g. "My.app" for "my-app"
     */
    public static String rootNamespaceFor(String namespace) {
        return namespace.replaceAll('-', '.').capitalize()
    }

    @Override
    public String toString() {
        return names.join('.')
    }

    /**
     * This is the first segment: the root namespace when the descriptor gave one, otherwise a
     * folder name. It is null when names is empty.
     */
    public String getAppName() {
        return names[0]
    }

    private File findDeploymentDescriptor(File dir) {
        return dir.listFiles().find { it.name == 'app.json' || it.name == 'package.json' }
    }
}
