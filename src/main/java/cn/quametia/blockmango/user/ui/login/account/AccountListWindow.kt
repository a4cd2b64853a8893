/*
 * Builds a dropdown of stored accounts in a focusable PopupWindow whose content is a vertical
 * LinearLayout, with one row per UserRecord holding a label and a delete button. Clicks are posted
 * on Power.eventbus, and its subscribers decide what follows.
 */
package cn.quametia.blockmango.user.ui.login.account

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.quametia.blockmango.user.db.entity.UserRecord
import cn.quametia.blockmango.user.event.AccountListItemClickEvent
import cn.quametia.blockmango.user.event.AccountListItemDeleteEvent
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.user.R

/**
 * The stored-account dropdown: one row per record; choosing a row posts AccountListItemClickEvent
 * and closes the list, its delete button posts AccountListItemDeleteEvent.
 */
class AccountListWindow(activity: FragmentActivity, width: Int, records: List<UserRecord>) :
    PopupWindow(LinearLayout(activity), width, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    init {
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // The LinearLayout handed to the PopupWindow constructor comes back as contentView, so
        // this cast holds.
        val list = contentView as LinearLayout
        list.orientation = LinearLayout.VERTICAL
        records.forEach { record ->
            val row = LinearLayout(activity)
            // Width 0 with weight 1 lets the label take whatever width the delete button leaves.
            row.addView(TextView(activity).apply {
                /**
                 * A record with a null account shows its numeric user id instead.
                 */
                text = record.account ?: record.userId.toString()
                setTextColor(Color.BLACK)
                setPadding(24, 24, 24, 24)
                setOnClickListener {
                    Power.eventbus.postEvent(AccountListItemClickEvent(record))
                    dismiss()
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(activity).apply {
                setText(R.string.common_delete)
                // Delete leaves the window open and its rows unchanged; only the event is posted.
                setOnClickListener { Power.eventbus.postEvent(AccountListItemDeleteEvent(record)) }
            })
            list.addView(row)
        }
    }
}
