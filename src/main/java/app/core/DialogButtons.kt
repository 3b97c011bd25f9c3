/*
 * Styles an AlertDialog's standard buttons with the app's background, padding, margins, text size
 * and colour, then widens the dialog window to 85% of the display width. Button styling needs a
 * non-null Activity; window sizing runs without one.
 */
package app.core

import android.app.Activity
import android.content.DialogInterface
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import world.letsgo.booster.android.R

/**
 * The cast assumes the button's parent is a LinearLayout. Margins and padding are raw pixels, not
 * dp. Assigning layoutParams back afterwards makes the view request a new layout with the new
 * margins.
 */
private fun styleButton(button: Button, activity: Activity) {
    val realParam = button.layoutParams as LinearLayout.LayoutParams
    realParam.setMargins(5, 0, 5, 0)
    button.setPadding(20, 10, 20, 10)
    button.background = ContextCompat.getDrawable(activity, R.drawable.bg_dialog_button)
    button.layoutParams = realParam
    button.textSize = 16f
    button.setTextColor(ContextCompat.getColor(activity, R.color.dialog_button_text))
}

fun AlertDialog.styleDialog(activity: Activity?) {
    // getButton returns null until the dialog has been shown, so calling this before show() skips
    // button styling and only resizes the window.
    val positiveButton = getButton(DialogInterface.BUTTON_POSITIVE)
    val negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE)
    if (activity != null) {
        if (positiveButton != null) {
            styleButton(positiveButton, activity)
        }
        if (negativeButton != null) {
            styleButton(negativeButton, activity)
        }
    }
    val window = window
    if (window != null) {
        val layoutParams = WindowManager.LayoutParams()
        // Copying the current attributes keeps gravity, flags and height, so only the width
        // changes; a 1080 px wide display gives (1080 * 0.85).toInt() = 918 px.
        layoutParams.copyFrom(window.attributes)
        val deviceWidth = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
        layoutParams.width = deviceWidth
        window.attributes = layoutParams
    }
}
