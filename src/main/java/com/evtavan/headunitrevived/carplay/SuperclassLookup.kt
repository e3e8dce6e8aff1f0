/*
 * Function object returning a class's direct superclass, or null for Object, interfaces and
 * primitives.
 */
package com.evtavan.headunitrevived.carplay

internal object SuperclassLookup : (Class<*>) -> Class<*>? {
    override fun invoke(type: Class<*>): Class<*>? =
        type.superclass
}
