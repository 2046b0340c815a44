package com.bralabex.citymap.data.tiles

import android.content.Context
import java.io.File

class TilesProvider(context: Context) {
    companion object {
        fun getMbtilesFile(context: Context): File {
            return context.getDatabasePath("city.mbtiles")
        }
    }

    val styleUrl = "asset://mbStyle.json"
    private val mapAsset = "city.mbtiles"

    /**
     * Stays null if the file could not be read; activate and deactivate then do nothing.
     */
    private var mbSource: MBTilesSource? = null

    init {
        val s =
            MBTilesSource.readAsset(context, mapAsset)

        // Only a read failure is caught, so the provider is still built without tiles.
        try {
            mbSource = MBTilesSource(s, "tiles_source")
        } catch (e: MBTilesSourceException.CouldNotReadFileException) {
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
