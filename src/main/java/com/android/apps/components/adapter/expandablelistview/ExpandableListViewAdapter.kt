/*
 * Backs a two-level expandable list whose groups are DataCategory headers in listObjGroup; each
 * group's children are found in listItemChild by looking up the group's title.
 * setDefaultListHeader seeds headers that updateListHeader keeps at the front, and
 * updateListHeader is also the only method that fills the title-to-children map. Group and child
 * rows are inflated once and then reused through holder objects kept in each view's tag. A child
 * whose title contains "adult" is shown greyed, with a suffix from a string resource, when the
 * Preferences isPro flag is false.
 */
package com.android.apps.components.adapter.expandablelistview

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.android.apps.R
import com.android.apps.model.Category
import com.android.apps.model.DataCategory
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.isPro

class ExpandableListViewAdapter : BaseExpandableListAdapter() {

    /**
     * Headers placed ahead of every list passed to updateListHeader; setDefaultListHeader only
     * appends to it and never clears it.
     */
    private var defaultHeader: MutableList<DataCategory> = ArrayList()
    private var listObjGroup: ArrayList<DataCategory> = ArrayList()
    /**
     * Keyed by group title, so two groups with the same title share one child list, and the one
     * later in listObjGroup wins.
     */
    private var listItemChild: HashMap<String, ArrayList<Category>> = HashMap()

    /**
     * Runs on every group bind, because a recycled row may still show the indicator state of
     * another group.
     */
    private fun handleExpandableGroupItem(convertView: View?, groupPosition: Int, isExpanded: Boolean) {
        if(getChildrenCount(groupPosition) == 0){
            convertView?.findViewById<ImageView>(R.id.indicator)?.visibility = View.INVISIBLE
        }else{
            convertView?.findViewById<ImageView>(R.id.indicator)?.visibility = View.VISIBLE
            if (isExpanded) {
                convertView?.findViewById<ImageView>(R.id.indicator)?.setImageResource(R.drawable.ic_collapsing)
            } else {
                convertView?.findViewById<ImageView>(R.id.indicator)?.setImageResource(R.drawable.ic_expandable)
            }
        }
    }

    /**
     * Children for these headers appear only if listItemChild already holds their titles;
     * otherwise getChildrenCount reports 0.
     */
    fun addListHeader(data: List<DataCategory>){
        listObjGroup.addAll(data)
        notifyDataSetChanged()
    }


    /**
     * Appends the whole defaultHeader to the groups without notifying. For example, calling with
     * [A] and then [B] leaves defaultHeader as [A, B] and listObjGroup as [A, A, B].
     */
    fun setDefaultListHeader(data: List<DataCategory>) {
        defaultHeader.addAll(data)
        listObjGroup.addAll(defaultHeader)
    }

    /**
     * Rebuilds the groups as defaults followed by data. For example, defaults [A] and data [B, C]
     * give A, B, C. Map entries are added or overwritten, but titles that are no longer shown are
     * not removed.
     */
    fun updateListHeader(data: List<DataCategory>) {
        this.listObjGroup.clear()
        this.listObjGroup.addAll(defaultHeader)
        this.listObjGroup.addAll(data)
        for(category in listObjGroup){
            listItemChild[category.title] = category.listCategory
        }
        notifyDataSetChanged()
    }

    override fun getGroup(groupPosition: Int): DataCategory {
        return listObjGroup[groupPosition]
    }

    /**
     * The !! holds because the list only requests child positions below getChildrenCount, which is
     * 0 for titles that are not in the map.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Category {
        return listItemChild[listObjGroup[groupPosition].title]!![childPosition]
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Reuses the holder from the tag when the list hands back a recycled view, and otherwise
     * inflates nav_ex_group and attaches a new holder.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertViews = convertView
        val groupViewHolder: GroupViewHolder?
        if (convertViews == null) {
            val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViews = inflater.inflate(R.layout.nav_ex_group, parent, false)
            groupViewHolder = GroupViewHolder(convertViews)
            convertViews.tag = groupViewHolder
        } else {
            groupViewHolder = convertViews.tag as GroupViewHolder
        }

        handleExpandableGroupItem(convertViews, groupPosition, isExpanded)
        groupViewHolder.bindData(groupPosition)
        return convertViews!!
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertViews = convertView
        val childViewHolder: ChildViewHolder?
        if (convertViews == null) {
            val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViews = inflater.inflate(R.layout.nav_ex_child, parent, false)
            childViewHolder = ChildViewHolder(convertViews)
            convertViews.tag = childViewHolder
        } else {
            childViewHolder = convertViews.tag as ChildViewHolder
        }

        childViewHolder.bindData(groupPosition, childPosition)
        return convertViews!!
    }

    inner class GroupViewHolder(private val view: View) {
        fun bindData(groupPosition: Int) {
            view.apply {
                val headerText = getGroup(groupPosition)
                findViewById<TextView>(R.id.expandable_header).text = headerText.title
            }
        }
    }

    inner class ChildViewHolder(private val view: View){
        /**
         * Records the layout's own text color on the first bind, before any grey is applied, so
         * later binds of this recycled row can restore it.
         */
        private var previousTextColor: Int? = null
        fun bindData(groupPosition: Int, childPosition: Int){
            view.apply {
                val item = getChild(groupPosition, childPosition)
                findViewById<TextView>(R.id.expandable_child).text = item.title
                if(previousTextColor == null) previousTextColor = findViewById<TextView>(R.id.expandable_child).currentTextColor
                // Matching ignores case, so "Adult" and "ADULT" also take this branch.
                if(item.title.contains("adult", true)){
                    if(!Preferences.default.isPro) {
                        findViewById<TextView>(R.id.expandable_child)
                            .setTextColor(Color.parseColor("#adadad"))
                        findViewById<TextView>(R.id.expandable_child).text =
                            "${item.title} ${view.context.getString(R.string.text_only_pro_version)}"
                    }else{
                        findViewById<TextView>(R.id.expandable_child)
                            .setTextColor(previousTextColor!!)
                    }
                }else{
                    // Restoring the color is needed because this row may have been greyed while it
                    // showed an earlier item.
                    findViewById<TextView>(R.id.expandable_child).setTextColor(previousTextColor!!)
                }
            }
        }
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Returns 0 for a group whose title has no entry in the map, and the indicator is then
        // hidden.
        return listItemChild[listObjGroup[groupPosition].title]?.size ?: 0
    }

    override fun getGroupCount(): Int {
        return listObjGroup.size
    }
}
