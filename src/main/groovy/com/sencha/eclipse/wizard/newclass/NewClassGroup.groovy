/*
 * Adds a read-only Type combo, holding the sorted Template names, to the new-class wizard group,
 * and lets the page set the type to match a namespace.
 */
package com.sencha.eclipse.wizard.newclass

import com.sencha.eclipse.model.Template
import com.sencha.eclipse.wizard.NewWizardGroup

import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Listener

public class NewClassGroup extends NewWizardGroup {

    Combo type

    public void generateOtherControls(Composite composite, Listener fieldChangeListener) {
        this.createLabel(composite, "Type:")
        type = new Combo(composite, SWT.READ_ONLY)
        type.addListener SWT.Modify, fieldChangeListener
        type.items = Template.values().collect { it.name }.sort() as String[]
        // Starts on the alphabetically first template.
        type.text = type.items[0]
    }

    public void updateType(String namespace) {
        // Does nothing until generateOtherControls has created the combo.
        if (type) {
            type.text = Template.CLASS.name
            // Starts from CLASS. Any template whose lower-cased name follows a dot in the
            // namespace overrides it, and the last match in iteration order wins.
            Template.each { Template template ->
                if (namespace?.contains(".${template.name.toLowerCase()}")) {
                    type.text = template.name
                }
            }
        }
    }

    protected boolean validateOtherFields() {
        return true
    }
}
