/*
 * Compares the leading number of the JVM's java.version property with the configured minimum major
 * version.
 */
package br.com.torlevel.pdvoffline.bootstrap

class RuntimeChecker(
    private val minimumJavaMajor: Int
) {
    fun checkCurrentRuntime(): RuntimeCheckResult {
        val detectedVersion = System.getProperty("java.version") ?: "unknown"
        val detectedMajor = parseMajor(detectedVersion)
        return RuntimeCheckResult(
            isCompatible = detectedMajor >= minimumJavaMajor,
            detectedVersion = detectedVersion,
            detectedMajor = detectedMajor
        )
    }

    private fun parseMajor(version: String): Int {
        if (version.isBlank()) return 0
        // Only text before the first dot counts: "17.0.2" gives 17, while "unknown" or "21-ea"
        // cannot be parsed and give 0.
        val first = version.substringBefore('.')
        return first.toIntOrNull() ?: 0
    }
}
