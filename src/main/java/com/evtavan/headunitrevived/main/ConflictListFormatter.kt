/*
 * Joins conflicts into newline-separated lines, each prefixed with a bullet.
 */
package com.evtavan.headunitrevived.main

internal fun bulletedConflicts(conflicts: List<String>): String =
    conflicts.joinToString(separator = "\n") { "• $it" }
