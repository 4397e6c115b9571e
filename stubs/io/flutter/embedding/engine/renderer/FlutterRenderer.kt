// Stand-in for the host's renderer, which no registry here serves.
package io.flutter.embedding.engine.renderer

/** The host's renderer. */
class FlutterRenderer
