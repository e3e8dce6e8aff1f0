/*
 * Converts between Java objects and binary property-list bytes using the dd-plist library.
 */
package com.evtavan.headunitrevived.carplay.airplay

import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser

object BinaryPlist {
    fun encode(value: Any): ByteArray = BinaryPropertyListWriter.writeToArray(NSObject.fromJavaObject(value))

    /**
     * Returns an empty map when the parsed root is not a dictionary.
     */
    @Suppress("UNCHECKED_CAST")
    fun decode(bytes: ByteArray): Map<String, Any?> = PropertyListParser.parse(bytes).toJavaObject() as? Map<String, Any?> ?: emptyMap()
}
