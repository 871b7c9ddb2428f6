/*
 * Tests BookManager under Robolectric against a local HTTP file server that serves a PDF and a
 * cover for "moby" and "odyssey". Each test builds a manager on the server URL and starts
 * downloads. Downloads report their results only through toasts, so the tests poll the main looper
 * until the expected toast shows. They then read the manager's books directory and its books.json
 * index straight from disk to check what was stored. tearDown shuts the manager down before it
 * stops the server.
 */
package com.allarel.android

import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Root of the served files: a URL path such as /books/file/moby.pdf maps to the file at that
     * path under this directory.
     */
    private val served = Files.createTempDirectory("served").toFile()
    private val server = BookServer(served)
    private lateinit var manager: BookManager

    @Before
    fun setUp() {
        // The default layout the manager fetches from is books/file/<id>.pdf for the PDF and
        // books/cover/<id>.jpg for the cover.
        for (id in listOf("moby", "odyssey")) {
            serve("books/file/$id.pdf", "$id pdf")
            serve("books/cover/$id.jpg", "$id cover")
        }
        manager = BookManager(context, server.url)
    }

    @After
    fun tearDown() {
        manager.cleanup()
        server.stop()
    }

    /**
     * mkdirs is needed because every served path sits in nested folders that don't exist yet in
     * the fresh temp directory.
     */
    private fun serve(path: String, text: String) =
        File(served, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun book(id: String, title: String = id.uppercase()) =
        JSONObject().put("id", id).put("title", title).put("author", "Homer")

    /**
     * Toasts from downloads queue on the main looper, so it is idled every 10 ms until the toast
     * shows or 20 seconds pass. The final assert fails with the toast text as its message.
     */
    private fun awaitToast(text: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!ShadowToast.showedToast(text) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(text, ShadowToast.showedToast(text))
    }

    /**
     * All downloads start before any wait, so they run at the same time; each one is then awaited
     * by its success toast, keyed on the title.
     */
    private fun download(vararg books: JSONObject) {
        books.forEach { manager.downloadBook(it) }
        books.forEach { awaitToast("✅ Downloaded: ${it.getString("title")}") }
    }

    private fun booksDir() = File(manager.getBooksDirectoryPath())

    @Test
    fun opensStorageAndKeepsExistingData() {
        // A fresh manager creates offline_books/books.json under the app's external files dir and
        // fills it with an empty object.
        val dataFile = File(context.getExternalFilesDir(null), "offline_books/books.json")
        assertEquals(dataFile.parent, manager.getBooksDirectoryPath())
        assertEquals("{}", dataFile.readText())

        dataFile.writeText("""{"moby":{"id":"moby","title":"Moby"}}""")
        // A second manager, built here without a URL, reads the existing index rather than
        // resetting it.
        assertEquals("Moby", BookManager(context).getBook("moby")!!["title"])
    }

    @Test
    fun malformedDataFileGivesNoBooksAndIsReset() {
        File(booksDir(), "books.json").writeText("not json")
        assertTrue(manager.loadAllBooks().isEmpty())
        assertEquals("{}", File(booksDir(), "books.json").readText())
    }

    @Test
    fun downloadsBooksAtOnceAndReplacesSameId() {
        download(book("moby"), book("odyssey"))

        assertEquals(setOf("moby", "odyssey"), manager.loadAllBooks().keys)
        val moby = manager.getBook("moby")!!
        assertEquals("MOBY", moby["title"])
        assertEquals("Homer", moby["author"])
        assertEquals("moby pdf", File(moby["pdfPath"]!!).readText())
        assertEquals("moby cover", File(moby["coverPath"]!!).readText())
        assertEquals(booksDir().path, File(moby["pdfPath"]!!).parent)
        // fileSize is the PDF's length only: "moby pdf" is 8 characters, and the 10-character
        // cover is not counted.
        assertEquals("8", moby["fileSize"])
        assertTrue(ShadowToast.showedToast("Starting download: ODYSSEY"))

        // Downloading the same id again replaces its entry, so the count stays 2 and the title
        // changes.
        download(book("moby", "Moby Dick"))
        assertEquals(2, manager.getOfflineBooksCount())
        assertEquals("Moby Dick", manager.getBook("moby")!!["title"])
    }

    @Test
    fun coverSourcesAreTriedInOrder() {
        // "a" has no books/cover file, so its cover falls back to books/previewOne. "b" gives its
        // own cover URL, which is used first.
        serve("books/file/a.pdf", "a pdf")
        serve("books/previewOne/a.jpg", "a preview")
        serve("books/file/b.pdf", "b pdf")
        serve("own/b.jpg", "b own")
        download(book("a"), book("b").put("cover", "${server.url}/own/b.jpg"))

        assertEquals("a preview", File(manager.getBook("a")!!["coverPath"]!!).readText())
        assertEquals("b own", File(manager.getBook("b")!!["coverPath"]!!).readText())
    }

    @Test
    fun missingPdfSavesNothing() {
        manager.downloadBook(book("lost"))
        awaitToast("❌ Failed to download: LOST")
        // A 404 for the PDF is retried three times before the failure toast, and no entry or file
        // is left.
        assertTrue(ShadowToast.showedToast("Failed to download PDF after 3 attempts"))
        assertTrue(manager.loadAllBooks().isEmpty())
        assertFalse(File(booksDir(), "lost.pdf").exists())
    }

    @Test
    fun badBookDataGivesErrorToast() {
        manager.downloadBook(JSONObject().put("id", "moby").put("title", "Moby"))
        // A book without an author fails on the JSON lookup, and the error's message is shown in
        // the toast.
        awaitToast("Download error: No value for author")
        // An id of "../x" would put the PDF outside the books directory. The name is rejected, and
        // the check below confirms no x.pdf appeared in the parent folder.
        manager.downloadBook(book("../x"))
        awaitToast("Download error: Invalid book file name: ../x.pdf")

        assertTrue(manager.loadAllBooks().isEmpty())
        assertFalse(File(booksDir().parentFile, "x.pdf").exists())
        assertFalse(File(booksDir(), "moby.pdf").exists())
    }

    @Test
    fun isBookDownloadedNeedsEntryAndPdf() {
        download(book("moby"))
        assertTrue(manager.isBookDownloaded("moby"))
        // The entry is still in the index, but without its PDF the book no longer counts as
        // downloaded.
        File(booksDir(), "moby.pdf").delete()
        assertFalse(manager.isBookDownloaded("moby"))
        assertFalse(manager.isBookDownloaded("unknown"))
    }

    @Test
    fun countsBooksAndTheirBytes() {
        download(book("moby"), book("odyssey"))
        assertEquals(2, manager.getOfflineBooksCount())
        // The total counts both PDFs and both covers: 8 + 10 + 11 + 13 = 42 bytes.
        assertEquals(("moby pdf" + "moby cover" + "odyssey pdf" + "odyssey cover").length.toLong(),
            manager.getTotalOfflineSize())
    }

    @Test
    fun deleteBookRemovesOnlyThatBook() {
        // Deletes while downloads save their metadata lose no entry.
        val old = JSONObject()
        // 600 seeded entries keep the deletes running while both downloads write metadata. A lost
        // update would leave an "old" key behind or drop moby or odyssey.
        for (i in 1..600) old.put("old$i", JSONObject().put("id", "old$i"))
        File(booksDir(), "books.json").writeText(old.toString())
        manager.downloadBook(book("moby"))
        manager.downloadBook(book("odyssey"))
        for (i in 1..600) assertTrue(manager.deleteBook("old$i"))
        awaitToast("✅ Downloaded: MOBY")
        awaitToast("✅ Downloaded: ODYSSEY")
        assertEquals(setOf("moby", "odyssey"), manager.loadAllBooks().keys)

        assertTrue(manager.deleteBook("moby"))

        assertFalse(File(booksDir(), "moby.pdf").exists())
        assertFalse(File(booksDir(), "moby_cover.jpg").exists())
        assertEquals(setOf("odyssey"), manager.loadAllBooks().keys)
        assertTrue(File(booksDir(), "odyssey.pdf").exists())
        assertFalse(manager.deleteBook("unknown"))
    }

    @Test
    fun clearAllBooksRemovesEveryFile() {
        download(book("moby"), book("odyssey"))
        assertTrue(manager.clearAllBooks())
        assertEquals(0, manager.getOfflineBooksCount())
        // Only the index file may remain after clearing.
        assertEquals(listOf("books.json"), booksDir().list()!!.toList())
    }

    @Test
    fun cleanupFinishesQueuedDownloadsAndRejectsNewOnes() {
        manager.downloadBook(book("moby"))
        // cleanup right after queuing still lets the queued download finish. Any download started
        // afterwards is refused with RejectedExecutionException.
        manager.cleanup()
        awaitToast("✅ Downloaded: MOBY")
        assertThrows(RejectedExecutionException::class.java) { manager.downloadBook(book("odyssey")) }
        assertTrue(manager.isBookDownloaded("moby"))
    }
}
