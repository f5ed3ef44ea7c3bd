/*
 * An empty open base class that the list-entry models in this package extend.
 */
package com.android.apps.model

open class Item
