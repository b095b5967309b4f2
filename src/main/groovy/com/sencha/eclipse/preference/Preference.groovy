/*
 * The plug-in's stored settings, each kept under its own name in the plug-in's preference store.
 * An unset key reads as its default; without a running plug-in every key reads as its default and
 * nothing is stored.
 */
package com.sencha.eclipse.preference

import com.sencha.eclipse.EclipsePlugin

import org.eclipse.jface.preference.IPersistentPreferenceStore
import org.eclipse.jface.preference.IPreferenceStore

enum Preference {
    SEEN_STATS_PROMPT(false),
    ALLOW_ANON_STATS(true),
    INSTALLED_VERSION(null),
    DEBUG_LOGGING(false),
    CMD_DIR(''),
    SDK_DIR(''),
    THEME(''),
    TOOLKIT('')

    final Object defaultValue

    Preference(Object defaultValue) {
        this.defaultValue = defaultValue
    }

    private static IPreferenceStore getStore() {
        EclipsePlugin.getDefault()?.getPreferenceStore()
    }

    String getValue() {
        IPreferenceStore store = getStore()
        store?.contains(name()) ? store.getString(name()) : defaultValue?.toString()
    }

    boolean getBooleanValue() {
        Boolean.parseBoolean(getValue())
    }

    void setValue(Object value) {
        IPreferenceStore store = getStore()
        if (store) {
            store.setValue(name(), value == null ? '' : value.toString())
            if (store instanceof IPersistentPreferenceStore) {
                store.save()
            }
        }
    }
}
