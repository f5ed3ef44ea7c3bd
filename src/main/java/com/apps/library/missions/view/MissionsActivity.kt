/*
 * Shows the missions held by MissionManager in a list, with an indefinite snackbar that shows the
 * total earned reward and a claim button. Swipe-to-refresh and creation both run loadData, which
 * fetches the current time, stores it in MissionManager and redraws the list. A preference
 * listener redraws the snackbar whenever TOTAL_REWARD changes. Claiming first checks days of
 * usage, then hands off to MissionManager's claim handler or falls back to a dialog that marks
 * missions completed.
 */
package com.apps.library.missions.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.edit
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.library.missions.MISSION_COMPLETED
import com.apps.library.missions.TOTAL_REWARD
import com.apps.library.missions.MissionManager
import com.apps.library.missions.R
import com.apps.library.missions.adapter.MissionAdapter
import com.github.kittinunf.result.Result
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import java.text.NumberFormat

class MissionsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    private val prefs by lazy { MissionManager.getPrefs() }

    /**
     * Built lazily on first use, so it must not be touched before setContentView provides the
     * coordinator layout; onCreate first uses it after that call.
     */
    private val snackBar: Snackbar by lazy {
        Snackbar.make(
            findViewById<CoordinatorLayout>(R.id.coordinator_layout_main), R.string.text_your_earning, Snackbar.LENGTH_INDEFINITE
        )
    }

    private fun loadData() {
        MissionManager.getCurrentTimes { _, _, result ->
            when (result) {
                is Result.Success -> MissionManager.currentTimeMillis = result.value.time * 1000
                is Result.Failure -> result.error.printStackTrace()
            }
            val recyclerMission = findViewById<RecyclerView>(R.id.list_mission)
            // The views are looked up again inside the runnable and reached by safe calls, so the
            // delayed redraw does nothing if the list or refresh layout is gone by then.
            recyclerMission?.postDelayed({
                findViewById<RecyclerView>(R.id.list_mission)?.adapter?.notifyDataSetChanged()
                findViewById<SwipeRefreshLayout?>(R.id.layout_swipe_refresh)?.isRefreshing = false
            }, 1L)
        }
        // These steps run at once, without waiting for the time fetch, so the list is drawn and
        // the spinner stopped before the callback redraws the list again.
        updateTotalReward()
        findViewById<RecyclerView>(R.id.list_mission).adapter?.notifyDataSetChanged()
        findViewById<SwipeRefreshLayout>(R.id.layout_swipe_refresh).isRefreshing = false
    }

    private fun showClaimAfter10DaysUsaged() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.text_withdrawal_only_allowed_after_10_days_usaged))
        alertDialog.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Confirming dismisses the snackbar and persists MISSION_COMPLETED, after which
     * updateTotalReward never shows the snackbar again.
     */
    private fun showWeRunOutOfCredit() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.text_we_run_out_of_money))
        alertDialog.setPositiveButton(android.R.string.ok) { dialog, _ ->
            snackBar.dismiss()
            prefs.edit {
                putBoolean(MISSION_COMPLETED, true)
            }
            Toast.makeText(this, R.string.text_restart_app_to_apply, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        alertDialog.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    private fun updateTotalReward() {
        val formatter = NumberFormat.getInstance()
        // Uses the default locale's grouping, e.g. 12345 becomes "12,345" in a US locale.
        val credit = formatter.format(MissionManager.getTotalReward())
        snackBar.setText(getString(R.string.text_your_earning, credit, MissionManager.data?.currency))
        if (!prefs.getBoolean(MISSION_COMPLETED, false)) snackBar.show()
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Take the base context's configuration but keep the requested uiMode
        overrideConfiguration?.let {
            val uiMode = it.uiMode
            // setTo overwrites every field, which is why uiMode was saved first and is restored
            // next.
            it.setTo(baseContext.resources.configuration)
            it.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the base is wrapped in a context created from its own
            // configuration.
            super.attachBaseContext(newBase.createConfigurationContext(newBase.resources.configuration))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.MissionTheme)
        setContentView(R.layout.activity_missions)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar_mission_activity)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // With no data no adapter is set and loadData is not run from here. loadData runs inside
        // apply, before the adapter is assigned, so its immediate notify finds no adapter.
        MissionManager.data?.let {
            findViewById<RecyclerView>(R.id.list_mission).adapter =
                MissionAdapter(it.currency).apply {
                    submitList(it.list)
                    loadData()
                }
        }
        findViewById<RecyclerView>(R.id.list_mission).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        prefs.registerOnSharedPreferenceChangeListener(this)

        findViewById<SwipeRefreshLayout>(R.id.layout_swipe_refresh).setOnRefreshListener { loadData() }
        // The empty listener only makes the action button visible. The click listener set on
        // actionView below replaces it, so Snackbar's usual dismiss after an action click does not
        // happen.
        snackBar.setAction(getString(R.string.text_claim)) { }
        val snackBarLayout = snackBar.view as ViewGroup
        val contentLayout: SnackbarContentLayout = snackBarLayout.getChildAt(0) as SnackbarContentLayout
        contentLayout.actionView?.setOnClickListener {
            // The threshold is strict: 9 days shows the dialog, 10 or more goes on to claim.
            if (MissionManager.getTotalUsageDate() < 10)
                showClaimAfter10DaysUsaged()
            else {
                // A null claim handler means no claim can be made, so the out-of-credit dialog is
                // shown instead.
                MissionManager.onClaimTotalRewardButtonClick?.onClick(this) ?: run {
                    showWeRunOutOfCredit()
                }
            }
        }
        updateTotalReward()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the destroyed activity stops getting
        // callbacks.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Redraws rows on return, since mission state may have changed while away.
        findViewById<RecyclerView>(R.id.list_mission)?.adapter?.notifyDataSetChanged()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Only reward changes redraw the snackbar. A change to MISSION_COMPLETED alone does not
        // hide it.
        if (key == TOTAL_REWARD) {
            updateTotalReward()
        }
    }
}
