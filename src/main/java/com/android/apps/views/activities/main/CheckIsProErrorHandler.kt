package com.android.apps.views.activities.main

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

private object CheckIsProErrorHandler : Consumer<Throwable> {
  /**
   * Failures are only logged, so the pro check leaves state unchanged on error.
   */
  override fun accept(throwable: Throwable) {
    Log.e("IAP", "Failed to check IAP", throwable)
  }
}
