/*
 * Keeps a nullable renderer reference, where null means no renderer is attached, and declares the
 * attach and detach notifications.
 */
package render

import io.flutter.embedding.engine.renderer.FlutterRenderer

/** Holds the renderer while one is attached. */
class RendererHolder {
    var renderer: FlutterRenderer? = null
}

/** Told when a renderer is attached or detached. */
interface RendererListener {
    fun onRendererAttached(renderer: FlutterRenderer)

    fun onRendererDetached()
}
