package com.tormevio

import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast
import stubs.Backend

/**
 * The stand-in backend, started once, with the app pointed at it. The host reports Android's VM,
 * as a device does, so that Retrofit hands its answers to the main thread.
 */
val backend: Backend by lazy {
    System.setProperty("java.vm.name", "Dalvik")
    Backend().start().also { System.setProperty("tormevio.backend", it.url) }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** The "OMMS" preferences, where Login keeps the session. */
val prefs get() = app.getSharedPreferences("OMMS", Context.MODE_PRIVATE)

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, where the app's HTTP callbacks arrive, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle()
    }
    assertTrue(done())
}

/** Runs [block] with the app pointed at [url] in place of the stand-in backend. */
fun backendAt(url: String, block: () -> Unit) {
    backend
    RetrofitClient.retrofit = null
    System.setProperty("tormevio.backend", url)
    try {
        block()
    } finally {
        RetrofitClient.retrofit = null
        System.setProperty("tormevio.backend", backend.url)
    }
}

/** How many live threads run code of [type]. */
fun threadsOf(type: Class<*>) = Thread.getAllStackTraces().values.count { stack -> stack.any { it.className.startsWith(type.name) } }

/** The session Login saves for registration REG1001. */
fun loggedIn() {
    backend
    prefs.edit()
        .putString("r_id", "1").putString("r_number", "REG1001").commit()
}

fun start(tab: Int = R.id.navigation_home): AppCompatActivity {
    backend
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
    idle()
    return activity
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The rows a list shows once its answer has come, laid out as on a screen. */
fun Activity.rows(id: Int): List<View> {
    val list = findViewById<RecyclerView>(id)
    waitUntil { list.adapter != null }
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** A row's values as its lines show them. */
fun View.lines(id: Int = R.id.name1) = findViewById<TextView>(id).text.split("\n").map { it.trim() }

/** The device's location service with its network provider on, location permission granted. */
fun network(): ShadowLocationManager {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    return shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }
}

fun geocoderOf(activity: PunchLocation) =
    shadowOf(PunchLocation::class.java.getDeclaredField("geoCoder").apply { isAccessible = true }.get(activity) as Geocoder)

@Suppress("UNCHECKED_CAST")
private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method, args ?: arrayOf()) } as T

/**
 * Google Play services' part, which is not here: a GoogleMap whose delegate keeps the markers added
 * and the drag listener set, and camera updates to hand it.
 */
class PlayServicesMap {
    val markers = ArrayList<MarkerOptions>()
    private var dragListener: zzat? = null
    val map = GoogleMap(proxy(IGoogleMapDelegate::class.java) { method, args ->
        when (method.name) {
            "addMarker" -> markers.add(args[0] as MarkerOptions)
            "setOnMarkerDragListener" -> dragListener = args[0] as zzat
        }
        null
    })

    init {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { _, args -> ObjectWrapper.wrap(args[0]) })
    }

    /** The user drags the marker to [to]: drag start, drag and drag end. */
    fun drag(to: LatLng) {
        val marker = proxy(zzt::class.java) { method, _ -> if (method.name == "getPosition") to else null }
        listOf("zzb", "zzc", "zzd").forEach { zzat::class.java.getMethod(it, zzt::class.java).invoke(dragListener, marker) }
    }
}
