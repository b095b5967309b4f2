/*
 * Holds the localized login, license and activation strings that the UI shows. Eclipse NLS fills
 * each public static String field from the bundle key with the same name when the class first
 * initializes, so a field is usable as soon as the class is touched.
 */
package com.sencha.eclipse.ui;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
    /**
     * Base name of the properties bundle given to NLS.initializeMessages below.
     */
    private static final String BUNDLE_NAME = "resources.messages"; //$NON-NLS-1$

    /**
     * NLS.bind puts the arguments into the numbered placeholders in order, so bindArgs("{0} days",
     * "3") yields "3 days".
     */
    public static String bindArgs(String message, String... args) {
        return NLS.bind(message, args);
    }

    public static String login_privacy_link;

    public static String login_register_link;

    public static String login_forgot_password_link;

    public static String login_activate_link;

    public static String license_registration_notification;

    public static String login_error_credentials;

    public static String login_error_authcode;

    public static String login_error_connect;

    public static String login_error_connectparams;

    public static String license_download_invalid;

    public static String activate_switch_user;

    public static String activate_purchase;

    public static String license_expired_notification;

    public static String timebomb_expired_notification;

    public static String license_expirestoday_status;

    public static String license_daysremaining_status;

    public static String license_current_registered;

    public static String license_registered;

    public static String license_activated;

    public static String license_see_privacy;

    public static String license_send_stats;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

}
