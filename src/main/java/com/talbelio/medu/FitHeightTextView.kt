package com.talbelio.medu

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A TextView whose text size follows its height, so that one line of text fills it.
 */
class FitHeightTextView(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = (h - paddingTop - paddingBottom) * 0.5f
        if (size > 0 && size != textSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }
}
