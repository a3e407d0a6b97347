/*
 * Carries a tracker name plus exactly one string key/value property for a custom tracking event.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class CustomEventTrackWithSingleProperty(trackerName: String, propertyKey: String, propertyValue: String) {
    public val trackerName: String = trackerName
    public val propertyKey: String = propertyKey
    public val propertyValue: String = propertyValue
}
