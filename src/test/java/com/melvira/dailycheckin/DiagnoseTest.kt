/*
 * Drives the self-check screen in two tests. One test starts from a blank state and checks the row
 * count, the verdict, two row actions and, in order, the preconditions of the test reminder. The
 * other supplies a system location, accepts the AMap consent dialog, and checks that consent is
 * stored without making AMap usable.
 */
package com.melvira.dailycheckin

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvira.dailycheckin.core.AmapLocator
import com.melvira.dailycheckin.core.ReminderService
import com.melvira.dailycheckin.ui.DiagnoseActivity
import com.melvira.dailycheckin.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** JOBS J13: the self-check's rows, verdict, actions, AMap consent, location check and test reminder. */
class DiagnoseTest : AppTest() {
    /**
     * Finds a row by its title text; if no row has that title, first throws and the test fails.
     */
    private fun DiagnoseActivity.row(title: String): View {
        val list = findViewById<LinearLayout>(R.id.llChecks)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.checkTitle).text == title }
    }

    private fun DiagnoseActivity.desc(title: String) = row(title).findViewById<TextView>(R.id.checkDesc).text.toString()

    @Test
    fun theSelfCheckListsEveryRowWithAVerdictAndActions() {
        val screen = launch(DiagnoseActivity::class.java)
        assertEquals(11, screen.findViewById<LinearLayout>(R.id.llChecks).childCount)
        // With no permission and no place, five required items are open; the second test reaches
        // two after granting permission, saving a place and agreeing to AMap.
        assertEquals("还有 5 项必须处理", screen.text(R.id.tvVerdict))
        assertEquals("需要先开启位置权限才能检测", screen.desc("实际定位能力"))
        screen.row("位置权限").findViewById<View>(R.id.checkAction).performClick()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted())
        screen.row("打卡地点").findViewById<View>(R.id.checkAction).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted())

        // The test button checks permission before the place, so the two toasts appear in that
        // order, and the service starts only once both are present.
        screen.click(R.id.btnRunTest)
        assertEquals("请先开启位置权限，否则无法启动守护服务", toast())
        grantLocation()
        screen.click(R.id.btnRunTest)
        assertEquals("请先设置打卡地点，再测试提醒", toast())
        assertTrue(DiagnoseActivity.shouldGuide(app))
        settings()
        screen.click(R.id.btnRunTest)
        assertEquals(ReminderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(DiagnoseActivity.shouldGuide(app))
    }

    @Test
    fun theLocationCheckReportsARealSystemFixAndAMapConsentIsKept() {
        grantLocation()
        settings()
        val screen = launch(DiagnoseActivity::class.java)
        assertEquals("正在获取当前位置…", screen.desc("实际定位能力"))
        fixAt(office.lat, office.lng)
        screen.click(R.id.btnRecheck)
        val desc = screen.desc("实际定位能力")
        // The 12 m comes from fixAt's default accuracy; the coordinates show longitude first, with
        // six decimals.
        assertTrue(desc, desc.startsWith("系统定位 · 精度约 12 米"))
        assertTrue(desc.endsWith("经度 114.057865，纬度 22.543096"))

        screen.row("高德精准定位").findViewById<View>(R.id.checkAction).performClick()
        idle()
        dialog().press()
        assertTrue(AmapLocator.privacyAgreed(app))
        assertTrue(app.getSharedPreferences("amap_privacy", 0).getBoolean("agreed", false))
        assertTrue(screen.desc("高德精准定位").startsWith("已开启"))
        // Consent alone builds no client, so AMap stays unusable and the location row still
        // reports the system source.
        assertFalse(AmapLocator.usable())
        assertTrue(screen.desc("实际定位能力").startsWith("系统定位"))
        assertEquals("还有 2 项必须处理", screen.text(R.id.tvVerdict))
    }
}
