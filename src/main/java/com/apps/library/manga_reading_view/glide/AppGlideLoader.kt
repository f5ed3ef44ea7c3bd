package com.apps.library.manga_reading_view.glide

import android.content.Context
import android.net.Uri

import com.apps.library.manga_reading_view.bigimageview.GlideImageLoader
import com.bumptech.glide.load.n.g_2
import com.bumptech.glide.load.n.j
import com.bumptech.glide.q.l.h_2

import g.x

import java.io.File

class AppGlideLoader(context: Context?, x: x?) : GlideImageLoader(context, x) {

    /**
     * Stays empty unless the loader is built through init.
     */
    private var requestHeader = ""

    override fun downloadImageInto(uri: Uri?, target: h_2<File>) {
        var urlGlide : Any

        // https images are requested with a referer header
        if(uri.toString().startsWith("https")){
            val lazyHeaders = j.a()
                .a("referer",requestHeader)
                .a()
            urlGlide =  g_2(uri.toString(),lazyHeaders)
        } else {
            // Non-https URIs go through as plain strings with no referer.
            urlGlide = uri.toString()
        }

        mRequestManager.c()
            .a(urlGlide)
            .a(target)
    }

    companion object {

        /**
         * Builds a loader whose https requests send requestHeader as the referer value.
         */
        fun init(context: Context, requestHeader: String): AppGlideLoader {
            val res = AppGlideLoader(context = context, x = null)
            res.requestHeader = requestHeader
            return res
        }
    }

}
