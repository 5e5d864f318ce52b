package com.zoho.livechat.android.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQAttachmentDialog

/**
 * The choices of the attachment menu (screenshot, photo, file), one row each, reporting the
 * position of the tapped one.
 */
class AttachmentDialogAdapter : RecyclerView.Adapter<AttachmentDialogAdapter.ViewHolder>() {
    private val items = mutableListOf<SalesIQAttachmentDialog>()
    private var dialogClickListener: ((index: Int) -> Unit)? = null

    fun add(item: SalesIQAttachmentDialog) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    operator fun get(index: Int): SalesIQAttachmentDialog = items[index]

    fun setDialogClickListener(listener: (index: Int) -> Unit) {
        dialogClickListener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.siq_item_attachment_dialog, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.iconResID)
        holder.title.text = item.title
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById<ImageView>(R.id.siq_attachment_dialog_icon)!!
        val title: TextView = view.findViewById<TextView>(R.id.siq_attachment_dialog_title)!!

        init {
            view.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    dialogClickListener?.invoke(position)
                }
            }
        }
    }
}
