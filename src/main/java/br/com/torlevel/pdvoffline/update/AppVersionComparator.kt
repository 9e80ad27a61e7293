/*
 * Orders dotted version strings by number, one segment at a time, and pads the shorter one with
 * zeros, so 1.2 equals 1.2.0. isNewer is true only when compare returns a positive value.
 */
package br.com.torlevel.pdvoffline.update

object AppVersionComparator {
    fun compare(a: String, b: String): Int {
        val partsA = a.toParts()
        val partsB = b.toParts()
        val size = maxOf(partsA.size, partsB.size)
        for (index in 0 until size) {
            val left = partsA.getOrElse(index) { 0 }
            val right = partsB.getOrElse(index) { 0 }
            if (left != right) {
                // Only the sign matters: 1.10 against 1.9 returns 10 - 9 = 1.
                return left - right
            }
        }
        return 0
    }

    fun isNewer(remoteVersion: String, localVersion: String): Boolean =
        compare(remoteVersion, localVersion) > 0

    // Drops pre-release/build suffixes and keeps only the digits of each dot-separated segment.
    private fun String.toParts(): List<Int> {
        val normalized = trim().substringBefore('-').substringBefore('+')
        // A segment with no digits, such as the empty piece in "1..2", counts as 0.
        return normalized.split('.').map { segment ->
            segment.filter(Char::isDigit).toIntOrNull() ?: 0
        }
    }
}
