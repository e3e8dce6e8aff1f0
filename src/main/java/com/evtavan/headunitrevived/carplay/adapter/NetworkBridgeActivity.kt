/*
 * Screen for entering the network bridge host, port and token, pre-filled from Settings. Connect
 * checks all three fields, saves them, and starts the service in the foreground with a connect
 * action and the values as extras. Stop sends a stop action. Both buttons update the status text
 * right away, without waiting for the service to respond.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.utils.Settings
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class NetworkBridgeActivity : BaseActivity() {
    /**
     * Built on first use, which happens inside onCreate.
     */
    private val settings by lazy { Settings(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_bridge)

        val hostInput = findViewById<TextInputEditText>(R.id.bridgeHost)
        val portInput = findViewById<TextInputEditText>(R.id.bridgePort)
        val tokenInput = findViewById<TextInputEditText>(R.id.bridgeToken)
        val hostLayout = findViewById<TextInputLayout>(R.id.bridgeHostLayout)
        val portLayout = findViewById<TextInputLayout>(R.id.bridgePortLayout)
        val tokenLayout = findViewById<TextInputLayout>(R.id.bridgeTokenLayout)
        val status = findViewById<TextView>(R.id.bridgeStatus)

        findViewById<MaterialToolbar>(R.id.bridgeToolbar).setNavigationOnClickListener { finish() }
        hostInput.setText(settings.carlinkitBridgeHost)
        portInput.setText(settings.carlinkitBridgePort.toString())
        tokenInput.setText(settings.carlinkitBridgeToken)

        findViewById<MaterialButton>(R.id.bridgeConnect).setOnClickListener {
            // Old errors are cleared on each press, so only the current failures are shown.
            hostLayout.error = null
            portLayout.error = null
            tokenLayout.error = null
            val host = hostInput.text?.toString()?.trim().orEmpty()
            val token = tokenInput.text?.toString()?.trim().orEmpty()
            // The port is not trimmed. " 8080" fails toIntOrNull and is reported as an invalid
            // port.
            val port = portInput.text?.toString()?.toIntOrNull()
            // All three checks run before returning, so every bad field shows its error together.
            var valid = true
            if (host.isBlank()) {
                hostLayout.error = getString(R.string.network_bridge_host_required)
                valid = false
            }
            if (port == null || port !in 1..65535) {
                portLayout.error = getString(R.string.network_bridge_port_invalid)
                valid = false
            }
            // The token must be 16 to 128 characters, all letters or digits. isLetterOrDigit
            // accepts non-ASCII letters too, and a 15-character token is rejected.
            if (token.length !in 16..128 || !token.all { it.isLetterOrDigit() }) {
                tokenLayout.error = getString(R.string.network_bridge_token_invalid)
                valid = false
            }
            // The null check on port lets Kotlin smart-cast it to Int for the lines that follow.
            if (!valid || port == null) return@setOnClickListener
            // Values are saved before the service starts, so the next opening of this screen shows
            // them.
            settings.carlinkitBridgeHost = host
            settings.carlinkitBridgePort = port
            settings.carlinkitBridgeToken = token
            CarlinkitMediaBus.resumeAutoOpen()
            val serviceIntent = Intent(this, CarlinkitService::class.java).apply {
                action = "com.example.tmauto.autobox.CONNECT_NETWORK"
                putExtra("bridge_host", host)
                putExtra("bridge_port", port)
                putExtra("bridge_token", token)
            }
            // The foreground start means the service must call startForeground soon after it
            // starts on Android 8 and later.
            ContextCompat.startForegroundService(this, serviceIntent)
            status.setText(R.string.network_bridge_connecting)
        }

        findViewById<MaterialButton>(R.id.bridgeStop).setOnClickListener {
            startService(Intent(this, CarlinkitService::class.java).setAction("com.example.tmauto.autobox.STOP"))
            status.setText(R.string.network_bridge_stopped)
        }
    }
}
