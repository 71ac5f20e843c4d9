package com.ralvilia.ipuke.ui.widgets

import android.content.res.Resources

/**
 * This many dp in pixels at the screen's density, e.g. 16f.dp is 32f at density 2.
 */
val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density
