/*
 * Shows the user's total mission reward on a card, with a button that opens MissionsActivity. Each
 * constructor inflates the layout, wires the button and hides the card if MissionManager has no
 * data at that moment. It then fills the earnings text. Callers can run updateEarningState again
 * to refresh the amount, but that call never changes the card's visibility.
 */
package com.apps.library.missions.view.panel

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import com.apps.library.missions.MissionManager
import com.apps.library.missions.R
import com.apps.library.missions.view.MissionsActivity
import java.text.NumberFormat

class YourEarningPanelView : CardView {

  /**
   * Hiding depends only on MissionManager.data at construction time; data that arrives later does
   * not make the card visible again.
   */
  constructor(context: Context) : super(context) {
    View.inflate(getContext(), R.layout.layout_your_earning_panel, this)
    findViewById<AppCompatButton>(R.id.button_mission).setOnClickListener {
      it.context.startActivity(Intent(it.context, MissionsActivity::class.java))
    }

    if (MissionManager.data == null) {
      visibility = GONE
    }
    updateEarningState()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    View.inflate(getContext(), R.layout.layout_your_earning_panel, this)
    findViewById<AppCompatButton>(R.id.button_mission).setOnClickListener {
      it.context.startActivity(Intent(it.context, MissionsActivity::class.java))
    }

    if (MissionManager.data == null) {
      visibility = GONE
    }
    updateEarningState()
  }

  fun updateEarningState() {
    // The default-locale NumberFormat groups digits, so 12345 shows as 12,345 under a US locale.
    // The currency is read from the same data.
    val totalReward: String = NumberFormat.getInstance().format(MissionManager.getTotalReward())
    findViewById<TextView>(R.id.text_your_earning).text = context.getString(
        R.string.text_your_earning, totalReward, MissionManager.data?.currency)
  }

}
