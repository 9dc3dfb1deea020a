/*
 * Small view helpers for pixel sizes, the soft keyboard and HTML text.
 */
package utils

import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.text.HtmlCompat
import kotlin.math.roundToInt

object UiUtils {
    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
     */
    fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).roundToInt()

    /** Hides the soft keyboard that [view]'s window shows; false when there was none to hide. */
    fun hideKeyboard(view: View?): Boolean {
        // A null view, or no input method service, gives false.
        val inputMethodManager = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        return inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0) ?: false
    }

    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
