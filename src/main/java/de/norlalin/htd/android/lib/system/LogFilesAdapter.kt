/*
 * Shows each log file as a row in a RecyclerView with its name and buttons to delete or share it.
 * The adapter works directly on the list it was given. Deleting a row removes the file from disk
 * and from that list, then redraws the whole list.
 */
package de.norlalin.htd.android.lib.system

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.FileShareUtil
import java.io.File

/**
 * Simple Adapter to manage the view of the files
 */
class LogFilesAdapter(private val files: ArrayList<File>, private val context: Context) :
    RecyclerView.Adapter<LogFilesAdapter.LogViewHolder>() {

    /**
     * All three row views are looked up once, when the holder is created. The !! makes a layout
     * that lacks any of these ids fail right away instead of later.
     */
    inner class LogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = itemView.findViewById<TextView>(R.id.item_name)!!
        val deleteButton: ImageView = itemView.findViewById<AppCompatImageView>(R.id.item_btn_delete)!!
        val shareButton: ImageView = itemView.findViewById<AppCompatImageView>(R.id.item_btn_share)!!
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val file = files[position]
        holder.nameView.text = file.name
        // The listener captures the File itself, not the position, so it still removes the right
        // entry after earlier rows have shifted.
        holder.deleteButton.setOnClickListener {
            file.delete()
            files.remove(file)
            // This redraws every row, so each holder is bound again and picks up its new position
            // and file.
            notifyDataSetChanged()
        }
        holder.shareButton.setOnClickListener {
            FileShareUtil.shareFile(file.absolutePath, context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_log_item, parent, false)
        return LogViewHolder(view)
    }


}
