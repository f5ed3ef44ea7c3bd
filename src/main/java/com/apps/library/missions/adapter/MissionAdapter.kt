/*
 * Shows a list of missions as rows, each with an icon, a name, a title, a notice, a progress line,
 * a reward and a claim button. DiffUtil first matches rows by mission id and then compares whole
 * missions, so only changed rows are rebound. The bind step reads two things: the mission's own
 * action and validity, and MissionManager's record of claimed ids. Together these decide the
 * button's text, colour, enabled state and visibility. A successful claim rebinds the same row, so
 * that record is read again.
 */
package com.apps.library.missions.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.apps.library.missions.MissionManager
import com.apps.library.missions.R
import com.apps.library.missions.model.MissionInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.text.NumberFormat

internal class MissionAdapter(private val currency: String) :
    ListAdapter<MissionInfo.Mission, MissionAdapter.MissionViewHolder>(MissionDiffCallback()) {

    class MissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class MissionDiffCallback : DiffUtil.ItemCallback<MissionInfo.Mission>() {
        /**
         * A row is the same mission when its id matches; its contents are then compared.
         */
        override fun areItemsTheSame(
            oldItem: MissionInfo.Mission,
            newItem: MissionInfo.Mission
        ): Boolean = oldItem.id == newItem.id

        /**
         * Uses Mission's equals, so the row is redrawn whenever two missions with the same id are
         * not equal.
         */
        override fun areContentsTheSame(
            oldItem: MissionInfo.Mission,
            newItem: MissionInfo.Mission
        ): Boolean = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MissionViewHolder {
        val viewHolder =
            MissionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_mission, parent, false)
            )
        return viewHolder
    }

    override fun onBindViewHolder(holder: MissionViewHolder, position: Int) {
        val mission = getItem(position)

        with(holder.itemView) {
            // The same listener drives the button state below and is set as the row's click
            // listener at the end of binding.
            val clickListener = mission.action

            // Whether the icon view is shown depends only on isSupportIcon, not on whether
            // iconString is empty.
            findViewById<ImageView>(R.id.image_icon).visibility =
                if (mission.isSupportIcon) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.text_name).apply {
                visibility = if (mission.nameString.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // Rows are recycled, so an empty iconString clears whatever image a previous binding
            // loaded.
            mission.iconString.takeIf { it.isNotEmpty() }?.let { icon ->
                Glide.with(holder.itemView)
                    .load(icon)
                    .centerCrop()
                    .transform(RoundedCorners(15))
                    .into(findViewById<ImageView>(R.id.image_icon))
            } ?: Glide.with(holder.itemView).clear(findViewById<ImageView>(R.id.image_icon))

            // An empty name leaves the old text from a recycled row in place, but the view is
            // already GONE above.
            mission.nameString.takeIf { it.isNotEmpty() }?.let { name ->
                findViewById<TextView>(R.id.text_name).text = name
            }


            findViewById<TextView>(R.id.text_title).text = mission.title

            findViewById<TextView>(R.id.text_notice).apply {
                text = mission.notice
                // A null notice sets empty text and hides the view.
                visibility = if (mission.notice != null) View.VISIBLE else View.GONE
            }

            findViewById<AppCompatButton>(R.id.button_claim).run {

                // Valid missions always show an enabled claim button. Otherwise, a mission with an
                // action gets the process text and colour, and one without an action gets a
                // disabled claim button. For example, an invalid mission with a null action is
                // disabled.
                val shouldValidatePoints = mission.isValid(context)
                val shouldDoAction = clickListener != null && !shouldValidatePoints
                val shouldDisableClaimButton = clickListener == null && !shouldValidatePoints

                val background = if (shouldDoAction) R.color.color_do_button
                else R.color.color_claim_button

                val text = if (shouldDoAction) R.string.text_process else R.string.text_claim

                setText(text)
                isEnabled = !shouldDisableClaimButton
                ViewCompat.setBackgroundTintList(
                    this, ContextCompat.getColorStateList(context, background)
                )

                // INVISIBLE keeps the button's space, so claimed and unclaimed rows keep the same
                // layout.
                visibility = if (MissionManager.isMissionClaimed(mission.id)) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

                setOnClickListener {
                    if (shouldDoAction) {
                        // This forwards to the row listener set at the end of binding. That
                        // listener is non-null whenever shouldDoAction is true.
                        holder.itemView.performClick()
                    } else {
                        if (MissionManager.claimReward(mission)) {
                            // Rebinding this row runs the isMissionClaimed check again.
                            notifyItemChanged(position)
                            Toast.makeText(context, context.getString(R.string.text_reward_claimed), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, context.getString(R.string.text_reward_is_already_claimed), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            findViewById<TextView>(R.id.text_progress).apply {
                text = context.getString(
                    R.string.text_progress,
                    mission.getProgressString(context),
                )
            }

            // Formats with the default locale, so 1500 shows as "1,500" under a US locale.
            val earning = NumberFormat.getInstance().format(mission.earning)

            findViewById<TextView>(R.id.text_earning).apply {
                text = context.getString(
                    R.string.text_reward,
                    earning, currency,
                )
            }

            setOnClickListener(clickListener)
        }

    }
}
