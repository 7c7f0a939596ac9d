// Stand-in for Flutter's engine (not served by any registry here): the application base class that the app extends.
package io.flutter.app

import android.app.Application

/**
 * Empty, unlike Flutter's, which starts its loader on create.
 */
open class FlutterApplication : Application()
