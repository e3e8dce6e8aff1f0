package com.evtavan.headunitrevived.carplay.lockdown

import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser

/** Lockdown's property lists: written as XML, read in any form; data values are byte arrays. */
internal object PlistCodec {
    fun encode(message: Map<String, Any?>): ByteArray =
        NSObject.fromJavaObject(message.filterValues { it != null }).toXMLPropertyList().toByteArray(Charsets.UTF_8)

    @Suppress("UNCHECKED_CAST")
    fun decode(bytes: ByteArray): Map<String, Any> =
        PropertyListParser.parse(bytes).toJavaObject() as? Map<String, Any> ?: emptyMap()
}
