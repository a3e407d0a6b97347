/*
 * Pairs a user profile key with a read-only Double value.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class DoubleUserProfile(key: String, value: Double) {
    val key: String = key
    val value: Double = value
}
