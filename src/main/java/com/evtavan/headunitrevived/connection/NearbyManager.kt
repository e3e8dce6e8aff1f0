package com.evtavan.headunitrevived.connection

import android.content.Context
import com.evtavan.headunitrevived.utils.AppLog
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Finds phones running the helper app through Nearby Connections (Wi-Fi helper strategy 2). */
object NearbyManager {
    private const val SERVICE_ID = "com.evtavan.headunitrevived.helper"

    data class DiscoveredEndpoint(val id: String, val name: String?)

    private val endpoints = MutableStateFlow<List<DiscoveredEndpoint>>(emptyList())
    val discoveredEndpoints: StateFlow<List<DiscoveredEndpoint>> = endpoints
    private var client: ConnectionsClient? = null

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            endpoints.value = endpoints.value.filter { it.id != endpointId } + DiscoveredEndpoint(endpointId, info.endpointName)
        }

        override fun onEndpointLost(endpointId: String) {
            endpoints.value = endpoints.value.filter { it.id != endpointId }
        }
    }

    fun startDiscovery(context: Context) {
        endpoints.value = emptyList()
        client = Nearby.getConnectionsClient(context).also {
            it.startDiscovery(SERVICE_ID, discovery, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
        }
    }

    fun stopDiscovery() {
        client?.stopDiscovery()
        client = null
    }

    /** Asks the phone's helper app to connect; a phone that has gone drops out of the list. */
    fun connect(context: Context, endpoint: DiscoveredEndpoint) {
        Nearby.getConnectionsClient(context).requestConnection("TM Auto", endpoint.id, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                Nearby.getConnectionsClient(context).acceptConnection(endpointId, object : PayloadCallback() {
                    override fun onPayloadReceived(endpointId: String, payload: Payload) {}
                    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
                })
            }

            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
                AppLog.i("Nearby: $endpointId connection result ${result.status.statusCode}")
            }

            override fun onDisconnected(endpointId: String) {
                AppLog.i("Nearby: $endpointId disconnected")
                discovery.onEndpointLost(endpointId)
            }
        })
    }
}
