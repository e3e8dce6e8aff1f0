/*
 * Mirrors NearbyManager.discoveredEndpoints into the list and its header. Each emission replaces
 * the adapter contents in full. An empty list shows the searching text with the spinner, and a
 * non-empty list shows the selection prompt with a count and hides the spinner. The collect call
 * suspends for as long as the calling coroutine lives.
 */
package com.evtavan.headunitrevived.main

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.connection.NearbyManager

internal suspend fun HomeFragment.collectDiscoveredEndpoints(
    adapter: NearbyEndpointAdapter,
    connectedDeviceText: TextView,
    connectionStatus: ProgressBar
) {
    NearbyManager.discoveredEndpoints.collect { endpoints ->
        adapter.clear()
        adapter.addAll(endpoints)
        adapter.notifyDataSetChanged()
        if (endpoints.isEmpty()) {
            connectedDeviceText.visibility = View.VISIBLE
            connectedDeviceText.text = getString(R.string.searching)
            connectionStatus.visibility = View.VISIBLE
        } else {
            connectedDeviceText.visibility = View.VISIBLE
            // For example, three endpoints append " (3)" after the select-phone text.
            connectedDeviceText.text = getString(R.string.tm_select_phone) + " (${endpoints.size})"
            connectionStatus.visibility = View.GONE
        }
    }
}
