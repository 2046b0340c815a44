/*
 * Checks the local tile server and TilesProvider. While MainActivity is started, vector tiles from
 * the bundled city.mbtiles asset are served over HTTP at the URL the map style uses, addressed by
 * XYZ row, as gzip-encoded protobuf. Stopping the activity shuts the server. TilesProvider leaves
 * its private mbSource null when the file is unreadable or the asset can't be copied, and throws
 * for an MBTiles file whose metadata names another format.
 */
package com.bralabex.citymap.data.tiles

import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import com.bralabex.citymap.TestApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "http://localhost:8585/tiles_source"

    /**
     * Reading responseCode sends the request. A refused connection gives null instead of throwing.
     */
    private fun get(tile: String) = try {
        (URL("$url/$tile.pbf").openConnection() as HttpURLConnection).apply { responseCode }
    } catch (e: IOException) { null }

    // The stored bytes of the asset, by TMS row
    private fun stored(z: Int, x: Int, row: Int): ByteArray {
        // SQLite opens only files, so the asset is copied to a temporary file first.
        val file = File.createTempFile("tiles", null).apply { writeBytes(app.assets.open("city.mbtiles").readBytes()) }
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf("$z", "$x", "$row")).use { it.moveToFirst(); it.getBlob(0) }
        }
    }

    @Test
    fun mainActivityServesTheTilesWhileStarted() {
        assertTrue(app.assets.open("mbStyle.json").reader().readText().contains("\"$url/{z}/{x}/{y}.pbf\""))
        val controller = TestApp.startMain()
        val tile = get("14/8298/5636")!!
        assertEquals("application/x-protobuf", tile.contentType)
        assertEquals("gzip", tile.contentEncoding)
        // MBTiles keeps rows in TMS order, so at zoom 14 the URL's y of 5636 is stored as row
        // 16383 − 5636 = 10747.
        assertArrayEquals(stored(14, 8298, 10747), tile.inputStream.readBytes())
        // Asking for 10747 as a y maps back to row 5636, which the asset lacks.
        assertEquals(404, get("14/8298/10747")!!.responseCode)

        controller.pause().stop()
        assertNull(get("14/8298/5636"))
        controller.start()
        // At zoom 13, y 2818 is stored as row 8191 − 2818 = 5373.
        assertArrayEquals(stored(13, 4149, 5373), get("13/4149/2818")!!.inputStream.readBytes())
    }

    @Test
    fun unreadableFileLeavesNoTilesAndAnotherFormatThrows() {
        val file = TilesProvider.getMbtilesFile(app).apply { parentFile!!.mkdirs(); writeText("garbage") }
        val provider = TilesProvider(app)
        val source = TilesProvider::class.java.getDeclaredField("mbSource").apply { isAccessible = true }
        assertNull(source.get(provider))
        // The asset can't be copied: the databases folder is a plain file
        val blocked = object : ContextWrapper(app) {
            override fun getDatabasePath(name: String) = File(File.createTempFile("databases", null), name)
        }
        assertNull(source.get(TilesProvider(blocked)))

        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            it.execSQL("INSERT INTO metadata VALUES ('format', 'json')")
        }
        assertThrows(MBTilesSourceException.UnsupportedFormatException::class.java) { TilesProvider(app) }
    }
}
