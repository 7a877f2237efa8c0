/*
 * Shows each plan as a padded text row with its name and its lowest price. Replacing entities
 * redraws the whole list, and tapping a row passes that plan to the callback.
 */
package io.beltaro.nil.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.beltaro.nil.Plan

/** The plans, a row each with name and prices; a tap goes to the callback. */
class PlansAdapter(private val context: Context, private val callback: Callback) :
    RecyclerView.Adapter<PlansAdapter.Holder>() {
    var entities = ArrayList<Plan>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    interface Callback {
        fun onPlanClick(entity: Plan)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(context).apply { setPadding(48, 36, 48, 36) })

    override fun getItemCount() = entities.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val plan = entities[position]
        val prices = listOfNotNull(plan.month_price, plan.quarter_price, plan.half_year_price, plan.year_price, plan.onetime_price)
        // Prices are in cents, so the lowest non-null one is divided by 100 and placed after the
        // name. For example, month 1000 and year 10000 show as ¥10.00起. With no prices, only the
        // name shows.
        holder.text.text = plan.name + if (prices.isEmpty()) "" else "  ¥" + String.format("%.2f", prices.min() / 100.0) + "起"
        holder.text.setOnClickListener { callback.onPlanClick(plan) }
    }
}
