/*
 * Wraps one tracker name for a custom event that has no properties.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class CustomEventTrack(trackerName:String) {
    public val trackerName: String = trackerName
}
