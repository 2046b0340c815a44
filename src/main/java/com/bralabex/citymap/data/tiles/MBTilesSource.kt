/*
 * Opens an MBTiles SQLite file read-only and serves its tiles over a local NanoHTTPD server that
 * all active sources share. The constructor reads the file's format from the metadata table and
 * rejects formats it cannot label. Activate registers the source under its id and starts the
 * server on first use. Deactivate unregisters it and stops the server once none remain. Each
 * request is routed by its first path segment to a source, whose readTile turns the map's y into a
 * TMS row before querying. The companion map and server are shared state, guarded by locking on
 * activeSources.
 */
package com.bralabex.citymap.data.tiles

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Serves the tiles of an MBTiles file on this machine at http://localhost:8585/<id>/{z}/{x}/{y}.<format>,
 * the address the map style names.
 */
class MBTilesSource(path: String, val id: String) {
    companion object {
        private const val PORT = 8585

        /**
         * The keys double as the set of supported formats: the init block rejects any other
         * format, so respond always finds a content type here.
         */
        private val contentTypes = mapOf(
            "pbf" to "application/x-protobuf",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "webp" to "image/webp"
        )

        // Active sources by id; one server serves them all while any is active.
        private val activeSources = mutableMapOf<String, MBTilesSource>()
        private var server: NanoHTTPD? = null

        // Copies the asset into the databases folder once and returns the file's path
        fun readAsset(context: Context, asset: String): String {
            val file = context.getDatabasePath(asset)
            // An existing file is kept as it is, so only the first call copies the asset; later
            // calls just return the path.
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                context.assets.open(asset).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
            return file.path
        }

        private fun respond(uri: String): NanoHTTPD.Response {
            // /<id>/<z>/<x>/<y>.<format>
            val parts = uri.trim('/').split("/")
            val source = synchronized(activeSources) { activeSources[parts[0]] }
            // Anything but exactly four segments, a non-numeric z, x or y, an unknown id or an
            // absent row all end in an empty 404. The y keeps only what comes before the first
            // dot, and the extension itself is not read.
            val tile = if (source != null && parts.size == 4) {
                val z = parts[1].toIntOrNull()
                val x = parts[2].toIntOrNull()
                val y = parts[3].substringBefore('.').toIntOrNull()
                if (z != null && x != null && y != null) source.readTile(z, x, y) else null
            } else null
            if (source == null || tile == null) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "")
            }
            val response = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, contentTypes[source.format], ByteArrayInputStream(tile), tile.size.toLong())
            // Vector tiles are stored gzipped
            if (source.format == "pbf") {
                response.addHeader("Content-Encoding", "gzip")
            }
            return response
        }
    }

    private val db: SQLiteDatabase
    private val format: String

    init {
        try {
            // A missing or unreadable file, or one without a metadata table, raises
            // SQLiteException, which is rethrown as CouldNotReadFileException.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            format = db.rawQuery("SELECT value FROM metadata WHERE name = ?", arrayOf("format")).use {
                // A file with no format row yields an empty string, which then fails the
                // content-type check below.
                if (it.moveToFirst()) it.getString(0) else ""
            }
        } catch (e: SQLiteException) {
            throw MBTilesSourceException.CouldNotReadFileException()
        }
        if (format !in contentTypes) {
            // The object is never constructed when this throws, so the database is closed here or
            // nowhere.
            db.close()
            throw MBTilesSourceException.UnsupportedFormatException()
        }
    }

    fun activate() {
        synchronized(activeSources) {
            activeSources[id] = this
            // Only the first activation starts a server, and later sources are served by the same
            // one. If start fails, the error is logged, server stays null and the next activate
            // tries again.
            if (server == null) {
                val httpd = object : NanoHTTPD("localhost", PORT) {
                    override fun serve(session: IHTTPSession): Response = respond(session.uri)
                }
                try {
                    // True makes NanoHTTPD's threads daemon threads, so a running server does not
                    // keep the JVM alive.
                    httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                    server = httpd
                } catch (e: IOException) {
                    Log.e("Tiles", "Unable to serve tiles", e)
                }
            }
        }
    }

    fun deactivate() {
        synchronized(activeSources) {
            // The entry is removed only if it is still this object, so deactivating a source that
            // another one with the same id has replaced leaves the replacement active.
            if (activeSources[id] === this) activeSources.remove(id)
            if (activeSources.isEmpty()) {
                server?.stop()
                server = null
            }
        }
    }

    // MBTiles rows count from the south (TMS), map tiles from the north.
    private fun readTile(z: Int, x: Int, y: Int): ByteArray? {
        // Example: at z = 2 there are 4 rows, so the map's northernmost y = 0 becomes TMS row 4 -
        // 1 - 0 = 3.
        val row = (1 shl z) - 1 - y
        return db.rawQuery(
            "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
            arrayOf(z.toString(), x.toString(), row.toString())
        ).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        }
    }
}
