/*
 * Adds the package-specific inputs to the shared command group: a root namespace text field and a
 * read-only package type combo. Edits to either go to the page's field-change listener. Validation
 * adds namespace checks on top of the base group's own rules.
 */
package com.sencha.eclipse.wizard.newpackage

import com.sencha.eclipse.wizard.NewCmdGroup

import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Text

public class NewPackageGroup extends NewCmdGroup {

  Text namespace
  Combo type

  @Override
  public void generateOtherControls(Composite composite, Listener fieldChangeListener) {
    createLabel(composite, "Root Namespace:")
    namespace = new Text(composite, SWT.BORDER)
    GridData data = new GridData(GridData.FILL_HORIZONTAL)
    namespace.setLayoutData(data)
    namespace.addListener(SWT.Modify, fieldChangeListener)

    createLabel(composite, "")

    createLabel(composite, "Package Type:")
    type = new Combo(composite, SWT.READ_ONLY)
    type.addListener(SWT.Modify, fieldChangeListener)
    // The combo is read-only, so only these three types can be chosen; it starts on `Code`.
    type.setItems(["Code", "Locale", "Theme"] as String[])
    type.setText(type.getItems()[0])
  }

  @Override
  protected Control[] getOtherControlsOrder() {
    return [
      namespace,
      type
    ] as Control[]
  }

  @Override
  protected boolean validateOtherFields() {
    boolean valid = super.validateOtherFields()
    
    // An empty namespace only sets a prompt message, while a malformed one sets an error.
    // `My.Pkg1` passes; `myPkg` and `My-Pkg` fail.
    if (!namespace.getText()) {
      valid = false
      this.setMessage("Root Namespace must be specified")
    } else if (!namespace.getText().matches("^[A-Z][A-Za-z0-9\\.]*\$")) {
      valid = false
      this.setErrorMessage("Root Namespace must begin with a capital letter and contain only letters and numbers and '.'")
      this.setMessage(null)
    }

    return valid
  }
}
