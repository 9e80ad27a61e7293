/*
 * Describes a published update; PdvUpdateWatch passes it whole to
 * PdvUpdateAvailability.availableIfNewer and returns it inside Available.
 */
package br.com.torlevel.pdvoffline.update

data class UpdateManifest(
    val latestVersion: String,
    val installerUrl: String,
    val installerSha256: String,
    val forceUpdate: Boolean,
    val minimumJavaMajor: Int,
    val releaseNotes: String
)
