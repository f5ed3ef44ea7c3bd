/*
 * Wraps clearing Glide's disk cache in a Flowable that does the work on the IO scheduler when
 * subscribed, since clearDiskCache must not run on the main thread. It emits true after clearing
 * when networkAvailable is true; otherwise it emits false and leaves the cache untouched.
 */
package com.android.apps.extensions

import android.content.Context
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers

object ClearCacheGlide {
    fun clearCache(context: Context, networkAvailable: Boolean): Flowable<Boolean> {
        return Flowable.create(FlowableOnSubscribe<Boolean> {
            if (networkAvailable) {
                Glide.get(context).clearDiskCache()
                it.onNext(true)
            } else {
                it.onNext(false)
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
    }
}
