/*
 * Pairs a user profile key with a read-only Int value.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class IntUserProfile(key: String, value: Int) {
    val key: String = key
    val value: Int = value
}
