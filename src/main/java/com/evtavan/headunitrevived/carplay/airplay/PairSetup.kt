/*
 * Runs a three-round SRP pair-setup, choosing the round from the state byte in each TLV8 request.
 * Round 1 creates an SRP server and returns its public key and salt. Round 3 checks the client
 * proof and keeps the session key. Round 5 decrypts the controller's signed identity, verifies it
 * and saves it, then returns the accessory's own signed identity, sealed under a key derived from
 * the session key. The srp and sessionKey fields carry results between rounds, so requests must
 * reach the same instance in the order 1, 3, 5.
 */
package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.utils.AppLog

/** Mutual-Ed25519-authentication SRP pair-setup; persists the controller's key. */
internal class PairSetup(private val identity: AccessoryIdentity, private val controllers: ControllerPairings) {
    /**
     * Set by round 1 and needed by round 3; while it is null, round 3 answers with an error.
     */
    private var srp: SrpServer? = null
    /**
     * Set only after round 3 succeeds; every later key in round 5 is derived from it.
     */
    private var sessionKey: ByteArray? = null

    fun handle(body: ByteArray): ByteArray {
        val tlv = Tlv8.decode(body)
        // The state byte is read as unsigned, and a missing state becomes 0, which falls through
        // to the error branch.
        val state = tlv[TYPE_STATE]?.firstOrNull()?.let { it.toInt() and 0xff } ?: 0
        return try {
            when (state) {
                1 -> startPairing()
                3 -> verifyProof(tlv)
                5 -> finishPairing(tlv)
                else -> error(state)
            }
        } catch (t: Throwable) {
            AppLog.e("CarPlay pair-setup failed", t)
            // A thrown failure, such as a decryption error, is answered with the state the peer
            // expects next: a failure in round 5 replies with state 6 and the error item.
            error(state + 1)
        }
    }

    private fun startPairing(): ByteArray {
        // Each round 1 replaces any earlier SRP server, so a restarted exchange cannot reuse an
        // old proof.
        val server = SrpServer().also { srp = it }
        return Tlv8.encode(state(2), Tlv8.Item(TYPE_PUBLIC_KEY, server.publicKey), Tlv8.Item(TYPE_SALT, server.salt))
    }

    private fun verifyProof(tlv: Map<Int, ByteArray>): ByteArray {
        val server = srp ?: return error(4)
        val a = tlv[TYPE_PUBLIC_KEY] ?: return error(4)
        val m1 = tlv[TYPE_PROOF] ?: return error(4)
        val verified = server.verify(a, m1) ?: return error(4)
        sessionKey = verified.sessionKey
        return Tlv8.encode(state(4), Tlv8.Item(TYPE_PROOF, verified.serverProof))
    }

    private fun finishPairing(tlv: Map<Int, ByteArray>): ByteArray {
        val key = sessionKey ?: return error(6)
        val encrypted = tlv[TYPE_ENCRYPTED] ?: return error(6)
        // This one key opens message 5 and seals message 6; only the nonce labels differ.
        val encryptKey = CarPlayCrypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
        val sub = Tlv8.decode(CarPlayCrypto.open(encryptKey, CarPlayCrypto.labelNonce("PS-Msg05"), encrypted))
        val controllerId = sub[TYPE_IDENTIFIER] ?: return error(6)
        val controllerLtpk = sub[TYPE_PUBLIC_KEY] ?: return error(6)
        val controllerSignature = sub[TYPE_SIGNATURE] ?: return error(6)

        val controllerXk = CarPlayCrypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info")
        val info = CarPlayCrypto.concat(controllerXk, controllerId, controllerLtpk)
        // The controller signs the derived key, its id and its long-term key, in that order;
        // nothing is saved unless this check passes.
        if (!CarPlayCrypto.ed25519Verify(controllerLtpk, info, controllerSignature)) return error(6)
        // The id bytes are decoded as UTF-8 to form the lookup name that pair-verify later passes
        // to load.
        controllers.save(String(controllerId, Charsets.UTF_8), controllerLtpk)

        val ourId = identity.pairingId.toByteArray(Charsets.UTF_8)
        val accessoryXk = CarPlayCrypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info")
        val ourInfo = CarPlayCrypto.concat(accessoryXk, ourId, identity.publicKey)
        val ourSignature = CarPlayCrypto.ed25519Sign(identity.privateKey, ourInfo)
        val ourSub = Tlv8.encode(Tlv8.Item(TYPE_IDENTIFIER, ourId), Tlv8.Item(TYPE_PUBLIC_KEY, identity.publicKey), Tlv8.Item(TYPE_SIGNATURE, ourSignature))
        val sealed = CarPlayCrypto.seal(encryptKey, CarPlayCrypto.labelNonce("PS-Msg06"), ourSub)
        return Tlv8.encode(state(6), Tlv8.Item(TYPE_ENCRYPTED, sealed))
    }

    /**
     * Every failure sends the same single error byte; only the state value changes.
     */
    private fun error(state: Int): ByteArray = Tlv8.encode(state(state), Tlv8.Item(TYPE_ERROR, byteArrayOf(2)))

    companion object {
        private const val TYPE_IDENTIFIER = 0x01
        private const val TYPE_SALT = 0x02
        private const val TYPE_PUBLIC_KEY = 0x03
        private const val TYPE_PROOF = 0x04
        private const val TYPE_ENCRYPTED = 0x05
        private const val TYPE_STATE = 0x06
        private const val TYPE_ERROR = 0x07
        private const val TYPE_SIGNATURE = 0x0A

        private fun state(value: Int) = Tlv8.Item(TYPE_STATE, byteArrayOf(value.toByte()))
    }
}
