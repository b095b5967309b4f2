/*
 * Renders templates bundled in the plugin's templates folder into strings or new files.
 * generateContents loads the template text from the bundle, seeds USER and DATE, applies caller
 * params over them and runs SimpleTemplateEngine. generateFile writes that output into a file it
 * creates.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.model.Template

import groovy.text.SimpleTemplateEngine
import groovy.transform.CompileStatic

import org.eclipse.core.runtime.FileLocator
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.Platform
import org.osgi.framework.Bundle

@CompileStatic
public class TemplateUtil {

  /**
   * Generates a new file under given directory and using a template with supplied arguments
   */
  public static File generateFile(File dir, String fileName, Template template, Map params) {
    EclipsePlugin.log("Attempting to generate file in ${dir} with name ${fileName}")
    if (!dir.exists()) {
      dir.mkdirs()
    }

    File file = new File(dir, fileName)
    // Contents are written only when the file is newly created; an existing file is left
    // untouched.
    if (dir.exists() && file.createNewFile()) {
      file.write(generateContents(template, params))
    }
    return file
  }

  /**
   * Generates contents from a template and supplied arguments
   */
  public static String generateContents(Template template, Map params) {
    Bundle bundle = Platform.getBundle(EclipsePlugin.PLUGIN_ID)

    EclipsePlugin.log("trying to open templates/${template.fileName}")
    URL fileUrl = FileLocator.find(bundle, new Path("templates/${template.fileName}"), null)
    String templateText = fileUrl.openConnection().inputStream.text

    // USER and DATE are defaults only: putAll runs afterward, so caller values with those keys
    // win. DATE uses M/d/yyyy with no zero padding.
    LinkedHashMap actualParams = ['USER': "${System.getProperty('user.name')}", 'DATE': "${new Date().format('M/d/yyyy')}"]
    actualParams.putAll(params)

    SimpleTemplateEngine engine = new SimpleTemplateEngine()
    // Template placeholders resolve against actualParams, so ${USER} yields the login name unless
    // overridden.
    return engine.createTemplate(templateText).make(actualParams).toString()
  }
}
