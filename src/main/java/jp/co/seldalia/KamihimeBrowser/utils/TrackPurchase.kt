/*
 * Holds read-only purchase fields; as a plain class, not a data class, it compares by identity
 * rather than by value.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class TrackPurchase(
    val contentID: String,
    val value: Double,
    val currency: String,
    val contentName: String,
    val contentCategory: String,
    val numItems: Int
)
