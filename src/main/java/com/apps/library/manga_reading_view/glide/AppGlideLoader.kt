/*
 * Glide-backed loader for the big-image viewer library that downloads images to files and sends a
 * referer header with https requests. init builds it with no OkHttp client and stores the header
 * value. downloadImageInto chooses either a plain string or a GlideUrl with headers and passes it
 * to the inherited request manager.
 */
package com.apps.library.manga_reading_view.glide

import android.content.Context
import android.net.Uri

import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.Target

import okhttp3.OkHttpClient

import java.io.File

class AppGlideLoader(context: Context?, okHttpClient: OkHttpClient?) : GlideImageLoader(context, okHttpClient) {

    private var requestHeader = ""

    override fun downloadImageInto(uri: Uri?, target: Target<File>) {
        var urlGlide : Any

        // https images are requested with a referer header
        if(uri.toString().startsWith("https")){
            val lazyHeaders = LazyHeaders.Builder()
                .addHeader("referer",requestHeader)
                .build()
            urlGlide =  GlideUrl(uri.toString(),lazyHeaders)
        } else {
            urlGlide = uri.toString()
        }

        // downloadOnly saves the image to a cache file for the File target instead of decoding it.
        mRequestManager.downloadOnly()
            .load(urlGlide)
            .into(target)
    }

    companion object {

        fun init(context: Context, requestHeader: String): AppGlideLoader {
            val res = AppGlideLoader(context = context, okHttpClient = null)
            res.requestHeader = requestHeader
            return res
        }
    }

}
