/*
 * Unpacks a zipped SQLite database of points of interest from the app assets and answers word
 * searches and nearest-point searches against it, returning mapsforge PointOfInterest objects.
 * open extracts the database on a background coroutine and only then sets db under the object's
 * lock, so searches return an empty list until that finishes. Both searches build SQL and hand it
 * to getPointsOfInterest, which runs it, applies an optional row filter and converts each row
 * through buildPointFromCursor and stringToTags. queryTag is shared between calls: each query
 * overwrites it, and an older query still reading rows stops after its next added point.
 */
package com.bralabex.citymap.data.poi

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.mapsforge.core.model.Tag
import org.mapsforge.poi.storage.DoubleLinkedPoiCategory
import org.mapsforge.poi.storage.PoiCategory
import org.mapsforge.poi.storage.PointOfInterest

class PoiSource {
    /**
     * Preference key holding the name of the last extracted zip entry, compared on each open to
     * decide whether to extract again.
     */
    private val POI_FILE_NAME = "POI_FILE_NAME"

    /**
     * Column positions matching the SELECT list used by both queries: id, data, lat, lon, category
     * name, parent category name; reordering that list requires changing these.
     */
    private val POI_ID_IDX = 0
    private val POI_DATA_IDX = 1
    private val POI_LAT_IDX = 2
    private val POI_LON_IDX = 3
    private val POI_CAT_IDX = 4
    private val POI_PARENT_CAT_IDX = 5

    /**
     * Null until the background open completes and again after close; both searches check it
     * first.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Tag of the latest query: the raw search text for findByText, "lat,lon" for findPointsNearby.
     */
    var queryTag: String? = null

    /**
     * Returns at once; the database becomes usable only when the launched coroutine has assigned
     * db.
     */
    fun open(context: Context, asset: String) {
        if (db != null) return
        GlobalScope.launch { // launch new coroutine in background and continue
            val dbPath = createDbFileIfMissing(context, asset)
            synchronized(this@PoiSource) {
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            }
        }
    }

    @Synchronized
    fun close() {
        db?.close()
        db = null
    }

    fun findByText(text: String, limit: Int): List<PointOfInterest> {
        if (db == null || text.trim().isEmpty()) return emptyList()

        val sQuery = StringBuilder("SELECT d.id, data, lat, lon, c.name, pc.name FROM poi_data d left join poi_category_map m on m.id=d.id left join poi_categories c on c.id=m.category left join poi_categories pc on c.parent=pc.id WHERE ")

        // Splits on runs of whitespace, commas and semicolons, so "Main St, 5" gives Main, St and
        // 5.
        val textParts = text.split("[\\s,;]+".toRegex()).filter { it.trim().isNotEmpty() }
        if (textParts.isEmpty()) return emptyList()

        textParts.forEachIndexed { index, s ->
            val safeString = s.replace("'", "''")
            if (index > 0) sQuery.append("AND")
            // In String.format "%%" yields a literal percent, so each word becomes data LIKE
            // '%word%'; two words give " data LIKE '%a%' AND data LIKE '%b%' ".
            val result = String.format(" data LIKE '%%%s%%' ", safeString)
            sQuery.append(result)
        }

        // Grouping by data and category name collapses duplicate rows produced by the category
        // joins.
        sQuery.append(" group by data, c.name LIMIT ").append(limit)

        // Keep only points whose name/address tags contain every search word
        return getPointsOfInterest(sQuery.toString(), text, filter = { data ->
            val tags = data.split("|").filter {
                // SQL matched words anywhere in data; here a row survives only if each word
                // occurs, ignoring case, in at least one tag with one of these prefixes.
                it.startsWith("s=") || it.startsWith("ts=") || it.startsWith("n=")
                        || it.startsWith("tn=") || it.startsWith("en=") || it.startsWith("h=")
            }
            textParts.count { w ->
                tags.any { t ->
                    t.contains(w, true)
                }
            } == textParts.size
        })
    }

    fun findPointsNearby(lat: Double, lon: Double, limit: Int): List<PointOfInterest> {
        if (db == null) return emptyList()

        // Estimation in cartesian coords
        val sQuery = "SELECT d.id, data, lat, lon, c.name, pc.name FROM poi_data d left join poi_category_map m on m.id=d.id left join poi_categories c on c.id=m.category left join poi_categories pc on c.parent=pc.id ORDER BY ((" +
                "$lat- lat)*($lat- lat)+($lon-lon)*($lon-lon)) LIMIT $limit"

        // Orders by squared differences in degrees, so a degree of longitude counts as much as a
        // degree of latitude at any latitude.
        return getPointsOfInterest(sQuery, "$lat,$lon")
    }

