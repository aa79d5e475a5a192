/*
 * Lays out a ProgressBar above a TextView, centred in a vertical LinearLayout. setText changes
 * only the text; the bar is not touched after it is added.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A spinning progress wheel with a text below it.
 */
class ProgressView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
        addView(textView)
    }

    fun setText(text: String) {
        textView.text = text
    }
}
