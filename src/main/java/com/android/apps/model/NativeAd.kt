/*
 * An Item holding an optional NativeAdGroup, which is null when no group is given.
 */
package com.android.apps.model

import ads.core.loader.NativeAdGroup

class NativeAd(val nativeAd: NativeAdGroup? = null) : Item()