    // Unpacks the zipped database from the assets unless the same file was already unpacked
    private fun createDbFileIfMissing(context: Context, asset: String): String {
        // Only the first zip entry is read, and its name becomes the database file name.
        context.assets.open(asset).use { inputStream ->
            ZipInputStream(inputStream).use { zipStream ->
                val zipEntry = zipStream.nextEntry
                val dbPath: String = context.getDatabasePath(zipEntry.name).path
                val dbFile = File(dbPath)
                val lastPoiFileName = getPoiFileName(context)

                // Same name with an existing file reuses it; same name with the file missing falls
                // through to extraction.
                if (lastPoiFileName == zipEntry.name) {
                    if (dbFile.exists()) {
                        return context.getDatabasePath(zipEntry.name).path
                    }
                } else if (lastPoiFileName.isNotEmpty()) {
                    // A different earlier name removes the old database and any file at the new
                    // path; an empty stored name, as on first run, skips deletion.
                    deleteFile(context.getDatabasePath(lastPoiFileName).path)
                    deleteFile(dbPath)
                }

                createFileDirectory(dbFile)
                unzipToFile(zipStream, dbFile)
                // Stored only after unzipping finished, so an interrupted extraction is redone on
                // the next open.
                savePoiFileName(context, zipEntry.name)
                return dbPath
            }
        }
    }

    private fun savePoiFileName(context: Context, poiFileName: String) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val setter = sharedPrefs.edit()
        setter.putString(POI_FILE_NAME, poiFileName)
        setter.apply()
    }

    private fun getPoiFileName(context: Context): String {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The non-null default "" means nothing has been extracted yet and makes the !! hold.
        return sharedPrefs.getString(POI_FILE_NAME, "")!!
    }

    private fun createFileDirectory(file: File) {
        val dir: File? = file.parentFile
        if (dir?.exists() == false) {
            dir.mkdirs()
        }
    }

    private fun deleteFile(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Reads from the zip stream's current entry until read returns -1 at the entry's end.
     */
    private fun unzipToFile(zipStream: ZipInputStream, dbFile: File) {
        FileOutputStream(dbFile).use { fileOutputStream ->
            val bufferedZipInputStream = BufferedInputStream(zipStream)
            val bufferedFileOutputStream = BufferedOutputStream(fileOutputStream)
            val buffer = ByteArray(1024)
            var len: Int
            while (bufferedZipInputStream.read(buffer).also { len = it } != -1) {
                bufferedFileOutputStream.write(buffer, 0, len)
            }
            bufferedZipInputStream.close()
            // Closing the buffered output flushes its last bytes into the file.
            bufferedFileOutputStream.close()
        }
    }

    private fun getPointsOfInterest(
        query: String,
        tag: String,
        filter: ((String) -> Boolean)? = null
    ): List<PointOfInterest> {
        Log.d("Query", "Previous tag " + queryTag)
        // Overwriting the tag here is what makes an earlier, still-running query stop.
        queryTag = tag
        val points = ArrayList<PointOfInterest>()

        var cursor: Cursor? = null
        try {
            Log.d("Query", "1 $tag")
            // Any exception from the query or cursor is caught below, so the caller gets whatever
            // points were collected before it.
            cursor = db!!.rawQuery(query, arrayOf())
            while (cursor.moveToNext()) {
                if (filter == null || filter(cursor.getString(POI_DATA_IDX))) {
                    points.add(buildPointFromCursor(cursor))
                } else {
                    continue
                }
                // Stop reading once a newer query has replaced this one
                if (queryTag == tag) {
                    // The tag is checked only after a point was added, so rows rejected by the
                    // filter never trigger the stop.
                    continue
                } else {
                    Log.d("Query", "Stop $tag")
                    break
                }
            }
            Log.d("Query", "2 $tag")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                cursor?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return points
    }

    private fun buildPointFromCursor(cursor: Cursor):PointOfInterest {
        val id = cursor.getLong(POI_ID_IDX)
        val data = cursor.getString(POI_DATA_IDX)
        val lat = cursor.getDouble(POI_LAT_IDX)
        val lon = cursor.getDouble(POI_LON_IDX)
        val category = cursor.getString(POI_CAT_IDX)
        var parentCategory: DoubleLinkedPoiCategory? = null
        // A parent category is created only when the joined parent name is not SQL NULL.
        if (!cursor.isNull(POI_PARENT_CAT_IDX)) {
            val pcat = cursor.getString(POI_PARENT_CAT_IDX)
            parentCategory = DoubleLinkedPoiCategory(pcat, null)
        }

        val categories = HashSet<PoiCategory>()
        // Each point gets exactly one category, built from this row.
        categories.add(DoubleLinkedPoiCategory(category, parentCategory))

        val tags = stringToTags(data)
        return PointOfInterest(id, lat, lon, tags, categories)
    }

    /**
     * Parses "key=value" pieces joined by "|"; "n=Cafe|h=12" gives two tags, while a piece like
     * "a=b=c" splits into three parts and is dropped.
     */
    protected fun stringToTags(data: String): Set<Tag> {
        val tags = HashSet<Tag>()
        for (str in data.split("|").toTypedArray()) {
            if (str.indexOf('=') > -1) {
                val element = str.split("=").toTypedArray()
                if (element.size == 2) {
                    tags.add(Tag(element[0], element[1]))
                }
            }
        }
        return tags
    }
}
