/*
 * The Ext JS toolkits an app can be built on, as named in app.json.
 */
package com.sencha.eclipse.model

enum Toolkit {
    UNIVERSAL, MODERN, CLASSIC
}
