/*
 * Runs a two-round pair-verify. Round 1 generates a fresh X25519 key pair, derives the shared
 * secret and an encryption key from the controller's ephemeral key, and replies with our ephemeral
 * key plus our identity, Ed25519-signed and sealed. Round 3 decrypts the controller's identity and
 * checks its signature against the long-term key that pair-setup saved through ControllerPairings.
 * Only then does it derive the control keys. The private fields carry round-1 results into round
 * 3.
 */
package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.utils.AppLog

/** X25519 pair-verify against the pinned controller; derives the control keys. */
internal class PairVerify(private val identity: AccessoryIdentity, private val controllers: ControllerPairings) {
    private var ephemeral: CarPlayCrypto.X25519Keys? = null
    private var peerEphemeral: ByteArray? = null
    private var encryptKey: ByteArray? = null
    private var sharedSecret: ByteArray? = null
    /**
     * Stays null until a round 3 succeeds; callers read it after handle returns.
     */
    var keys: ControlKeys? = null
        private set

    /** A copy of the X25519 shared secret, or null before pair-verify has started. */
    val shared: ByteArray? get() = sharedSecret?.copyOf()

    fun handle(body: ByteArray): ByteArray {
        val tlv = Tlv8.decode(body)
        // A missing or unknown state is answered as an error echoing that state, and exceptions
        // reply with the next state.
        val state = tlv[TYPE_STATE]?.firstOrNull()?.let { it.toInt() and 0xff } ?: 0
        return try {
            when (state) {
                1 -> startVerify(tlv)
                3 -> finishVerify(tlv)
                else -> error(state)
            }
        } catch (t: Throwable) {
            AppLog.e("CarPlay pair-verify failed", t)
            error(state + 1)
        }
    }

    private fun startVerify(tlv: Map<Int, ByteArray>): ByteArray {
        val peerPublic = tlv[TYPE_PUBLIC_KEY] ?: return error(2)
        // A new ephemeral pair is made for each round 1, so each verify yields a different shared
        // secret.
        val ourKeys = CarPlayCrypto.x25519Generate()
        val secret = CarPlayCrypto.x25519Shared(ourKeys.privateKey, peerPublic)
        val encKey = CarPlayCrypto.hkdf(secret, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        ephemeral = ourKeys
        peerEphemeral = peerPublic
        sharedSecret = secret
        encryptKey = encKey

        val ourId = identity.pairingId.toByteArray(Charsets.UTF_8)
        // We sign our ephemeral key, our id and the peer's ephemeral key; the controller's
        // signature checked in round 3 covers the mirror order.
        val signature = CarPlayCrypto.ed25519Sign(identity.privateKey, CarPlayCrypto.concat(ourKeys.publicRaw, ourId, peerPublic))
        val sub = Tlv8.encode(Tlv8.Item(TYPE_IDENTIFIER, ourId), Tlv8.Item(TYPE_SIGNATURE, signature))
        val sealed = CarPlayCrypto.seal(encKey, CarPlayCrypto.labelNonce("PV-Msg02"), sub)
        return Tlv8.encode(state(2), Tlv8.Item(TYPE_PUBLIC_KEY, ourKeys.publicRaw), Tlv8.Item(TYPE_ENCRYPTED, sealed))
    }

    private fun finishVerify(tlv: Map<Int, ByteArray>): ByteArray {
        val encKey = encryptKey ?: return error(4)
        val secret = sharedSecret ?: return error(4)
        val ourKeys = ephemeral ?: return error(4)
        val peerPublic = peerEphemeral ?: return error(4)
        val encrypted = tlv[TYPE_ENCRYPTED] ?: return error(4)
        val sub = Tlv8.decode(CarPlayCrypto.open(encKey, CarPlayCrypto.labelNonce("PV-Msg03"), encrypted))
        val controllerId = sub[TYPE_IDENTIFIER] ?: return error(4)
        val signature = sub[TYPE_SIGNATURE] ?: return error(4)
        // A controller that never completed pair-setup has no saved key and is rejected here.
        val pinnedPublic = controllers.load(String(controllerId, Charsets.UTF_8)) ?: return error(4)
        if (!CarPlayCrypto.ed25519Verify(pinnedPublic, CarPlayCrypto.concat(peerPublic, controllerId, ourKeys.publicRaw), signature)) {
            return error(4)
        }
        // Both keys come from the same secret and salt; only the info label separates write from
        // read.
        keys = ControlKeys(
            CarPlayCrypto.hkdf(secret, "Control-Salt", "Control-Write-Encryption-Key"),
            CarPlayCrypto.hkdf(secret, "Control-Salt", "Control-Read-Encryption-Key"))
        return Tlv8.encode(state(4))
    }

    private fun error(state: Int): ByteArray = Tlv8.encode(state(state), Tlv8.Item(TYPE_ERROR, byteArrayOf(2)))

    companion object {
        private const val TYPE_IDENTIFIER = 0x01
        private const val TYPE_PUBLIC_KEY = 0x03
        private const val TYPE_ENCRYPTED = 0x05
        private const val TYPE_STATE = 0x06
        private const val TYPE_ERROR = 0x07
        private const val TYPE_SIGNATURE = 0x0A

        private fun state(value: Int) = Tlv8.Item(TYPE_STATE, byteArrayOf(value.toByte()))
    }
}
