/*
 * Converts a user-entered phone number to a string of ASCII digits, or returns null when the
 * number is not accepted.
 */
package com.evtavan.headunitrevived.security

object CustomerPhonePolicy {
    private const val ARABIC_INDIC = "٠١٢٣٤٥٦٧٨٩"
    private const val EASTERN_ARABIC = "۰۱۲۳۴۵۶۷۸۹"

    fun normalize(raw: String): String? {
        if (raw.isBlank() || raw.length > 48) return null
        val trimmed = raw.trim()
        // Each character found in either digit constant becomes the ASCII digit at the same index.
        val ascii = trimmed.map { character ->
            when {
                ARABIC_INDIC.indexOf(character) >= 0 -> ('0' + ARABIC_INDIC.indexOf(character))
                EASTERN_ARABIC.indexOf(character) >= 0 -> ('0' + EASTERN_ARABIC.indexOf(character))
                else -> character
            }
        }.joinToString("")
        if (ascii.any { !it.isDigit() && it !in "+ \t\n().-" }) return null
        val compact = ascii.filterNot { it.isWhitespace() || it in "().-" }
        // A leading plus becomes 00, so +12 345 678 901 compacts to 0012345678901 and passes the
        // second pattern. The accepted forms are 07 followed by nine digits, or 00 followed by a
        // nonzero digit and 7 to 14 more digits.
        val international = when {
            compact.startsWith("+") -> "00" + compact.drop(1)
            else -> compact
        }
        if (!international.matches(Regex("""^07[0-9]{9}$"""))
            && !international.matches(Regex("""^00[1-9][0-9]{7,14}$"""))
        ) {
            return null
        }
        if (international.contains('+')) return null
        return international
    }
}
