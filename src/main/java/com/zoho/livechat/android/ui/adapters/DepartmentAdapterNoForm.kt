package com.zoho.livechat.android.ui.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department

/**
 * The department choice asked when no pre-chat form is set: one row per department, with its
 * name and a dot that is green while an operator is available in it and grey otherwise.
 */
class DepartmentAdapterNoForm(context: Context?, private val departments: List<Department>) : BaseAdapter() {
    private val inflater: LayoutInflater? = context?.let { LayoutInflater.from(it) }

    override fun getCount(): Int = departments.size

    override fun getItem(position: Int): Department = departments[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: (inflater ?: LayoutInflater.from(parent.context)).inflate(R.layout.siq_row_department, parent, false)
        val department = departments[position]
        view.findViewById<TextView>(R.id.siq_department_name)!!.text = department.name
        view.findViewById<View>(R.id.siq_department_status)!!.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (department.isAvailable) AVAILABLE_COLOR else UNAVAILABLE_COLOR)
        }
        return view
    }

    private companion object {
        val AVAILABLE_COLOR = Color.parseColor("#2ECC71")
        val UNAVAILABLE_COLOR = Color.parseColor("#9E9E9E")
    }
}
