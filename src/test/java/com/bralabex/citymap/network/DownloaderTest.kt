/*
 * Tests Downloader, which fetches a URL into a file and reports to a DownloadListener. The
 * download helper queues one response, runs the downloader and waits for onDownloadFinished,
 * recording each progress report as a percentage and a byte count. The cases cover a full
 * download, resuming a partial file through a Range request, bodies of unknown length or none, an
 * error status, and a cancel during the transfer.
 */
package com.bralabex.citymap.network

import com.bralabex.citymap.TestApp
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val server = MockWebServer()
    /**
     * A unique path with no file behind it, so each test starts without a partial download.
     */
    private val file = File.createTempFile("download", null).apply { delete() }
    /**
     * 20000 bytes.
     */
    private val body = "0123456789".repeat(2000)
    private val progress = mutableListOf<Pair<Int, Long>>()

    @After
    fun tearDown() {
        server.shutdown()
        file.delete()
    }

    private fun download(response: MockResponse, onProgress: (Downloader) -> Unit = {}): Boolean {
        server.enqueue(response)
        var finished: Boolean? = null
        // lateinit lets the listener hand the downloader itself to onProgress, so a test can
        // cancel it from there.
        lateinit var downloader: Downloader
        downloader = Downloader(server.url("/city").toString(), file, object : DownloadListener {
            override fun onDownloadProgress(percents: Int, bytes: Long) {
                progress += percents to bytes
                onProgress(downloader)
            }
            override fun onDownloadFinished(success: Boolean) { finished = success }
        })
        downloader.execute()
        TestApp.idleUntil { finished != null }
        return finished!!
    }

    @Test
    fun downloadsTheBodyIntoTheFile() {
        assertTrue(download(MockResponse().setBody(body)))
        assertEquals(body, file.readText())
        assertEquals(100 to 20000L, progress.last())
    }

    @Test
    fun resumesFromTheFileLength() {
        file.writeText(body.take(5000))
        assertTrue(download(MockResponse().setResponseCode(206).setBody(body.drop(5000))))
        // The 5000 bytes already in the file become the start of the range.
        assertEquals("bytes=5000-", server.takeRequest().getHeader("Range"))
        assertEquals(body, file.readText())
        assertEquals(100 to 20000L, progress.last())

        // A server that ignores the Range sends the whole body again
        file.writeText(body.take(5000))
        // The plain 200 answer replaces the partial file instead of being appended to it, so the
        // file still equals body.
        assertTrue(download(MockResponse().setBody(body)))
        assertEquals(body, file.readText())
        assertEquals(100 to 20000L, progress.last())
    }

    @Test
    fun unknownLengthAndEmptyBodiesSucceed() {
        assertTrue(download(MockResponse().setChunkedBody(body, 4096)))
        assertEquals(body, file.readText())
        // With no content length, the percentage stays 0 while the byte count still reaches 20000.
        assertEquals(0 to 20000L, progress.last())
        file.delete()
        assertTrue(download(MockResponse().setBody("")))
        assertEquals(0L, file.length())
    }

    @Test
    fun errorStatusAndCancelGiveFalse() {
        assertFalse(download(MockResponse().setResponseCode(404)))
        assertFalse(file.exists())
        // The body trickles at 1000 bytes per 500 ms, so a cancel from the first progress report
        // stops it well before the end and leaves a partial file.
        assertFalse(download(MockResponse().setBody(body).throttleBody(1000, 500, TimeUnit.MILLISECONDS)) { it.cancel() })
        assertTrue(file.length() < body.length)
    }
}
