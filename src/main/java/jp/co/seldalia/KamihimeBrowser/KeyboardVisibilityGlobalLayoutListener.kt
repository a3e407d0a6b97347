/*
 * Detects the soft keyboard on each global layout pass by measuring how much of the root view's
 * height the visible window frame leaves out. The listener is told only when the shown or hidden
 * state flips.
 */
package jp.co.seldalia.KamihimeBrowser

import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityGlobalLayoutListener(
    private val parentView: View,
    private val onKeyboardVisibilityListener: OnKeyboardVisibilityListener
) : ViewTreeObserver.OnGlobalLayoutListener {
    private val defaultKeyboardHeightDP = 100

    /**
     * On API 21 and later, 48 dp is added, giving 148 dp instead of 100.
     */
    private val EstimatedKeyboardDP =
        defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0

    /**
     * Starts false, so a first pass with no keyboard reports nothing.
     */
    private var alreadyOpen = false

    /**
     * Reused on every pass instead of allocating a new Rect each time.
     */
    private val rect = Rect()

    override fun onGlobalLayout() {
        val estimatedKeyboardHeight = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.resources.displayMetrics
            )
            .toInt()
        parentView.getWindowVisibleDisplayFrame(rect)
        // Example: a 2000 px root with a 1200 px visible frame gives 800. At density 3.0 the
        // threshold is 148 × 3 = 444 px, so the keyboard counts as shown.
        val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
        val isShown = heightDiff >= estimatedKeyboardHeight
        // A layout pass that leaves the visibility as it was is not reported.
        if (isShown == alreadyOpen) return
        alreadyOpen = isShown
        onKeyboardVisibilityListener.onVisibilityChanged(isShown, heightDiff)
    }
}
