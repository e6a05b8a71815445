/*
 * Carries out the two reminder buttons: each one updates state, removes the posted reminder, and
 * then pokes the reminder service if it is running. When getInstance returns null, no service is
 * told, and the change is only seen once the service reads settings again.
 */
package com.melvira.dailycheckin.core

import android.content.Context
import com.melvira.dailycheckin.data.SettingsStore

/** 提醒相关的用户动作（稍后提醒 / 立即打卡）。 */
object ReminderActions {

    /** 稍后提醒：推迟提醒并收起当前通知。 */
    fun snooze(context: Context): Int {
        val settings = SettingsStore.load(context)
        val mins = ReminderEngine.snooze(settings)
        Notifier.cancelReminder(context)
        // 通知运行中的服务重新安排提醒
        ReminderService.getInstance()?.onExternalChange()
        return mins
    }

    /**
     * 执行打卡，成功后收起提醒。
     * [force] 透传给 CheckInManager.checkIn。
     */
    fun checkIn(context: Context, kind: String, force: Boolean = false): CheckInManager.Result {
        // Only an Ok result clears the reminder; any other result leaves it posted so the user
        // still sees it.
        val result = CheckInManager.checkIn(context, kind, force)
        // 打卡成功：收掉提醒
        if (result is CheckInManager.Result.Ok) {
            Notifier.cancelReminder(context)
            // 通知运行中的服务刷新状态
            ReminderService.getInstance()?.onExternalChange()
        }
        return result
    }
}
