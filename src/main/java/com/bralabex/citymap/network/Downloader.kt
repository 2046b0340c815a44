package com.bralabex.citymap.network

import android.os.AsyncTask
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Appends the body of url to file, resuming from the file's current length through a Range header.
 */
class Downloader(val url: String,
                 val file: File,
                 val listener: DownloadListener) :
    AsyncTask<Void, Long, Boolean>() {

    var downloadedBytes: Long = file.length()
    var progressPercents: Int = 0
    /**
     * Checked before each read; once set, the loop closes the input stream and returns false.
     */
    @Volatile
    var cancelled: Boolean = false

    override fun doInBackground(vararg params: Void?): Boolean {

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // resume from the bytes already present in the file
        val request = Request.Builder()
            .url(url)
            .addHeader("Range", "bytes=${file.length()}-")
            .get()
            .build()

        val call = client.newCall(request)
        try {
            val response = call.execute()
            if (response.code in 200..299){
                // 200 instead of 206: the Range was ignored and the whole body comes, so start over.
                if (response.code == 200) {
                    downloadedBytes = 0
                    file.delete()
                }
                val body = response.body
                return body?.let { writeStreamToFile(it) } ?: false
            }else{
                // Non-2xx bodies are closed here so OkHttp can release the connection.
                response.body?.close()
                return false
            }

        }catch (e: IOException){
            e.printStackTrace()
            return false
        }
    }

    fun writeStreamToFile(body: ResponseBody): Boolean {

        // -1 when the length is unknown; then the end of the stream counts as success.
        val maxDownloadedBytes: Long = if (body.contentLength() < 0) -1 else body.contentLength() + downloadedBytes
        // Share already on disk, multiplied before dividing so small ratios don't truncate to 0,
        // e.g. 2500 * 100 / 10000 = 25. Without a total above zero it stays 0.
        if (maxDownloadedBytes > 0) progressPercents = ((file.length() * 100) / maxDownloadedBytes).toInt()

        var stream: BufferedInputStream? = null
        var output: FileOutputStream? = null

        try {
            stream = BufferedInputStream(body.byteStream())

            val data = ByteArray(8192)
            var read: Int
            // Append mode, so new bytes land after those already present, matching the Range
            // request.
            output = FileOutputStream(file, true)
            publishProgress(0, maxDownloadedBytes)

            while (true){
                if(cancelled){
                    output.close()
                    stream.close()
                    return false
                }

                read = stream.read(data)
                if(read == -1){
                    break
                }
                output.write(data, 0, read)
                downloadedBytes += read

                publishProgress(downloadedBytes, maxDownloadedBytes)
            }

            output.flush()
            output.close()
            // Success only when exactly the expected byte count arrived; a stream that ends early
            // returns false without an exception.
            val success = maxDownloadedBytes < 0 || downloadedBytes == maxDownloadedBytes
            stream.close()
            return success

        }catch (e: IOException){
            output?.close()
            stream?.close()
            return false
        }catch (e: Throwable){
            output?.close()
            stream?.close()
            throw e
        }
    }

    fun cancel(){
        cancelled = true
    }

    /**
     * Runs on the main thread. values[1] is the total, -1 when unknown; the byte count is read
     * from downloadedBytes, not values[0].
     */
    override fun onProgressUpdate(vararg values: Long?) {
        super.onProgressUpdate(*values)
        values[1]?.let{
            maxDownloadedBytes ->
            if (maxDownloadedBytes > 0) progressPercents = ((downloadedBytes * 100) / maxDownloadedBytes).toInt()
            listener.onDownloadProgress(progressPercents, downloadedBytes)
        }
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        listener.onDownloadFinished(result)
    }
}
