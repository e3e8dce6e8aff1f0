/*
 * Renders plain device-name strings as list_item_nearby rows. Each row shows its name in the
 * medium typeface, and the meta line always gets the fragment's paired-ready string in the regular
 * typeface. The action label takes the medium face, and recycled views are reused.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.evtavan.headunitrevived.R

/**
 * The fragment is used only to resolve the shared meta string.
 */
class DeviceNameAdapter(
    context: Context,
    resource: Int,
    deviceNames: List<String>,
    private val fragment: HomeFragment,
    private val regular: Typeface,
    private val medium: Typeface
) : ArrayAdapter<String>(context, resource, deviceNames) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused, so every field is set again below.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.list_item_nearby, parent, false)
        view.findViewById<TextView>(R.id.deviceName).apply {
            text = getItem(position)
            typeface = medium
        }
        view.findViewById<TextView>(R.id.deviceMeta).apply {
            text = fragment.getString(R.string.tm_bt_paired_ready)
            typeface = regular
        }
        view.findViewById<TextView>(R.id.deviceAction).typeface = medium
        return view
    }
}
