/*
 * Exception tagged with an UpdateError; its message is the detail when given, else the error's
 * name.
 */
package com.evtavan.headunitrevived.update

class UpdateException(
    val error: UpdateError,
    val detail: String? = null,
    cause: Throwable? = null,
) : Exception(detail ?: error.name, cause)
