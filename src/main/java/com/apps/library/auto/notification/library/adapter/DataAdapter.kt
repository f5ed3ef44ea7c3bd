/*
 * Feeds stored notification entries into a list view, showing each entry's title in the first line
 * and its subtitle in the second line of a built-in two-line row.
 */
package com.apps.library.auto.notification.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.apps.library.auto.notification.library.models.RealmData

class DataAdapter(context: Context, objects: List<RealmData>) : ArrayAdapter<RealmData>(context, android.R.layout.simple_list_item_2, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var result = convertView
        if (result == null) {
            val inflater = LayoutInflater.from(parent.context)
            result = inflater.inflate(android.R.layout.two_line_list_item, null, false)
        }
        // Set on fresh and recycled rows alike; the values are raw pixels, and a null item leaves
        // both lines empty.
        result!!.setPadding(72, 24, 72, 24)
        val item = getItem(position)
        val text1 = result.findViewById<TextView>(android.R.id.text1)
        text1?.text = item?.title
        val text2 = result.findViewById<TextView>(android.R.id.text2)
        text2?.text = item?.subtitle
        return result
    }
}
