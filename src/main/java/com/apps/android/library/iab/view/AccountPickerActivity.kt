/*
 * Shows every account of type "com.google" on the device in a list, with a cancel button below it,
 * and returns the account the user taps to the caller. A tap sets RESULT_OK with the account's
 * name and type as extras and finishes the activity. Cancel finishes without setting a result, so
 * the caller receives RESULT_CANCELED.
 */
package com.apps.android.library.iab.view

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import com.apps.android.library.iab.R

class AccountPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "Pick accounts"
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val listView = ListView(this)
        layout.addView(listView)
        val cancel = TextView(this)
        cancel.setPadding(30, 30, 30, 30)
        TextViewCompat.setTextAppearance(
            cancel, R.style.TextAppearance_AppCompat_Widget_Button_Borderless_Colored
        )
        cancel.setText(android.R.string.cancel)
        layout.addView(cancel)
        cancel.gravity = Gravity.RIGHT
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        setContentView(layout)

        // The names are added in the same order as this array, so the list position passed to
        // onItemClick indexes straight back into it.
        val accounts = AccountManager.get(this).getAccountsByType("com.google")
        listView.adapter =
            ArrayAdapter<Any>(
                this, android.R.layout.simple_list_item_1, ArrayList<Any>(accounts.size).apply {
                        for (account in accounts) {
                            add(
                                account.name
                            )
                        }
                    }
            )

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                // An empty account array leaves the list empty, so this line only runs for an
                // index that exists.
                val account = accounts[index]

                val data = Intent()
                data.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                // The name and type use AccountManager's standard keys, so a caller can read them
                // as it would from the system account chooser.
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }
}
