/*
 * Lets the user pick a spot by panning a map until it sits under the fixed center, then returns
 * the center's latitude and longitude plus a suggested name as the activity result. Nothing
 * touches the map until a stored consent exists; initMap then runs once and wires the camera,
 * reverse-geocode and location callbacks. Camera moves write the shared center field and, once a
 * move finishes, schedule a delayed reverse-geocode whose reply sets the address label and
 * suggestedName. Picking a search result sets poiAnchor and poiName so that later replies near
 * that point keep its name. The initialized, destroyed and mapReleased flags gate every MapView
 * lifecycle forward and every late callback.
 */
package com.melvira.dailycheckin.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.melvira.dailycheckin.R
import com.melvira.dailycheckin.core.AmapLocator
import com.melvira.dailycheckin.core.GeoUtils
import com.melvira.dailycheckin.core.LocationTracker

/**
 * 地图选点：用户拖动地图，把目标移到地图中心即可，确认后返回中心点坐标与建议地名。
 * 对着空地点也能选点（反地理编码补地址），检索只是一个可选的辅助。
 */
class PickLocationActivity : AppCompatActivity() {

    /**
     * The caller reads the result from the returned Intent under these three keys. The preference
     * file and key record the one-time map consent.
     */
    companion object {
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_NAME = "name"

        private const val PREF = "amap_privacy"
        private const val KEY_AGREED = "agreed"
        /**
         * Every camera jump (initial view, my location, search pick) uses this zoom, so they all
         * land at the same scale.
         */
        private const val DEFAULT_ZOOM = 17f
        private const val REGEOCODE_DELAY = 600L // ms，停止拖动后再请求反地理
    }

    private lateinit var mapView: MapView
    private lateinit var tvCoords: TextView
    private lateinit var tvAddress: TextView
    private lateinit var etSearch: EditText
    private lateinit var resultPanel: ScrollView
    private lateinit var llResults: LinearLayout

    /**
     * Stays null until initMap gets a map from the MapView and is cleared again in onDestroy.
     * Callers therefore use aMap?. and do nothing before consent or after teardown.
     */
    private var aMap: AMap? = null
    private var geocodeSearch: GeocodeSearch? = null

    // 当前选点位置 = 地图中心；没有定位记录时默认北京天安门
    private var center: LatLng = LatLng(39.908722, 116.397499)

    // 建议写入备注的地名：移动地图后来自反地理；选了搜索结果则用该地点名
    private var suggestedName = ""

    // 选中的检索结果，用来在停止拖动后把名字固定下来
    private var poiAnchor: LatLng? = null
    /**
     * Empty when the chosen result had no title, which turns off the name-keeping rule in the
     * reverse-geocode listener.
     */
    private var poiName = ""

    /**
     * agreed mirrors the stored consent. initialized makes initMap run once and gates the MapView
     * lifecycle forwards. mapReleased stops onDestroy from tearing the map down twice. destroyed
     * is checked by late callbacks before they touch views.
     */
    private var agreed = false
    private var initialized = false
    private var mapReleased = false
    private var destroyed = false

