package common.ui.view.ext

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import androidx.annotation.FontRes

/**
 * The given dp in pixels at this view's display density.
 */
fun View.dp(value: Float): Float = value * resources.displayMetrics.density

/**
 * Loads the font resource (R.font); throws Resources.NotFoundException when there is none.
 */
fun Context.font(@FontRes fontRes: Int): Typeface? = ResourcesCompat.getFont(this, fontRes)
