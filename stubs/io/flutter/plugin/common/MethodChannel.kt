// Stand-in for Flutter's engine (not served by any registry here): method channels over a messenger
// that plays the Dart side, with no codec in between.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Each method that the app invoked back to Dart, in order. */
    val toDart = ArrayList<MethodCall>()

    /** Dart calls [method] on [channel]; returns what the app's handler replied (null when it replied nothing). */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        val handler = handlers[channel] ?: error("MissingPluginException: no handler on $channel")
        var reply: Any? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() = error("MissingPluginException: no $method on $channel")
        })
        return reply
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks the error method of Flutter's Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Only records the call; Flutter's encodes it and sends it to Dart.
        messenger.toDart += MethodCall(method, arguments)
    }
}
