/*
 * Shows places in a RecyclerView list, with an optional distance from the user. update replaces
 * the whole list and the location together. Each bound row keeps its position in its view tag. The
 * adapter itself is the click listener for every row, and on a click it reads the tag and passes
 * that position's place to the listener.
 */
package com.bralabex.citymap.ui.main

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralabex.citymap.R
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.getFormattedDistance

class PoiAdapter(val listener : PoiAdapterListener?) : RecyclerView.Adapter<PoiAdapter.PoiHolder>(), View.OnClickListener {

    val points = mutableListOf<CityPoi>()
    private var myLocation: Location? = null

    /**
     * Passing no location hides the distance on every row. notifyDataSetChanged redraws all rows,
     * because old and new lists are not compared.
     */
    fun update(list: List<CityPoi>, myLocation: Location? = null) {
        this.myLocation = myLocation
        points.clear()
        points.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return points.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PoiHolder(
            inflater.inflate(
                R.layout.item_poi,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: PoiHolder, position: Int) {
        val point = points[position]
        holder.bindTo(point, myLocation)
        // The tag must be refreshed on every bind, because recycled rows move to new positions and
        // onClick trusts the tag.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The position comes from the last bind, so it indexes the current points list.
        val position = v.tag as Int
        val point = points[position]
        listener?.onPoiSelected(point)
    }

    class PoiHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.name)
        private val tvAddress: TextView = itemView.findViewById(R.id.address)
        private val tvDistance: TextView = itemView.findViewById(R.id.distance)
        private val ivCategory: ImageView = itemView.findViewById(R.id.category)

        fun bindTo(point: CityPoi, myLocation: Location?) {
            tvName.text = point.displayName

            // The address is shown only when it is non-blank and differs from the name. For
            // example, a name of "Cafe" with address "Main St 1" gives "Main St 1 • category",
            // while an address equal to the name gives just the category.
            if (!point.address.isNullOrBlank() && point.address != tvName.text) {
                tvAddress.text = "${point.address} \u2022 ${point.category}"
            } else {
                tvAddress.text = point.category
            }

            // With no location the distance view is set to GONE, so that a recycled row does not
            // keep a stale distance.
            myLocation?.apply {
                tvDistance.text = point.location.getFormattedDistance(this, itemView.context)
                tvDistance.visibility = View.VISIBLE
            } ?: run {
                tvDistance.visibility = View.GONE
            }

            ivCategory.setImageResource(point.imageResId)
        }
    }
}
