package cn.quametia.u3dbedwars.framework.base.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A dialog whose window fills the screen over a see-through background; its content draws the rest.
 */
open class FullScreenDialog(context: Context) :
    Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)

/**
 * Sets the content of the framework's dialogs: a white card in the middle of a dimmed screen with
 * the title (when there is one), the message and a row of buttons, each a text and its click action.
 */
internal fun FullScreenDialog.setCardContent(
    title: String?,
    message: String,
    buttons: List<Pair<String, () -> Unit>>
) {
    val density = context.resources.displayMetrics.density
    fun px(dp: Int) = (dp * density).toInt()
    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(px(24), px(20), px(24), px(12))
        if (title != null) {
            addView(TextView(context).apply {
                text = title
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.BLACK)
            })
        }
        addView(TextView(context).apply {
            text = message
            textSize = 15f
            setTextColor(Color.DKGRAY)
            setPadding(0, px(12), 0, px(12))
        })
        addView(LinearLayout(context).apply {
            gravity = Gravity.END
            buttons.forEach { (label, action) ->
                addView(Button(context).apply {
                    text = label
                    setOnClickListener { action() }
                })
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    setContentView(FrameLayout(context).apply {
        setBackgroundColor(0x99000000.toInt())
        addView(card, FrameLayout.LayoutParams(px(320), WRAP_CONTENT, Gravity.CENTER))
    })
}
