/*
 * Shows an Eclipse error dialog whose details pane lists an exception's stack trace line by line,
 * optionally with an extra report button. openSenchaError builds a MultiStatus from the trace,
 * opens the dialog and returns its return code, which is REPORT_ID when the report button closed
 * it.
 */
package com.sencha.eclipse.util

import com.sencha.eclipse.EclipsePlugin

import groovy.transform.CompileStatic

import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.MultiStatus
import org.eclipse.core.runtime.Status
import org.eclipse.jface.dialogs.ErrorDialog
import org.eclipse.jface.dialogs.IDialogConstants
import org.eclipse.swt.widgets.Composite

@CompileStatic
public class SenchaErrorDialog extends ErrorDialog {
  
  /**
   * Button id that open returns when the report button closes the dialog.
   */
  static final int REPORT_ID = 4492
  private boolean includeReportButton = false 
  
  private SenchaErrorDialog(String dialogTitle, String message, IStatus status, boolean includeReportButton ) {
    // There is no parent shell, and the ERROR display mask selects which statuses appear.
    super( null, dialogTitle, message, status, IStatus.ERROR )
    this.includeReportButton = includeReportButton
  }
  
  public static int openSenchaError(String title, String message, Throwable exception, boolean includeReportButton) {
        
    List childStatuses = []
    
    // Without an exception, a RuntimeException carrying the message is created so that a trace
    // exists.
    if(!exception) {
      exception = new RuntimeException(message)
    }
    
    // one child status per stack trace line
    ErrorUtil.getStackTraceText(exception).split(System.getProperty("line.separator")).each {
      childStatuses << new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, it as String)
    }
    
    // The top message reads like "java.lang.IllegalStateException: bad state".
    MultiStatus status = new MultiStatus(EclipsePlugin.PLUGIN_ID, IStatus.ERROR,
        childStatuses.toArray(new Status[0]),
        "${exception.getClass().name}: ${exception.localizedMessage}" as String, exception)

    // The int from open is the method's implicit return value.
    new SenchaErrorDialog(title, message, status, includeReportButton).open()
  }

  @Override
  public int open() {
    super.open()
    // The return code reflects any setReturnCode made in buttonPressed.
    return getReturnCode()
  }
  
  @Override
  protected void buttonPressed(int id) {
    super.buttonPressed( id )
    // Base handling closes only for its own ids, so the report id is recorded here and the dialog
    // is closed explicitly.
    if( id == REPORT_ID ) {
      setReturnCode(id)
      close()
    }
  }
  
  protected void createButtonsForButtonBar(Composite parent) {
    if( includeReportButton ) {
      // When shown, the report button is the default button; OK is not.
      createButton(parent, REPORT_ID, "Report to Sencha...", true )
    }
    createDetailsButton(parent)
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false)
  }
}