    // 用户位置蓝点
    private var myLocation: LatLng? = null
    private var myDotCircle: Circle? = null    // 蓝点中心
    private var myAccuracyCircle: Circle? = null // 蓝色精度圈
    /**
     * Set while a single location request is in flight, so repeated taps on the my-location button
     * start no second request.
     */
    private var locating = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the latest pending reverse-geocode runnable, so the next move or onDestroy can
     * cancel it.
     */
    private var regeocodeTask: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_location)

        mapView = findViewById(R.id.mapView)
        tvCoords = findViewById(R.id.tvCoords)
        tvAddress = findViewById(R.id.tvAddress)
        etSearch = findViewById(R.id.etSearch)
        resultPanel = findViewById(R.id.resultPanel)
        llResults = findViewById(R.id.llResults)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnConfirm).setOnClickListener { confirm() }
        findViewById<View>(R.id.btnSearch).setOnClickListener { doSearch() }
        // The button also moves the camera to the user; initMap calls locateMe with false so that
        // it only draws the dot.
        findViewById<View>(R.id.btnMyLocation).setOnClickListener { locateMe(center = true) }

        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true consumes the keyboard search action; any other action is left to
                // the default handling.
                doSearch(); true
            } else false
        }

        // Consent is read before any map call. Without consent the MapView is never created, and
        // onResume and onPause skip it because initialized stays false.
        agreed = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_AGREED, false)
        if (agreed) {
            initMap(savedInstanceState)
        } else {
            showPrivacyDialog(savedInstanceState)
        }
    }

    private fun showPrivacyDialog(savedInstanceState: Bundle?) {
        AlertDialog.Builder(this)
            .setTitle("使用地图选点")
            .setMessage(
                "地图与搜索由高德地图服务提供。继续使用需要同意《高德地图开放平台隐私政策》，高德会获取设备信息与位置信息用于地图渲染和地址搜索。\n\n" +
                "如果不同意，可以返回，改用「用当前位置添加」或「手动输入坐标」。"
            )
            .setCancelable(false)
            .setNegativeButton("不同意") { _, _ -> finish() }
            .setPositiveButton("同意并继续") { _, _ ->
                agreed = true
                // Persist the consent so the dialog is not shown again, and tell the locator
                // helper before the map is built.
                getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply()
                AmapLocator.markAgreed(this)
                initMap(savedInstanceState)
                // The consent comes after onResume, so the new map is resumed here.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
            }
            .show()
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The early return makes repeated calls harmless, so the dialog path and onCreate cannot
        // create the map twice.
        if (initialized) return
        initialized = true

        val context: Context = this
        // The map SDK and the search SDK each get the privacy show and agree flags here, before
        // the MapView or any search object is created below.
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        ServiceSettings.updatePrivacyShow(context, true, true)
        ServiceSettings.updatePrivacyAgree(context, true)

        // onCreate must reach the MapView before mapView.map is read; if no map comes back, the
        // activity finishes without setting a result.
        mapView.onCreate(savedInstanceState)

        val map = mapView.map
        if (map == null) { finish(); return }
        aMap = map

        // 默认画面优先停在最近一次定位的位置；没有定位记录才退回北京天安门。
        LocationTracker.lastLocation?.let { center = LatLng(it.latitude, it.longitude) }
        map.uiSettings.apply {
            isZoomControlsEnabled = false
            isScaleControlsEnabled = true
            isCompassEnabled = true
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, DEFAULT_ZOOM))

        // 拖动/缩放地图时，记下中心点
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // This fires continuously while dragging, so it only refreshes the coordinate label;
            // the reverse-geocode request waits for onCameraChangeFinish and is debounced again
            // there.
            override fun onCameraChange(pos: CameraPosition?) {
                updateCoords(pos?.target)
            }
            override fun onCameraChangeFinish(pos: CameraPosition?) {
                updateCoords(pos?.target)
                pos?.target?.let { scheduleRegeocode(it) }
            }
        })

        // 回调到达时 Activity 可能已销毁；写入 UI 前先确认仍存活。
        val search = GeocodeSearch(this)
        search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                if (destroyed || isFinishing) return
                // 1000 为成功
                if (rCode == 1000 && result != null) {
                    // A missing or empty formatted address leaves the previous label and suggested
                    // name unchanged.
                    val addr = result.regeocodeAddress?.formatAddress ?: return
                    if (addr.isEmpty()) return
                    tvAddress.text = addr
                    // 拖到了检索结果附近就沿用地点名；拖远了改用反地理的门牌地址，避免"地名+远处门牌"拼错
                    val selected = poiAnchor
                    // Distance is measured from the center field, which the camera listener has
                    // already updated. Example: after picking a result, a 25 m drag keeps poiName,
                    // but a 60 m drag switches suggestedName to the reply's address.
                    val keepName = selected != null && poiName.isNotEmpty() &&
                        GeoUtils.distanceMeters(center.latitude, center.longitude,
                            selected.latitude, selected.longitude) < 40f
                    suggestedName = if (keepName) poiName else addr
                }
            }
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
        })
        geocodeSearch = search

        // 初始中心就请求一次地址
        updateCoords(center)
        // Until the first reply arrives, suggestedName is still empty, so confirming immediately
        // returns an empty name.
        scheduleRegeocode(center)

        // 把用户位置蓝点标出来，方便参考；已有新鲜缓存就直接画，没有才单次定位。
        // 进入时只显示位置点，不移动视角——要居中自己的位置，点「我的位置」才拉过去。
        if (LocationTracker.isFresh()) {
            drawMyLocation()
        } else {
            locateMe(center = false)
        }
    }

    /** 获取用户位置并在地图上画蓝点；[center] 为 true 时同时把视角移到自己 */
    private fun locateMe(center: Boolean) {
        // Inside this method, center is the Boolean parameter and shadows the field. The
        // permission check comes before the busy check, so a missing permission always shows its
        // toast.
        if (!LocationTracker.hasPermission(this)) {
            Toast.makeText(this, "请先允许位置权限", Toast.LENGTH_SHORT).show()
            return
        }
        if (locating || destroyed) return
        locating = true
        if (center) Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show()

        LocationTracker.requestSingle(this) {
            // 定位回调可能不在主线程；切回主线程后再次检查生命周期。
            runOnUiThread {
                // Cleared first, whatever the outcome, so a later tap can start a new request.
                locating = false
                if (destroyed || isFinishing) return@runOnUiThread
                // The callback carries no data: the result is read from the tracker's cached
                // location, and its error text is used when that location is null. An empty error
                // text falls back to the fixed hint.
                val location = LocationTracker.lastLocation
                if (location == null) {
                    val msg = LocationTracker.errorMessage
                        .ifEmpty { "定位失败，请检查手机定位是否开启" }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val here = LatLng(location.latitude, location.longitude)
                myLocation = here
                drawMyLocation()
                if (center) {
                    aMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(here, DEFAULT_ZOOM))
                    // The label and the address request are updated directly rather than waiting
                    // for the camera listener; the listener's own finish event later replaces the
                    // pending task with the same position.
                    updateCoords(here)
                    scheduleRegeocode(here)
                }
            }
        }
    }

    private fun drawMyLocation() {
        if (destroyed || isFinishing) return
        val map = aMap ?: return
        // Prefers the position from the last locateMe, falls back to the tracker's cached fix, and
        // stores the choice so later redraws reuse it.
        val here = myLocation ?: LocationTracker.lastLocation?.let { LatLng(it.latitude, it.longitude) } ?: return
        myLocation = here
        val accuracy = LocationTracker.accuracy
        // Only accuracies strictly between 5 and 3000 m are used as the ring radius; for example,
        // 120 gives 120 m, while 0 or 5000 gives the 30 m default.
        val radius = if (accuracy > 5f && accuracy < 3000f) accuracy.toDouble() else 30.0
        try {
            // Each circle is created on first use and only moved afterwards, so repeated calls
            // reuse the same two objects; onDestroy drops the references.
            val ring = myAccuracyCircle ?: map.addCircle(
                CircleOptions()
                    .center(here)
                    .radius(radius)
                    .strokeWidth(1f)
                    .strokeColor(0x663D7BFF)
                    .fillColor(0x223D7BFF)
            ).also { myAccuracyCircle = it }
            ring.center = here
            ring.radius = radius

            val dot = myDotCircle ?: map.addCircle(
                CircleOptions()
                    .center(here)
                    .radius(4.0)
                    .strokeWidth(0f)
                    .fillColor(0xFF3D7BFF.toInt())
            ).also { myDotCircle = it }
            dot.center = here
        } catch (_: Exception) {
            // 图层绑定失败不影响选点；用户仍可继续移动地图取点
        }
    }

    private fun updateCoords(target: LatLng?) {
        target ?: return
        // confirm returns this field, so every path that moves the camera also passes through
        // here.
        center = target
        // Longitude is printed before latitude, each with six decimals.
        tvCoords.text = "经度 %.6f，纬度 %.6f".format(target.longitude, target.latitude)
    }

    /** 根据输入框内容搜索地点，结果展示在列表 */
    private fun doSearch() {
        // Before consent there is no map or search setup, so the tap is silently ignored.
        if (!initialized) return
        val kw = etSearch.text.toString().trim()
        if (kw.isEmpty()) {
            Toast.makeText(this, "请输入地点名称", Toast.LENGTH_SHORT).show()
            return
        }
        hideKeyboard()
        val query = PoiSearch.Query(kw, "", "").apply {
            // Only the first page of 12 results is requested; showResults also caps the list at
            // 12.
            pageSize = 12
            pageNum = 1
        }
        val search = PoiSearch(this, query)
        search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                val pois = result?.pois
                // The listener captures kw, so the no-result toast names the text that was
                // searched even if the field has changed since. Success with no items and a
                // failure code get different messages.
                if (rCode == 1000 && !pois.isNullOrEmpty()) {
                    showResults(pois)
                } else if (rCode == 1000) {
                    Toast.makeText(this@PickLocationActivity, "没有找到「$kw」", Toast.LENGTH_SHORT).show()
                } else {
                    // 检索失败时提示检查 Key 是否开通「搜索」服务
                    Toast.makeText(this@PickLocationActivity,
                        "搜索失败（错误码 $rCode）。若提示无权限，请到高德控制台给 Key 开通「搜索」服务",
                        Toast.LENGTH_LONG).show()
                }
            }
            override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
        })
        search.searchPOIAsyn()
    }

    private fun showResults(pois: List<PoiItem>) {
        // Old rows are removed so that each search replaces the list instead of appending to it.
        llResults.removeAllViews()
        for (poi in pois.take(12)) {
            val row = layoutInflater.inflate(R.layout.item_search, llResults, false)
            row.findViewById<TextView>(R.id.itemName).text = poi.title ?: "未知地点"
            // A non-blank snippet is used as the subtitle; otherwise the province, city and
            // district names are joined with no separator, skipping nulls, and all nulls give an
            // empty line.
            val sub = poi.snippet?.takeIf { it.isNotBlank() } ?: listOfNotNull(poi.provinceName, poi.cityName, poi.adName)
                .joinToString("").ifBlank { "" }
            row.findViewById<TextView>(R.id.itemAddress).text = sub
            row.setOnClickListener { selectPoi(poi) }
            llResults.addView(row)
        }
        resultPanel.visibility = View.VISIBLE
    }

    private fun selectPoi(poi: PoiItem) {
        // A result without coordinates is ignored and the panel stays open.
        val point = poi.latLonPoint ?: return
        val pos = LatLng(point.latitude, point.longitude)
        resultPanel.visibility = View.GONE
        hideKeyboard()
        etSearch.setText(poi.title ?: "")
        // The title shows as the address until the reverse-geocode reply replaces it;
        // suggestedName stays the title while the center remains within 40 m of poiAnchor.
        tvAddress.text = poi.title ?: ""
        poiAnchor = pos
        poiName = poi.title ?: ""
        suggestedName = poiName
        aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, DEFAULT_ZOOM))
        updateCoords(pos)
        // 主动反地理，拿门牌地址作为 tvAddress 的初始值，避免只显示孤零零的名字
        scheduleRegeocode(pos)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
        etSearch.clearFocus()
    }

    /** 停止拖动一小段时间后，取当前中心点的门牌地址 */
    private fun scheduleRegeocode(latLng: LatLng) {
        // The position is captured inside the runnable, so the request uses the point given when
        // it was scheduled. Any exception from building or sending the query is swallowed, and the
        // address label simply stays as it was.
        if (destroyed || isFinishing) return
        // 每次移动/选点时取消上一个待触发的反地理，只保留最新位置避免重复请求
        regeocodeTask?.let { mainHandler.removeCallbacks(it) }
        val task = Runnable {
            if (destroyed || isFinishing) return@Runnable
            try {
                val query = RegeocodeQuery(
                    LatLonPoint(latLng.latitude, latLng.longitude), 200f, GeocodeSearch.AMAP
                )
                geocodeSearch?.getFromLocationAsyn(query)
            } catch (_: Exception) {
            }
        }
        regeocodeTask = task
        // 600 ms after the last call; each call resets the wait, so a burst of moves sends one
        // request.
        mainHandler.postDelayed(task, REGEOCODE_DELAY)
    }

    private fun confirm() {
        // Any running camera animation is stopped before center is read, and a failure here does
        // not block confirming.
        try { aMap?.stopAnimation() } catch (_: Exception) {}
        val data = Intent()
            .putExtra(EXTRA_LAT, center.latitude)
            .putExtra(EXTRA_LNG, center.longitude)
            .putExtra(EXTRA_NAME, suggestedName)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * The MapView is forwarded these events only after initMap has created it.
     */
    override fun onResume() { super.onResume(); if (initialized && !destroyed) mapView.onResume() }
    override fun onPause() { super.onPause(); if (initialized && !destroyed) mapView.onPause() }

    override fun onDestroy() {
        // Set first so that any callback still in flight returns early; the pending
        // reverse-geocode is then cancelled and the circle and map references are dropped.
        destroyed = true
        regeocodeTask?.let { mainHandler.removeCallbacks(it) }
        regeocodeTask = null
        myAccuracyCircle = null
        myDotCircle = null
        aMap = null
        if (initialized && !mapReleased) {
            mapReleased = true
            // Each teardown call is wrapped separately, so a failure in onPause still lets
            // onDestroy run.
            try { mapView.onPause() } catch (_: Exception) {}
            try { mapView.onDestroy() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Map state is saved only when the map was created and not yet torn down.
        if (initialized && !destroyed) mapView.onSaveInstanceState(outState)
    }
}
