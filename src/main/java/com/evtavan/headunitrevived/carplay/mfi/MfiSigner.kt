package com.evtavan.headunitrevived.carplay.mfi

/** The Apple authentication coprocessor that signs the phone's challenges. */
interface MfiSigner {
    /** The coprocessor's protocol generation (2 or 3). */
    val protocolMajor: Int
    val backendName: String

    /** The accessory certificate, DER. */
    fun certificate(): ByteArray

    /** The coprocessor's signature over [digest]. */
    fun sign(digest: ByteArray): ByteArray
}

/** The outcome of looking for a coprocessor: the signer if one answered, and what was seen. */
data class MfiDiscovery(val signer: MfiSigner?, val detail: String)
