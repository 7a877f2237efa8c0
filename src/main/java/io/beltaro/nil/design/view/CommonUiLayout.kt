/*
 * Builds a vertical list of text rows from a small DSL. Each option call adds one row with an
 * optional leading icon, and the onClick set in the setup block becomes that row's tap action.
 */
package io.beltaro.nil.design.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** A list of options: `build { option(text, icon) { onClick { } } }`, one row each. */
class CommonUiLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun build(block: CommonUiLayout.() -> Unit) = block()

    fun option(text: String, icon: Drawable? = null, setup: Option.() -> Unit) {
        val row = TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = 24
            setPadding(24, 24, 24, 24)
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }
        val option = Option().apply(setup)
        row.setOnClickListener { option.click() }
        addView(row)
    }

    class Option {
        /**
         * A row whose setup never calls onClick ignores taps; if onClick is called twice, the last
         * action is kept.
         */
        internal var click: () -> Unit = {}

        fun onClick(action: () -> Unit) {
            click = action
        }
    }
}
