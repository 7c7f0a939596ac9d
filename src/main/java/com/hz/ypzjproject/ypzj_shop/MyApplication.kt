/*
 * Installs MultiDex while the base context is attached, so classes in secondary dex files can load
 * before other app code runs.
 */
package com.hz.ypzjproject.ypzj_shop

import android.content.Context

import androidx.multidex.MultiDex

import io.flutter.app.FlutterApplication

class MyApplication : FlutterApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
