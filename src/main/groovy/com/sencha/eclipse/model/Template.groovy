/*
 * The class templates the class and view package wizards fill, each with the name the wizard shows
 * and the file it loads from the plug-in's templates folder.
 */
package com.sencha.eclipse.model

enum Template {
    CLASS('Class', 'class.js'),
    VIEW('View', 'view.js'),
    VIEW_MODEL('ViewModel', 'viewmodel.js'),
    VIEW_CONTROLLER('ViewController', 'viewcontroller.js')

    final String displayName
    final String fileName

    Template(String displayName, String fileName) {
        this.displayName = displayName
        this.fileName = fileName
    }

    String getName() {
        displayName
    }

    static Template valueOfName(String name) {
        values().find { it.displayName == name }
    }
}
