/*
 * Keeps a static reference to the Application and ties the POI store to the process lifecycle:
 * onCreate registers with ProcessLifecycleOwner, whose ON_CREATE opens the bundled POI archive via
 * PoiProvider and whose ON_DESTROY closes it.
 */
package com.bralabex.citymap

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.bralabex.citymap.data.poi.PoiProvider

class CityMapProject : Application(), LifecycleObserver {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws.
         */
        lateinit var instance: CityMapProject
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onAppStarted() {
        PoiProvider.open(applicationContext, "city.poi.zip")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onAppClosed() {
        PoiProvider.close()
    }
}
