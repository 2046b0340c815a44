/*
 * Receives download progress as percent plus bytes, then a final success flag.
 */
package com.bralabex.citymap.network

interface DownloadListener{
    fun onDownloadProgress(percents: Int, bytes: Long)
    fun onDownloadFinished(success: Boolean)
}
