package jp.co.seldalia.KamihimeBrowser.utils

/**
 * The page's setUserId command.
 */
class UserID(val userId: String)
