package br.com.torlevel.pdvoffline.ui

import javafx.scene.image.Image
import java.util.concurrent.ConcurrentHashMap

/** Imagens do catalogo em memoria, por id remoto do produto; limpo ao trocar de empresa ou reimportar. */
object PdvCatalogImageCache {
    private val images = ConcurrentHashMap<Int, Image>()

    fun getOrLoad(remoteId: Int, url: String): Image? {
        val cached = images[remoteId]
        // A cached image is reused only for the same URL. A new URL for the id replaces it.
        if (cached != null && cached.url == url) return cached
        // Loads in the background, so the image may return before its pixels are ready. A non-null
        // image is always returned.
        val loaded = Image(url, true)
        images[remoteId] = loaded
        return loaded
    }

    fun clear() {
        images.clear()
    }
}
