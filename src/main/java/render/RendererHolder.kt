package render

import io.flutter.embedding.engine.renderer.k_2

/** Holds the renderer while one is attached. */
class RendererHolder {
    var renderer: k_2? = null
}

/** Told when a renderer is attached or detached. */
interface RendererListener {
    fun onRendererAttached(connectionRecord: k_2)

    fun onRendererDetached()
}
