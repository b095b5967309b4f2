/*
 * Copies a platform-specific tern executable from the plugin bundle into the resources directory
 * and keeps it in step with the bundled version. ensureInstalled compares the bundle's
 * tern/tern.version with the tern.version copy in the resources directory. It reinstalls when that
 * copy is absent or different, or when the executable named by getTernPath is missing. The version
 * file is written only after install returns.
 */
package com.sencha.eclipse.tern

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.util.FileSystemUtil

import org.apache.commons.lang.SystemUtils
import org.eclipse.core.runtime.FileLocator
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.Platform
import org.osgi.framework.Bundle

/**
 * currently no verification of binaries happens at the moment.  Should we add a checksum at some point?
 */
class TernInstaller {
    final static String INSTALL_PATH = "${FileSystemUtil.getResourcesDir()}"
    static Bundle bundle = Platform.getBundle(EclipsePlugin.PLUGIN_ID)

    void ensureInstalled(){
        URL url = FileLocator.find(bundle, new Path("tern/tern.version"), null)
        String version = url != null ? url.text : null
        // Groovy truth fails on both null and empty text, so either case stops here.
        if (!version) {
            throw new RuntimeException("Tern bundle not found in Plugin")
        }

        File oldVersionFile = new File("${FileSystemUtil.getResourcesDir()}/tern.version")
        // The checks short-circuit, so the old version file is read only when it exists.
        if (!oldVersionFile.exists() || oldVersionFile.text != version || !new File(getTernPath()).exists()){
            install()
            oldVersionFile.text = version
        }
    }

    private void install(){
        EclipsePlugin.log("Installing tern to ${INSTALL_PATH}")
        File f = new File(INSTALL_PATH)
        if (f.exists()){
            // Prefix matching also deletes tern.version, which ensureInstalled writes again once
            // install returns.
            f.listFiles().each{ File it ->
                if (it.name.startsWith("tern")){
                    it.delete()
                }
            }
        } else {
            f.mkdirs()
        }

        if (SystemUtils.IS_OS_WINDOWS){
            // Both Windows builds are copied, and getTernPath picks one by OS_ARCH each time it is
            // called.
            copyFromBundle("tern/tern-win32.exe")
            copyFromBundle("tern/tern-win64.exe")
        } else if (SystemUtils.IS_OS_MAC_OSX){
            copyFromBundle("tern/tern")
            // waitFor blocks until chmod ends, so the binary is executable before install returns.
            new ProcessBuilder("chmod", "u+x", "${INSTALL_PATH}/tern").start().waitFor()
        } else if (SystemUtils.IS_OS_LINUX){
            copyFromBundle("tern/linux/tern")
            new ProcessBuilder("chmod", "u+x", "${INSTALL_PATH}/tern").start().waitFor()
        } else {
            throw new RuntimeException("Unsupported OS: ${SystemUtils.OS_NAME} ${SystemUtils.OS_ARCH} ${SystemUtils.OS_VERSION}")
        }
    }

    private void copyFromBundle(String src) {
        // For example, "tern/linux/tern" yields "tern", so Linux and Mac builds both land at
        // INSTALL_PATH/tern, the path getTernPath returns.
        String name = src.split("/").last()
        File dest = new File("${INSTALL_PATH}/${name}")
        URL copySrc = FileLocator.find(bundle, new Path(src), null)
        if (copySrc != null) {
            copy(copySrc.openStream(), dest)
        } else {
            throw new RuntimeException("Cannot find tern binary to copy")
        }
    }

    private void copy(InputStream src, File dest){
        FileOutputStream out = null
        try{

            out = new FileOutputStream(dest)
            byte[] buf = new byte[1024]
            int len = 0
            // read returns -1 at end of stream, which ends the loop.
            while ((len = src.read(buf))>0){
                out.write(buf, 0, len)
            }
        } catch (Exception e) {
            e.printStackTrace()
            // A failed copy ends the install, so the version file is not written for a broken binary.
            throw e
        } finally {
            out?.close()
            src.close()
        }
    }

    public static String getTernVersion(){
      File versionFile = new File("${FileSystemUtil.getResourcesDir()}/tern.version")
      if (versionFile.exists()){
        // The file text is returned as stored, including any trailing newline.
        versionFile.text
      } else {
          null
      }
    }

    public static String getTernPath(){
        EclipsePlugin.log("Tern detected OS: ${SystemUtils.OS_NAME} Version: ${SystemUtils.OS_VERSION} ARCH: '${SystemUtils.OS_ARCH}'")
        if (SystemUtils.IS_OS_WINDOWS){
            // ==~ must match the whole string, so "amd64" selects the 64-bit build and "x86" the
            // 32-bit one.
            if (SystemUtils.OS_ARCH ==~ /.*64/){
                "${INSTALL_PATH}/tern-win64.exe"
            } else {
                "${INSTALL_PATH}/tern-win32.exe"
            }
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX){
            "${INSTALL_PATH}/tern"
        } else {
            throw new RuntimeException("Unsupported OS: ${SystemUtils.OS_NAME} ${SystemUtils.OS_ARCH} ${SystemUtils.OS_VERSION}")
        }
    }
}
