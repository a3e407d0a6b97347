package jp.co.seldalia.KamihimeBrowser.utils

/**
 * User profile entry holding only a key; the date sent is the time of the command.
 */
class DateUserProfile(key: String) {
    val key: String = key
}
