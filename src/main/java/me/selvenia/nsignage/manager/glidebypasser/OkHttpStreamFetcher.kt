/*
 * Fetches one URL for Glide over a supplied OkHttp client and passes the response body to Glide as
 * an InputStream. The request runs synchronously on the calling thread. loadData ends in exactly
 * one callback, either onDataReady or onLoadFailed. cancel only raises a flag that loadData checks
 * before the request and again once the response arrives, so a call already in progress is not
 * aborted. cleanup closes the stream that loadData kept.
 */
package me.selvenia.nsignage.manager.glidebypasser

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-based stream fetcher for Glide that loads the URL with the given OkHttp client
 */
class OkHttpStreamFetcher(
    private val client: OkHttpClient,
    private val url: GlideUrl
) : DataFetcher<InputStream> {
    
    companion object {
        private const val TAG = "OkHttpStreamFetcher"
    }
    
    /**
     * Kept so that cleanup can close the body stream after Glide has finished reading it.
     */
    private var stream: InputStream? = null
    private var isCancelled = false
    
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        if (isCancelled) {
            callback.onLoadFailed(IOException("Load cancelled"))
            return
        }
        
        try {
            Log.d(TAG, "Loading image from URL: ${url.toStringUrl()}")
            
            val request = Request.Builder()
                .url(url.toStringUrl())
                .build()
            
            // Blocks until headers arrive. Network errors thrown here reach the catch below and
            // are reported through onLoadFailed.
            val response = client.newCall(request).execute()
            
            // A cancel that arrives during the blocking call is caught here, and the response is
            // closed rather than handed on.
            if (isCancelled) {
                response.close()
                callback.onLoadFailed(IOException("Load cancelled"))
                return
            }
            
            // Any status outside 200–299 fails the load. For example, a 404 becomes an IOException
            // with the text "HTTP 404: …".
            if (!response.isSuccessful) {
                val errorMsg = "Failed to load image: HTTP ${response.code} - ${response.message}"
                Log.e(TAG, errorMsg)
                response.close()
                callback.onLoadFailed(IOException("HTTP ${response.code}: ${response.message}"))
                return
            }
            
            // The response is not closed on success, because the stream must stay open until
            // cleanup closes it.
            stream = response.body?.byteStream()
            if (stream == null) {
                Log.e(TAG, "Response body is null for URL: ${url.toStringUrl()}")
                response.close()
                callback.onLoadFailed(IOException("Response body is null"))
                return
            }
            
            Log.d(TAG, "Successfully loaded image from URL: ${url.toStringUrl()}")
            callback.onDataReady(stream)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image from URL: ${url.toStringUrl()}", e)
            callback.onLoadFailed(e)
        }
    }
    
    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: IOException) {
            Log.w(TAG, "Error closing stream", e)
        }
        // Setting the field to null means a repeated cleanup does nothing.
        stream = null
    }
    
    override fun cancel() {
        isCancelled = true
    }
    
    override fun getDataSource(): DataSource {
        // Marks the data as coming from the network, which Glide uses when choosing what to cache.
        return DataSource.REMOTE
    }
    
    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }
}
