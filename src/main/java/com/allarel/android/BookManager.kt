/*
 * Keeps books for offline reading. downloadBook fetches a PDF and a cover on a background pool
 * into an app-specific folder, then records each book's paths and details in a JSON file keyed by
 * book id. Every read re-parses that file. Writes go through saveBooksToFile, which writes a temp
 * file and swaps it in. The read-modify-write methods are synchronized on this instance so
 * concurrent downloads keep each other's entries, and user messages are posted to the main thread
 * as toasts.
 */
package com.allarel.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class BookManager(
    private val context: Context,
    private val bookServerUrl: String = "https://files.example"
) {

    /**
     * At most three downloads run at the same time; further downloadBook calls wait in the pool's
     * queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    private val booksDirectory: File = File(context.getExternalFilesDir(null), "offline_books")
    private val booksDataFile: File = File(booksDirectory, "books.json")

    init {
        if (!booksDirectory.exists()) {
            booksDirectory.mkdirs()
        }

        if (!booksDataFile.exists()) {
            // Writes an empty JSON object so later reads always find a data file.
            saveBooksToFile(mapOf())
        }
    }

    /**
     * Returns at once and does the work on the pool. A missing id, title or author throws inside
     * the task and ends in the error toast below. Metadata is saved only when the PDF arrives; a
     * failed cover still saves the book, with an empty cover path.
     */
    fun downloadBook(bookData: JSONObject) {
        executor.execute {
            try {
                val bookId = bookData.getString("id")
                val title = bookData.getString("title")
                val author = bookData.getString("author")

                showToast("Starting download: $title")

                val pdfUrl =
                    "$bookServerUrl/books/file/$bookId.pdf"
                // Throws for an id that would resolve outside the books folder; the catch below
                // turns that into a toast.
                val pdfFile = fileInBooksDirectory("$bookId.pdf")

                val pdfDownloaded = downloadFileWithRetry(pdfUrl, pdfFile, "PDF")

                if (pdfDownloaded) {
                    val coverFile = downloadBookCover(bookId, bookData)
                    // An empty string marks "no cover"; readers skip empty paths through
                    // isNullOrEmpty.
                    val coverPath = coverFile?.absolutePath ?: ""

                    saveBookMetadata(bookId, title, author, pdfFile.absolutePath, coverPath)
                    showToast("✅ Downloaded: $title")
                } else {
                    showToast("❌ Failed to download: $title")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("Download error: ${e.message}")
            }
        }
    }

    // Tries each cover source in order and keeps the first one that downloads.
    private fun downloadBookCover(bookId: String, bookData: JSONObject): File? {
        // The order is the server cover, the server preview, the cover field from bookData
        // (optString gives "" when absent, and the empty check below skips it), then a placeholder
        // image whose text is the title with spaces made plus signs, e.g. "War and Peace" becomes
        // "War+and+Peace".
        val coverUrls = arrayOf(
            "$bookServerUrl/books/cover/$bookId.jpg",
            "$bookServerUrl/books/previewOne/$bookId.jpg",
            bookData.optString("cover", ""),
            "https://via.placeholder.com/300x400/643f24/ffffff?text=${
                bookData.getString("title").replace(" ", "+")
            }"
        )

        val coverFile = fileInBooksDirectory("${bookId}_cover.jpg")

        for (coverUrl in coverUrls) {
            if (coverUrl.isNotEmpty()) {
                try {
                    // Every source writes to the same file; downloadFile deletes a partial file
                    // before throwing, so the next source starts clean.
                    val success = downloadFile(coverUrl, coverFile)
                    if (success) {
                        return coverFile
                    }
                } catch (_: Exception) {
                }
            }
        }

        return null
    }

    /**
     * Compares canonical paths so names with ".." are rejected: "../x.pdf" resolves to the parent
     * folder and fails the prefix test. Appending the separator stops a sibling folder such as
     * "offline_books2" from passing as a prefix match.
     */
    private fun fileInBooksDirectory(name: String): File {
        val file = File(booksDirectory, name)
        val basePath = booksDirectory.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Invalid book file name: $name")
        }
        return file
    }

    /**
     * Only exceptions trigger the wait and the final toast. With the default of 3, attempts that
     * throw wait 1000 ms, then 2000 ms, and a third throw toasts and returns false. An attempt
     * that returns false (empty body) just moves on without waiting or toasting.
     */
    private fun downloadFileWithRetry(
        fileUrl: String,
        outputFile: File,
        fileType: String,
        maxRetries: Int = 3
    ): Boolean {
        var attempt = 1

        while (attempt <= maxRetries) {
            try {
                val success = downloadFile(fileUrl, outputFile)
                if (success) {
                    return true
                }
            } catch (_: Exception) {
                if (attempt == maxRetries) {
                    showToast("Failed to download $fileType after $maxRetries attempts")
                    return false
                }
                Thread.sleep(1000L * attempt)
            }
            attempt++
        }
        return false
    }

    /**
     * Returns true only for HTTP 200 with a non-empty file. A zero-length body returns false and
     * leaves the empty file. Any other status or I/O error deletes the file and rethrows to the
     * caller.
     */
    private fun downloadFile(fileUrl: String, outputFile: File): Boolean {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        return try {
            // Any earlier copy is removed before connecting, so it is lost even if this download
            // then fails.
            if (outputFile.exists()) {
                outputFile.delete()
            }

            connection = URL(fileUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "Bookworm-Android-App")

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP $responseCode: ${connection.responseMessage}")
            }

            inputStream = connection.inputStream
            outputStream = FileOutputStream(outputFile)

            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int

            // Copies chunk by chunk until read reports end of stream with -1.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()
            outputFile.exists() && outputFile.length() > 0

        } catch (e: Exception) {
            if (outputFile.exists()) {
                outputFile.delete()
            }
            throw e
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Downloads run at once, so this, deleteBook and clearAllBooks read, change and write
    // books.json under one lock.
    @Synchronized
    private fun saveBookMetadata(
        bookId: String,
        title: String,
        author: String,
        pdfPath: String,
        coverPath: String
    ) {
        try {
            // Re-reads the file inside the lock so entries saved by other downloads since the last
            // read are kept.
            val books = loadAllBooks().toMutableMap()

            val bookMetadata = mapOf(
                "id" to bookId,
                "title" to title,
                "author" to author,
                "pdfPath" to pdfPath,
                "coverPath" to coverPath,
                "downloadedAt" to SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date()),
                "fileSize" to File(pdfPath).length().toString()
            )

            books[bookId] = bookMetadata
            saveBooksToFile(books)

        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Error saving book metadata")
        }
    }

    /**
     * Not synchronized; reads the file fresh on each call. A missing or empty file, or any read
     * error, yields an empty map.
     */
    fun loadAllBooks(): Map<String, Map<String, String>> {
        return try {
            if (booksDataFile.exists() && booksDataFile.length() > 0) {
                val jsonString = booksDataFile.readText()
                parseBooksJson(jsonString)
            } else {
                mapOf()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mapOf()
        }
    }

    fun getBook(bookId: String): Map<String, String>? {
        return loadAllBooks()[bookId]
    }

    /**
     * When the JSON is malformed, the data file is overwritten as empty, so all records are
     * dropped while the downloaded files stay on disk. Entries parsed before the error are still
     * returned.
     */
    private fun parseBooksJson(jsonString: String): Map<String, Map<String, String>> {
        val books = mutableMapOf<String, Map<String, String>>()

        try {
            if (jsonString.isNotEmpty()) {
                val jsonObject = JSONObject(jsonString)
                for (key in jsonObject.keys()) {
                    val bookObject = jsonObject.getJSONObject(key)
                    val bookMap = mutableMapOf<String, String>()

                    for (bookKey in bookObject.keys()) {
                        bookMap[bookKey] = bookObject.getString(bookKey)
                    }

                    books[key] = bookMap
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            saveBooksToFile(mapOf())
        }

        return books
    }

    /**
     * Builds one JSON object holding an object per book id. Errors are only logged and toasted,
     * not thrown, so callers such as deleteBook still report success.
     */
    private fun saveBooksToFile(books: Map<String, Map<String, String>>) {
        var outputStream: FileOutputStream? = null

        try {
            val jsonObject = JSONObject()

            for ((key, value) in books) {
                val bookJson = JSONObject(value)
                jsonObject.put(key, bookJson)
            }

            // Write to a temporary file first, then replace the data file.
            val tempFile = File(booksDirectory, "books.json.tmp")
            outputStream = FileOutputStream(tempFile)

            val jsonString = jsonObject.toString()
            outputStream.write(jsonString.toByteArray(Charsets.UTF_8))
            outputStream.flush()
            outputStream.close()

            if (tempFile.exists()) {
                if (booksDataFile.exists()) {
                    booksDataFile.delete()
                }
                tempFile.renameTo(booksDataFile)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Error saving books data")
        } finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false for an unknown id. Otherwise it removes the PDF and cover files first, then
     * drops the record and rewrites the file.
     */
    @Synchronized
    fun deleteBook(bookId: String): Boolean {
        return try {
            val books = loadAllBooks().toMutableMap()
            val book = books[bookId]

            if (book != null) {
                val pdfPath = book["pdfPath"]
                if (!pdfPath.isNullOrEmpty()) {
                    val pdfFile = File(pdfPath)
                    if (pdfFile.exists()) {
                        pdfFile.delete()
                    }
                }

                val coverPath = book["coverPath"]
                if (!coverPath.isNullOrEmpty()) {
                    val coverFile = File(coverPath)
                    if (coverFile.exists()) {
                        coverFile.delete()
                    }
                }

                books.remove(bookId)
                saveBooksToFile(books)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A record can outlive its PDF, so this also checks that the file is still on disk.
     */
    fun isBookDownloaded(bookId: String): Boolean {
        val book = getBook(bookId)
        val pdfPath = book?.get("pdfPath")
        return !pdfPath.isNullOrEmpty() && File(pdfPath).exists()
    }

    fun getOfflineBooksCount(): Int {
        return loadAllBooks().size
    }

    /**
     * Sums the current on-disk sizes of the PDF and cover files that exist, not the stored
     * fileSize values.
     */
    fun getTotalOfflineSize(): Long {
        val books = loadAllBooks()
        var totalSize = 0L

        for ((_, book) in books) {
            val pdfPath = book["pdfPath"]
            if (!pdfPath.isNullOrEmpty()) {
                val file = File(pdfPath)
                if (file.exists()) {
                    totalSize += file.length()
                }
            }

            val coverPath = book["coverPath"]
            if (!coverPath.isNullOrEmpty()) {
                val file = File(coverPath)
                if (file.exists()) {
                    totalSize += file.length()
                }
            }
        }

        return totalSize
    }

    /**
     * Deletes every file named in the records, ignoring each delete's result, then writes an empty
     * map. Files in the folder that no record names are left in place.
     */
    @Synchronized
    fun clearAllBooks(): Boolean {
        return try {
            val books = loadAllBooks()

            for ((_, book) in books) {
                val pdfPath = book["pdfPath"]
                if (!pdfPath.isNullOrEmpty()) {
                    File(pdfPath).delete()
                }

                val coverPath = book["coverPath"]
                if (!coverPath.isNullOrEmpty()) {
                    File(coverPath).delete()
                }
            }

            saveBooksToFile(mapOf())
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getBooksDirectoryPath(): String {
        return booksDirectory.absolutePath
    }

    /**
     * Posting to the main looper lets pool threads show toasts, which need a thread with a looper.
     */
    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Running and queued downloads still finish. After this, the executor rejects new tasks, so a
     * later downloadBook throws RejectedExecutionException on the caller's thread.
     */
    fun cleanup() {
        executor.shutdown()
    }
}
