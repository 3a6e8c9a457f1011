package com.vellaren.client.account

import com.vellaren.client.waitUntil
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import androidx.appcompat.app.AlertDialog
import com.vellaren.client.model.ChkAppUpdModel
import com.vellaren.client.model.ConsumerInfoModel
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.AppVersionChecker
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.library.LocalLibraryActivity
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Shared setup: the app-server stand-in on loopback and the launcher started as a user does. */
abstract class AccountFlow {
    protected var server = AppServerStandIn()

    @Before
    fun startServer() {
        useServer(server)
        // Process-wide state the app keeps between launches within this JVM.
        ConsumerInfoManager.consumerInfo = ConsumerInfoModel()
        AppVersionChecker.chkModel = ChkAppUpdModel()
        AppVersionChecker.resetLoginState()
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("vellaren.api.baseUrl")
    }

    protected fun useServer(s: AppServerStandIn) {
        server.stop()
        server = s
        System.setProperty("vellaren.api.baseUrl", s.start())
    }

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun press(dialog: AlertDialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the library, answers the consent dialog and (on agree) waits for login and member info. */
    protected fun launch(agree: Boolean = true): ActivityController<LocalLibraryActivity> {
        val c = Robolectric.buildActivity(LocalLibraryActivity::class.java).setup()
        press(latestDialog(), if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        if (agree) waitUntil { ConsumerInfoManager.consumerInfo.accountNum.isNotEmpty() }
        return c
    }

    /** Picks a small comic archive through the library's "import file" row. */
    protected fun pickComic(lib: LocalLibraryActivity, name: String) {
        val src = File(lib.getExternalFilesDir(null), name)
        ZipOutputStream(src.outputStream()).use {
            it.putNextEntry(ZipEntry("p1.txt")); it.write(name.toByteArray()); it.closeEntry()
        }
        lib.findViewById<View>(R.id.rowFile).performClick()
        val request = shadowOf(lib).nextStartedActivityForResult
        shadowOf(lib).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
    }

    /** Lays out a list and returns its rows' views. */
    protected fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
