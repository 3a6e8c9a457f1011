/*
 * Sets an activity's requestedOrientation from GlobalSetting.isPad and, for the comic reader, from
 * whether its toolbar is visible. Both functions check isPad first and return early with
 * UNSPECIFIED, so tablets never get locked.
 */
package com.vellaren.client.tool

import android.app.Activity
import android.content.pm.ActivityInfo
import com.vellaren.client.ui.reader.ComicReaderActivity

/**
 * 全局屏幕方向策略：
 * - 平板：不锁定方向，由系统决定，跟随横竖屏。
 * - 手机：默认竖屏；漫画阅读器内允许传感器自由旋转。
 * - 漫画阅读器内工具栏显示时，手机锁竖屏；工具栏隐藏时切回自动旋转。
 */
object OrientationManager {

    /**
     * Picks the baseline orientation for any activity; applyReaderChrome can replace it when the
     * reader's toolbar toggles.
     */
    fun applyFor(activity: Activity) {
        if (GlobalSetting.isPad) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        // The type check matches ComicReaderActivity and any subclass of it.
        if (activity is ComicReaderActivity) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** 漫画阅读器内：工具栏显示时手机锁竖屏；工具栏隐藏时手机允许传感器自由旋转。 */
    fun applyReaderChrome(activity: Activity, chromeVisible: Boolean) {
        if (GlobalSetting.isPad) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        activity.requestedOrientation =
            if (chromeVisible) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }
}
