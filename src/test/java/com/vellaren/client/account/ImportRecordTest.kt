package com.vellaren.client.account

import com.vellaren.client.waitUntil
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Every new import is recorded on the server; it stays only when recorded. */
@RunWith(RobolectricTestRunner::class)
class ImportRecordTest : AccountFlow() {
    @Test
    fun importKeptWhenRecorded() {
        val lib = launch().get()
        pickComic(lib, "kept.cbz")
        waitUntil { ShadowToast.getTextOfLatestToast() == lib.getString(R.string.file_import_success_count, 1) }
        assertEquals(listOf("kept.cbz"), server.importRecords(server.consumers().single().accountNum))
        assertEquals(listOf("Library/kept.cbz"), ComicLibraryManager.comics.map { it.filePath })
    }

    @Test
    fun importRolledBackWhenServerIsDown() {
        val lib = launch().get()
        server.stop()
        pickComic(lib, "lost.cbz")
        waitUntil { ShadowToast.showedToast(lib.getString(R.string.upload_quota_record_failed)) }
        assertTrue(ComicLibraryManager.comics.isEmpty())
        assertFalse(File(lib.filesDir, "Library/lost.cbz").exists())
    }
}
