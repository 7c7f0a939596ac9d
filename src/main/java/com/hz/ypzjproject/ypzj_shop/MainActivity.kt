/*
 * Hosts the Flutter UI and exposes a method channel that Dart uses to start an APK update
 * download, query the SDK level and read the app version. onCreate initializes xUtils, which
 * DownAPKService needs for its HTTP download. It also publishes the instance through the companion
 * so that service can send progress and success events back over the channel.
 */
package com.hz.ypzjproject.ypzj_shop

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import org.xutils.x

class MainActivity: FlutterActivity() {

    val channelKey = "com.hz.wsy.store.store_management/channel"
    lateinit var channel : MethodChannel

    /**
     * Static handles that DownAPKService reaches without holding the activity; activity is null
     * after onDestroy, so the service's Flutter events are then skipped.
     */
    companion object{
        var activity: MainActivity? = null
        var channel: MethodChannel? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        x.Ext.init(application)
        x.Ext.setDebug(false) // 是否输出debug日志
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        initChannel(flutterEngine)
    }

    private fun initChannel(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor, channelKey)
        MainActivity.channel = channel
        initListener()
    }

    private fun initListener() {
        channel.setMethodCallHandler { call, result ->
            if(call.method == "navigate_apk"){
                Log.e("call.method",call.method)
                // The argument must be the APK URL as a String; any other type makes this cast
                // throw.
                var url: String = call.arguments as String
                var intent: Intent = Intent(this@MainActivity, DownAPKService::class.java)
                intent.putExtra("apk_url", url)
                intent.setAction("android.intent.action.YBCDOWNAPK")
                this@MainActivity.startService(intent)
                Log.e("startService",call.method)
                result.success(null)
            }
            else if (call.method == "get_sdk_int"){
                result.success(Build.VERSION.SDK_INT)
            }
            else if (call.method == "get_app_version"){
                val verName = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
                result.success(verName)
            }
            else {
                result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
    }
}
