/*
 * Renders NearbyManager.DiscoveredEndpoint items in the same row layout as device names. The name
 * falls back to "Unknown" when the item or its name is null. Fonts are fetched from TmFonts on
 * each call. The meta line's typeface is set, but its text is not.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.connection.NearbyManager
import com.evtavan.headunitrevived.utils.TmFonts

class NearbyEndpointAdapter(context: Context, resource: Int) :
    ArrayAdapter<NearbyManager.DiscoveredEndpoint>(context, resource) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows keep whatever meta text they already held.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_nearby, parent, false)
        val endpoint = getItem(position)

        view.findViewById<TextView>(R.id.deviceName).apply {
            text = endpoint?.name ?: "Unknown"
            typeface = TmFonts.family(context).medium
        }
        view.findViewById<TextView>(R.id.deviceMeta).typeface = TmFonts.family(context).regular
        view.findViewById<TextView>(R.id.deviceAction).typeface = TmFonts.family(context).medium

        return view
    }
}
