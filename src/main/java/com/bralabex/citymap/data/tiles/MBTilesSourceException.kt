/*
 * Error family whose private constructor means only the two nested failure kinds can extend it.
 */
package com.bralabex.citymap.data.tiles

abstract class MBTilesSourceException private constructor() : Exception() {
    class CouldNotReadFileException : MBTilesSourceException()

    class UnsupportedFormatException : MBTilesSourceException()
}
