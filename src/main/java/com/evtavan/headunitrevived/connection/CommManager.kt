package com.evtavan.headunitrevived.connection

import com.evtavan.headunitrevived.utils.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The state of the Android Auto connection, which the screens and the CarPlay services watch. */
class CommManager {
    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        object StartingTransport : ConnectionState()
        object HandshakeComplete : ConnectionState()
        object TransportStarted : ConnectionState()
        data class Error(val message: String) : ConnectionState()
    }

    private val state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = state.asStateFlow()

    /** True from the phone's connection until the transport ends. */
    val isConnected: Boolean
        get() = when (state.value) {
            ConnectionState.Connected, ConnectionState.StartingTransport,
            ConnectionState.HandshakeComplete, ConnectionState.TransportStarted -> true
            else -> false
        }

    fun updateState(next: ConnectionState) {
        AppLog.i("Android Auto connection state: ${next.javaClass.simpleName}")
        state.value = next
    }

    /** No Android Auto session carries audio here, so there are no stream gains to push. */
    fun updateAudioGains() {
        AppLog.d("Android Auto audio gains: no active session")
    }
}
