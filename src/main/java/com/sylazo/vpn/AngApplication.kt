/*
 * Sets process-wide state once at startup: a static application handle, MMKV, and the cached
 * version name.
 */
package com.sylazo.vpn

import android.app.Application
import com.tencent.mmkv.MMKV
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class AngApplication : Hilt_AngApplication() {

    override fun onCreate() {
        super.onCreate()
        application = this
        // Every MMKV store is opened with mmkvWithID, which needs the library initialised first.
        MMKV.initialize(this)
        // versionName may be null, so orEmpty keeps the cache a non-null string; it stays empty
        // until onCreate runs.
        appVersionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    }

    companion object {
        private var appVersionName = ""

        lateinit var application: AngApplication

        /**
         * The installed versionName, as RemoteDataSource puts it into the User-Agent.
         */
        fun getVersionName(): String = appVersionName
    }
}
