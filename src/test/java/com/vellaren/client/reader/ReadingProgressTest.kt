/*
 * Drives the library and reader activities together through shared helpers. The page reached in
 * the reader must come back to the shelf as an Unread or percentage badge, steer the Reading and
 * Finished filters and the Recent list, and be where the reader reopens. A bookmark toggled in the
 * reader must be listed on the Bookmarks shelf and open at its page. The library is paused and
 * resumed after reading so that its shelf shows the new progress.
 */
package com.vellaren.client.reader

import com.vellaren.client.R
import com.vellaren.client.manager.ComicBookmarkManager
import com.vellaren.client.manager.ComicLibraryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading progress and bookmarks, from the shelf into the reader and back. */
@RunWith(RobolectricTestRunner::class)
class ReadingProgressTest {
    /**
     * Opens the filter popover, picks the row whose text is name, and returns the titles the shelf
     * shows afterwards.
     */
    private fun filter(library: android.app.Activity, name: String): Set<String> {
        library.findViewById<android.view.View>(R.id.btnFilter).performClick()
        library.tapRow(R.id.menuPopover, name)
        return library.shelfRows().keys
    }

    @Test
    fun progressShowsOnShelfFiltersRecentAndReopensAtSavedPage() {
        val id = comic("b.cbz")
        comic("other.cbz", 2)
        val lib = launchLibrary()
        val library = lib.get()
        assertEquals("Unread", library.badge("b.cbz"))
        val first = openFromShelf(library, "b.cbz")
        assertNotNull(ComicLibraryManager.comic(id)!!.lastViewTime)
        first.get().binding.viewPager.setCurrentItem(1, false)
        // The reader goes through pause, stop and destroy before the shelf resumes, so the badge
        // below reflects page index 1.
        first.pause().stop().destroy()
        lib.pause().resume()
        // Page index 1 of b.cbz's three pages is 2 of 3 pages, or 66.7%, shown as "66%", so the
        // fraction is cut, not rounded. Page index 2 later gives "100%".
        assertEquals("66%", library.badge("b.cbz"))
        assertEquals(setOf("b.cbz"), filter(library, "Reading"))
        assertEquals(emptySet<String>(), filter(library, "Finished"))

        library.tapRow(R.id.shelfList, "Recent")
        assertEquals(setOf("b.cbz"), library.shelfRows().keys)
        val again = openFromShelf(library, "b.cbz").get()
        assertEquals(1, again.currentPage)
        again.binding.viewPager.setCurrentItem(2, false)
        lib.pause().resume()
        // Returns from the Recent list to the local shelf, where the Finished filter is then
        // applied.
        library.findViewById<android.view.View>(R.id.menuLocalDisk).performClick()
        assertEquals(setOf("b.cbz"), filter(library, "Finished"))
        assertEquals("100%", library.badge("b.cbz"))
    }

    @Test
    fun bookmarkAddedInReaderIsListedOnBookmarkShelfAndOpensAtItsPage() {
        val id = comic("b.cbz")
        val library = launchLibrary().get()
        val reader = openFromShelf(library, "b.cbz").get()
        val button = reader.binding.bottomBar.bookmarkButton
        reader.binding.viewPager.setCurrentItem(1, false)
        button.performClick()
        assertEquals(reader.getString(R.string.reader_bookmark_remove), button.text.toString())
        button.performClick() // removes it again
        assertEquals(reader.getString(R.string.reader_bookmark_add), button.text.toString())
        reader.binding.viewPager.setCurrentItem(2, false)
        button.performClick()
        // Only page index 2 stays bookmarked, because the one at index 1 was added and then
        // removed again.
        assertEquals(listOf(2), ComicBookmarkManager.bookmarks(id).map { it.pageIndex })

        library.tapRow(R.id.shelfList, "Bookmarks")
        val row = library.shelfRows().keys.single()
        // The badge and the page label count from one: pageIndex 2 shows as page 3 and as "3 / 3".
        assertEquals(app.getString(R.string.bookmark_page_format, 3), library.badge(row))
        val fromBookmark = openFromShelf(library, row).get()
        assertEquals(2, fromBookmark.currentPage)
        assertEquals("3 / 3", fromBookmark.binding.bottomBar.pageLabel.text.toString())
        assertTrue(ComicBookmarkManager.hasBookmark(id, 2))
    }
}
