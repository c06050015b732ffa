/*
 * Obtains one location fix for the caller, or null if no location permission is held, no provider
 * could be started, or 15 seconds pass without a fix. It asks both the GPS and network providers
 * for a single update on the main looper and keeps whichever arrives first. The local finished
 * flag turns later arrivals and the timeout into no-ops. request calls close first, so a new
 * request cancels the previous one, and the previous callback is never invoked.
 */
package br.com.bribevan.entregas

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

class DeliveryLocation(private val activity: Activity) {
    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var listener: LocationListener? = null

    fun request(done: (Location?) -> Unit) {
        close()
        val allowed = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough, so a coarse-only grant still proceeds.
        if (!allowed) return done(null)

        var finished = false
        // Delivers the first result (or null on timeout) exactly once
        fun finish(location: Location?) {
            if (finished) return
            finished = true
            close()
            done(location)
        }
        val first = object : LocationListener {
            override fun onLocationChanged(location: Location) = finish(location)
            @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        listener = first
        var started = false
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // runCatching treats an exception from a provider check or request as that provider
            // not being started, so there is no crash.
            if (runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false) &&
                runCatching { manager.requestSingleUpdate(provider, first, Looper.getMainLooper()) }.isSuccess
            ) started = true
        }
        // If no provider started, the callback runs synchronously with null.
        if (started) handler.postDelayed({ finish(null) }, 15_000) else finish(null)
    }

    fun close() {
        listener?.let(manager::removeUpdates)
        listener = null
        // Passing null removes every pending callback on this handler, which here is only the
        // timeout.
        handler.removeCallbacksAndMessages(null)
    }
}
