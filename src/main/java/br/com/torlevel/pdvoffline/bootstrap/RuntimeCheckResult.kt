/*
 * Outcome of a Java version check: the verdict plus the raw and parsed version.
 */
package br.com.torlevel.pdvoffline.bootstrap

data class RuntimeCheckResult(
    val isCompatible: Boolean,
    val detectedVersion: String,
    val detectedMajor: Int
)
