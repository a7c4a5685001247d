/*
 * Connects Glide's GlideUrl model to OkHttpStreamFetcher. The Factory builds a loader that holds
 * the given client. Each buildLoadData call then creates a new fetcher for that URL, all of them
 * sharing the one client.
 */
package me.selvenia.nsignage.manager.glidebypasser

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream
import okhttp3.OkHttpClient

/**
 * ModelLoader that uses the given OkHttp client
 */
class OkHttpUrlLoader(private val client: OkHttpClient) : ModelLoader<GlideUrl, InputStream> {
    
    companion object {
        private const val TAG = "OkHttpUrlLoader"
    }
    
    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        // The GlideUrl itself serves as the cache key. Width, height and options are ignored, so
        // every size of one URL is fetched the same way.
        return ModelLoader.LoadData(model, OkHttpStreamFetcher(client, model))
    }
    
    override fun handles(url: GlideUrl): Boolean {
        // Returning true means this loader accepts every GlideUrl it is given.
        return true // Handle all URLs
    }
    
    /**
     * Factory for creating OkHttpUrlLoader instances
     */
    class Factory(private val client: OkHttpClient) : ModelLoaderFactory<GlideUrl, InputStream> {
        
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            // Each build makes a new loader, but all of them share the single client passed to the
            // Factory.
            return OkHttpUrlLoader(client)
        }
        
        override fun teardown() {
            // No resources to clean up
        }
    }
}
