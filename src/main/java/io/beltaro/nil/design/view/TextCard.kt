/*
 * Lays out a clickable horizontal card: an icon of fixed size on the left, then a column with a
 * larger title above a summary. The three setters change those three views.
 */
package io.beltaro.nil.design.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A row with an icon, a title and a summary below it. */
class TextCard(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    private val title = TextView(context).apply { textSize = 16f }
    private val summary = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(24, 24, 24, 24)
        isClickable = true
        // These sizes are raw pixels: the icon is 96 by 96, with 24 of padding around the card and
        // before the text column.
        addView(icon, LayoutParams(96, 96))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(24, 0, 0, 0)
            addView(title)
            addView(summary)
        })
    }

    fun setTitle(text: CharSequence) {
        title.text = text
    }

    fun setSummary(text: CharSequence) {
        summary.text = text
    }

    fun setIcon(drawable: Drawable?) {
        icon.setImageDrawable(drawable)
    }
}
