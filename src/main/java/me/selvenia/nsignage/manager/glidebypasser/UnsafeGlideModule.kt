package me.selvenia.nsignage.manager.glidebypasser

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream
import me.selvenia.nsignage.manager.network.OkHTTPManager

/**
 * Custom Glide module that replaces the default HTTP loader with the OkHttp client
 * provided by OkHTTPManager.
 */
@GlideModule
class UnsafeGlideModule : AppGlideModule() {
    
    companion object {
        private const val TAG = "UnsafeGlideModule"
    }
    
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        Log.w(TAG, "Configuring Glide with the shared OkHttp client")
        
        // Replace the default HTTP loader with one backed by the shared OkHttp client
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(OkHTTPManager.getInstance().getHttpClient())
        )
        
        Log.d(TAG, "Glide configured with the shared OkHttp client")
    }
}
