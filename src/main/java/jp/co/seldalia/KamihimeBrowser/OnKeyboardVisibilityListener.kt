package jp.co.seldalia.KamihimeBrowser

/**
 * Told by KeyboardVisibilityGlobalLayoutListener on each layout pass whether the keyboard is shown,
 * with the height in px that lies outside the visible frame.
 */
interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(visible: Boolean, movableHeight: Int)
}
