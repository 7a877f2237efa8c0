/*
 * Constant strings name a preference store and key, an intent action and its extra, and a log
 * folder.
 */
package io.beltaro.nil

object Constants {
    const val PREFERENCE_NAME_APP = "app"
    const val PREFERENCE_KEY_LAST_INSTALL = "last_install"

    const val URL_PROVIDER_INTENT_ACTION = "io.beltaro.nil.action.PROVIDE_URL"
    const val URL_PROVIDER_INTENT_EXTRA_NAME = "name"

    const val LOG_DIR_NAME = "logs"
}
