/*
 * An Item carrying nullable SKU details and a nullable trial time for a pro-version entry.
 */
package com.android.apps.model

import com.android.billingclient.api.SkuDetails

class ProVersionItem(var skuDetails: SkuDetails?, var trialTime: Long?) : Item()
