/*
 * Checks that ZipUtil.unzip, given a file URL, creates the directory entries and also the parents
 * of file entries that the archive never lists.
 */
package com.sencha.eclipse.util

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void unzipMakesTheFoldersThatTheArchiveDoesNotList() {
        File zip = tmp.newFile('sdk.zip')
        zip.withOutputStream { out ->
            new ZipOutputStream(out).withCloseable { ZipOutputStream entries ->
                entries.putNextEntry(new ZipEntry('ext/classic/theme/'))
                // No entry exists for ext/ or ext/build/, so unzip has to create them before
                // writing this file.
                entries.putNextEntry(new ZipEntry('ext/build/ext.js'))
                entries.write('var Ext;'.bytes)
            }
        }
        File dest = new File(tmp.root, 'out')
        ZipUtil.unzip(zip.toURI().toURL(), dest.path)
        assert new File(dest, 'ext/classic/theme').directory
        assert new File(dest, 'ext/build/ext.js').text == 'var Ext;'
    }
}
