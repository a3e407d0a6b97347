package jp.co.seldalia.KamihimeBrowser

/**
 * The page's appsFlyerEvent command: the name of the event to log.
 */
class AppsFlyerEvent(val eventName: String)
