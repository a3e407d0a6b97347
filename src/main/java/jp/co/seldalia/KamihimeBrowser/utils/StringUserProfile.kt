package jp.co.seldalia.KamihimeBrowser.utils

/**
 * Immutable user profile entry holding a key and a String value.
 */
class StringUserProfile(key: String, value: String) {
    val key: String = key
    val value: String = value
}
