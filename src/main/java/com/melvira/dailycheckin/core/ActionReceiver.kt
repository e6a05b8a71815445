/*
 * Receives broadcasts from the reminder notification's snooze button; only the snooze action
 * string calls ReminderActions.snooze, and any other action is ignored.
 */
package com.melvira.dailycheckin.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 提醒通知上的「稍后提醒」按钮。 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.melvira.dailycheckin.ACTION_SNOOZE") ReminderActions.snooze(context)
    }
}
