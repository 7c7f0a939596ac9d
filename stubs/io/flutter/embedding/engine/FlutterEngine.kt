// Stand-in for Flutter's engine (not served by any registry here): no Dart VM, only the messenger.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context, unlike Flutter's constructors.
 */
class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
