/*
 * Builds one MBTilesSource from the bundled asset when constructed and forwards activate and
 * deactivate to it. If reading fails with either of the two caught exceptions, the failure is only
 * printed. The source then stays null, and both calls do nothing.
 */
package com.bralabex.citymap.data.tiles

import android.content.Context
import java.io.File
import java.io.IOException

class TilesProvider(context: Context) {
    companion object {
        /**
         * Resolves into the app's database directory, not the assets, though the file name matches
         * mapAsset.
         */
        fun getMbtilesFile(context: Context): File {
            return context.getDatabasePath("city.mbtiles")
        }
    }

    val styleUrl = "asset://mbStyle.json"
    private val mapAsset = "city.mbtiles"

    private var mbSource: MBTilesSource? = null

    init {
        try {
            mbSource = MBTilesSource(MBTilesSource.readAsset(context, mapAsset), "tiles_source")
        } catch (e: MBTilesSourceException.CouldNotReadFileException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun activate() {
        mbSource?.activate()
    }

    fun deactivate() {
        mbSource?.deactivate()
    }
}
