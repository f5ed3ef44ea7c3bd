/*
 * Spinner adapter over an array of strings. The closed view uses item_server_spinner through
 * ArrayAdapter, and each dropdown row is inflated from item_server with the selected index shown
 * in bold. setServerIndex changes that index and refreshes the rows.
 */
package com.android.apps.components.adapter.spinner

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.android.apps.R

class ServerAdapter(context: Context,
                    objects: Array<String>,
                    private var server: Int) :
    ArrayAdapter<String>(context, R.layout.item_server_spinner, R.id.text1, objects) {

    fun setServerIndex(index: Int) {
        server = index
        notifyDataSetChanged()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val serverName = getItem(position)

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_server, null, false)

        view.findViewById<TextView>(R.id.text1)?.apply {
            text = serverName
            // Only the row whose position equals the stored index is bold. With server = 2, row 2
            // is bold and rows 0, 1 and 3 are normal.
            setTypeface(null, if (server == position) Typeface.BOLD else Typeface.NORMAL)
        }

        return view
    }
}
