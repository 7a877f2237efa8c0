/*
 * Drives the main screen. It serves as the callback for a Function (WhmcsFunction or
 * V2boardFunction, picked by BuildConfig.whmcs) and also handles the Clash service's start, stop
 * and profile-loaded events, switching which views are shown in response. Login, startup and the
 * timeout retry each build a new indefinite snackbar and call function.updatePackages. The results
 * return through onPackageUpdated or onPackageUpdateFailed. Package lists are compared with stored
 * profiles in diffPackage, and downloadProfile builds and commits one profile per package.
 * updateClashStatus keeps the status text, the animation frame and the bandwidth polling job in
 * step with clashRunning: onStop cancels polling and onStart restores it.
 */
package io.beltaro.nil

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.hawk.Hawk

import io.beltaro.nil.common.utils.getIntent
import io.beltaro.nil.core.model.General
import io.beltaro.nil.design.view.TextCard
import io.beltaro.nil.function.Function
import io.beltaro.nil.function.FunctionCallback
import io.beltaro.nil.function.V2boardFunction
import io.beltaro.nil.function.WhmcsFunction
import io.beltaro.nil.remote.withClash
import io.beltaro.nil.remote.withProfile
import io.beltaro.nil.service.model.Profile
import io.beltaro.nil.service.util.startClashService
import io.beltaro.nil.service.util.stopClashService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import io.beltaro.nil.showAboutDialog as aboutDialogTask

/**
 * The activity passes itself as the FunctionCallback of its own Function, so results from login,
 * logout and package updates come back into the overrides below.
 */
class MainActivity : BaseActivity(), FunctionCallback {

    private lateinit var animView: LottieAnimationView

    /**
     * Built on first access with this activity as both context and callback. The isLoggedIn check
     * in onCreate is what first triggers it.
     */
    val function: Function by lazy {
        if (BuildConfig.whmcs) {
            WhmcsFunction(this, this)
        } else {
            V2boardFunction(this, this)
        }
    }

    /**
     * Handle of the running polling coroutine. Null means no polling is running, and
     * startBandwidthPolling relies on that to avoid launching a second job.
     */
    internal var bandwidthJob: Job? = null

    override fun showNotice(url: String) {
        val dialog = MaterialDialog(this).customView(R.layout.notice_dialog, noVerticalPadding = true)
        dialog.show()
        // NoticeWebViewLoader receives the notice url and is registered as the dialog's show
        // callback.
        dialog.onShow(NoticeWebViewLoader(url))
    }

    override fun showUpdate(msg: String, downloadUrl: String) {
        // The message reads the changeLog string, a colon and a newline, then msg, or the
        // empty-string resource when msg is blank. The download button hands downloadUrl to
        // whatever activity handles ACTION_VIEW.
        MaterialDialog(this).title(text = getString(R.string.newVersion))
            .message(text = getString(R.string.changeLog) + ":\n"+ if (msg.isNotEmpty()) msg else getString(R.string.empty))
            .positiveButton(text = getString(R.string.download)) {
                    (startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(downloadUrl)
                        )
                    ))
            }.show {
                negativeButton(text = getString(R.string.cancel))
                // Binds the dialog to this activity's lifecycle.
                lifecycleOwner(this@MainActivity)
            }
    }

    override fun onLogin() {
        toast(getString(R.string.loginSuccess))
        // Reached from the Function and also from onActivityResult when LoginActivity returns
        // RESULT_OK. The user views are refreshed before the package request starts.
        updateUserStatus()
        // after login updatePackages
        val snackBar = Snackbar.make(
            rootView,
            getString(R.string.updatingPackages),
            Snackbar.LENGTH_INDEFINITE
        )
        // The snackbar is created here but not shown; updatePackages receives it as is.
        function.updatePackages(snackBar)
    }

    override fun onLoginFailed(e: Throwable) {
        // A null message falls back to the unknown-error string, and the user views are refreshed
        // either way.
        toast(e.message ?: getString(R.string.unknownError))
        updateUserStatus()
    }

    override fun onLogout() {
        // The service stops and the traffic and due-date fields reset to "--" at once. Profiles
        // are then cleared in a coroutine, and the user views refresh only after clearing
        // finishes.
        stopClashService(this)
        findViewById<TextView>(R.id.trafficLeft).text = "--"
        findViewById<TextView>(R.id.packageOverdue).text = "--"
        launch {
            withProfile { clearProfilesOnLogout() }
            updateUserStatus()
        }
    }

    override fun onPackageUpdated(pkgs: ArrayList<Pkg>, bar: Snackbar) {
        // Status is refreshed immediately. The suspending updatePackages(pkgs, bar) then runs
        // inside a coroutine.
        updateClashStatus()
        launch {
            updatePackages(pkgs, bar)
        }
    }

    override fun onPackageUpdateFailed(e: Throwable) {
        // An expired package marks every profile from loadOldList as pkgExpired, writes each back
        // by id, then refreshes the user views. Meanwhile a snackbar offers PlansActivity, and its
        // text falls back to the activity title when the message is null.
        if (e is V2boardFunction.ExpireException) {
            launch {
                withProfile {
                    loadOldList().forEach() {
                        it.pkgExpired = true
                        update(it.id, it)
                    }
                }
                updateUserStatus()
            }
            Snackbar.make(rootView, e.message ?: title, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.purchaseNow)) {
                    startActivity(
                        Intent(
                            this,
                            PlansActivity::class.java
                        )
                    )
                }.show()
        } else if (e is SocketTimeoutException) {
            // A timeout offers a retry that repeats the startup request with a new snackbar, so a
            // second failure lands here again.
            Snackbar.make(rootView, e.message ?: title, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry)) {
                    val snackBar = Snackbar.make(
                        rootView,
                        getString(R.string.updatingPackages),
                        Snackbar.LENGTH_INDEFINITE
                    )
                    function.updatePackages(snackBar)
                }.show()
        } else {
            // Any other error shows one snackbar, with no action and no detail line.
            showSnackbarException(e.message ?: getString(R.string.unknownError), null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The loaded config is cleared before the layout is inflated.
        currentLoadedConfig = null
        setContentView(R.layout.activity_main)

        animView = findViewById<LottieAnimationView>(R.id.connectionButton).apply {
            // Image assets referenced by the animation are looked up under the assets folder
            // "images".
            setImageAssetsFolder("images")
        }
        // The composition is loaded on the I/O scheduler and applied only when loading produced
        // a value. Errors are ignored.
        Observable.fromCallable {
            LottieCompositionFactory.fromAssetSync(this, "connect.json")
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (result.value != null) {
                        animView.setComposition(result.value!!)
                    }
                }, IgnoreErrorConsumer
            )

        // Only a logged-in user triggers a package refresh on startup; the user views below are
        // updated either way.
        if (function.isLoggedIn()) {
            // update packages in startup
            val snackBar = Snackbar.make(
                rootView,
                getString(R.string.updatingPackages),
                Snackbar.LENGTH_INDEFINITE
            )
            function.updatePackages(snackBar)
        }

        // The status text and the animation share one handler, so both start or stop the service.
        findViewById<TextView>(R.id.status).setOnClickListener { clickStatus() }

        animView.setOnClickListener {
            clickStatus()
        }

        // The proxies card and the selectNode row both open ProxiesActivity. Below, the profiles
        // card and the selectPackage row both open ProfilesActivity.
        findViewById<TextCard>(R.id.proxies).setOnClickListener {
            startActivity(getIntent<ProxiesActivity>())
        }

        findViewById<LinearLayout>(R.id.selectNode).setOnClickListener {
            startActivity(getIntent<ProxiesActivity>())
        }

        updateUserStatus()

        // The login card and the user row act as a toggle: they log out when logged in and open
        // the login screen otherwise.
        findViewById<TextCard>(R.id.login).setOnClickListener{
            if (function.isLoggedIn()) {
                function.logout()
            } else {
                toLogin()
            }
        }

        findViewById<LinearLayout>(R.id.user).setOnClickListener{
            if (function.isLoggedIn()) {
                function.logout()
            } else {
                toLogin()
            }
        }

        findViewById<TextCard>(R.id.profiles).setOnClickListener {
            startActivity(getIntent<ProfilesActivity>())
        }

        findViewById<LinearLayout>(R.id.selectPackage).setOnClickListener {
            startActivity(getIntent<ProfilesActivity>())
        }

        findViewById<View>(R.id.menuBtn).setOnClickListener(MenuClickListener(this))
    }

    fun toWebsite() {
        val snackBar = Snackbar.make(
            rootView,
            getString(R.string.fetchingWebsite),
            Snackbar.LENGTH_INDEFINITE
        )
        // The snackbar is shown before the request. doOnTerminate dismisses it whether the request
        // succeeds or fails.
        snackBar.show()

        buildRetrofit()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(SnackbarDismissAction(snackBar))
            .subscribe(
                { response ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.config.officialSiteUrl))
                    // On success, officialSiteUrl from the fetched config opens through
                    // ACTION_VIEW.
                    startActivity(intent)
                }, {
                    showSnackbarException(getString(R.string.fetchFailure), it.message)
                }
            )
    }

    fun toLogin() {
        // The REQUEST_CODE_LOGIN result is routed to onLogin by onActivityResult.
        startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_CODE_LOGIN)
    }

    private fun clickStatus() {
        // Each tap checks three cases in turn: logged out opens the login screen, running stops
        // the service, and otherwise a start is attempted.
        if (!function.isLoggedIn()) {
            toLogin()
            return
        }

        if (clashRunning) {
            stopClashService(this)
        } else {
            launch {
                val profile = withProfile { queryActive() }

                // Starting requires an active profile; without one only a snackbar appears.
                if (profile == null) {
                    showSnackbarException(getString(R.string.selectPackageFirst), null)
                    return@launch
                }

                val intent = startClashService(this@MainActivity)

                // A non-null intent is an activity to finish before the service can run. Its
                // RESULT_OK makes onActivityResult call startClashService again. If no installed
                // activity resolves the intent, the missing_vpn_component message is shown
                // instead.
                if (intent != null) {
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        startActivityForResult(intent, REQUEST_CODE)
                    } else {
                        showSnackbarException(getString(R.string.missing_vpn_component), null)
                    }
                }
            }
        }
    }

    /**
     * The old size comes from oldSize, not oldList.size, so only the first oldSize stored profiles
     * take part. Changes found are dispatched to PackageDiffCallback along with both lists.
     */
    fun diffPackage(oldList: Array<Profile>, pkgs: ArrayList<Pkg>, oldSize: Int) {
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldSize
            }

            override fun getNewListSize(): Int {
                return pkgs.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                Log.i(
                    "diffPackage",
                    "areItemsTheSame oldposision:$oldItemPosition, newposision:$newItemPosition   ${oldList[oldItemPosition].id}=>${pkgs[newItemPosition].id.toLong()}"
                )
                // Items match when the profile id equals the package id converted to Long. For
                // example, stored id 7 and package id 7 count as the same item at any positions.
                return oldList[oldItemPosition].id == pkgs[newItemPosition].id.toLong()
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                Log.i(
                    "diffPackage",
                    "areContentsTheSame oldposision:$oldItemPosition, newposision:$newItemPosition   ${oldList[oldItemPosition].id}=>${pkgs[newItemPosition].id.toLong()}"
                )
                // Contents match when the subscribe url built from the package equals the stored
                // uri string. For example, same id 7 but a changed url counts as one changed item
                // rather than a removal plus an insertion.
                return function.buildSubscribeUrl(pkgs[newItemPosition]) == oldList[oldItemPosition].uri.toString()
            }
        }).dispatchUpdatesTo(PackageDiffCallback(this, pkgs, oldList))
    }

    /**
     * Builds the replacement profile for pkg. It copies updatedAt and etag from the stored profile
     * with the same id, then commits it; index 0 becomes active. A failed download ends in the
     * download-failure snackbar.
     */
    suspend fun downloadProfile(pkg: Pkg, index: Int) {
        // The profile id is the package id as Long, so a refreshed package maps onto the profile
        // already stored for it. It starts inactive with maxLength 0.
        val profile = Profile(
            pkg.id.toLong(),
            pkg.name,
            Profile.Type.URL,
            Uri.parse(function.buildSubscribeUrl(pkg)),
            null,
            isActive = false,
            // one day
            pollInterval = 86400000L,
            maxLength = 0,
            dueDate = pkg.nextDueDate,
            traffic = pkg.traffic.toTrafficString(),
            usage = pkg.usage.toTrafficString(),
        )

        try {
            withProfile {
                queryById(profile.id)?.let {
                    profile.updatedAt = it.updatedAt
                    profile.etag = it.etag
                }
                commitProfile(profile, index)
            }
        } catch (e: Exception) {
            // The catch covers both the lookup and the commit. The stack trace is printed and the
            // exception message becomes the snackbar's detail.
            e.printStackTrace()
            showSnackbarException(getString(R.string.download_failure), e.message)
        }
    }

    override fun onStart() {
        super.onStart()

        // Restarts bandwidth polling if the service is running, since onStop cancelled it.
        updateClashStatus()
    }

    override fun onStop() {
        super.onStop()
        // Polling stops whenever the screen is no longer visible.
        stopBandwidthPolling()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE -> {
                // The service is started only after the activity launched by clickStatus reports
                // RESULT_OK. Other results are ignored, and unknown codes go to super.
                if (resultCode == Activity.RESULT_OK) startClashService(this)
            }
            REQUEST_CODE_LOGIN -> {
                if (resultCode == Activity.RESULT_OK) onLogin()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * When a mode is stored in Hawk under KEY_MODE, ClashTickConsumer runs on the main thread after
     * a 200 ms timer. Otherwise the status is refreshed at once.
     */
    override suspend fun onClashStarted() {
        // Only the presence of the key is checked, not its value.
        if (Hawk.contains(KEY_MODE)) {
            Observable.timer(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ClashTickConsumer(this), ClashErrorConsumer)
        } else updateClashStatus()
    }

    override suspend fun onClashStopped(reason: String?) {
        updateClashStatus()

        // A non-null reason is shown as the detail of a start-failure snackbar; a normal stop
        // shows nothing.
        if (reason != null) {
            showSnackbarException(getString(R.string.clash_start_failure), reason)
        }
    }

    override suspend fun onClashProfileLoaded() {
        // A newly loaded profile changes the active profile and mode shown, so the whole status is
        // redrawn.
        updateClashStatus()
    }

    private fun startBandwidthPolling() {
        // Guard against double starts: updateClashStatus calls this on every refresh while the
        // service runs.
        if (bandwidthJob != null) return

        bandwidthJob = launch {
            // Passing the coroutine's scope selects the overload that takes a scope, not this
            // no-argument method.
            startBandwidthPolling(this)
        }
    }

    private fun stopBandwidthPolling() {
        bandwidthJob?.cancel()
        // Resetting to null lets the next start launch a fresh job.
        bandwidthJob = null
    }

    private fun updateUserStatus() {
        val user = function.getUser()
        // No user means the logged-out layout: the hint, status, package and node rows are hidden.
        // The login card's visibility changes only in non-whmcs builds, where it is shown here and
        // hidden when logged in.
        if (user == null) {
            findViewById<TextView>(R.id.logoutHint).visibility = View.GONE
            findViewById<TextCard>(R.id.login).apply {
                setTitle(getString(R.string.click_to_login))
            }
            findViewById<TextCard>(R.id.login).setSummary(getString(R.string.login_describe))
            findViewById<TextCard>(R.id.login).setIcon(getDrawable(R.drawable.ic_user))
            if(!BuildConfig.whmcs) findViewById<TextCard>(R.id.login).visibility = View.VISIBLE
            findViewById<TextCard>(R.id.profiles).visibility = View.GONE
            findViewById<TextView>(R.id.status).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selectPackage).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selectNode).visibility = View.GONE
            findViewById<TextView>(R.id.loginNew).text = getString(R.string.click_to_login)
        } else {
            findViewById<TextView>(R.id.logoutHint).visibility = View.VISIBLE
            // The welcome string is formatted with user.name and used on both the login card and
            // the loginNew text.
            findViewById<TextCard>(R.id.login).setTitle(String.format(getString(R.string.welcome), user.name))
            findViewById<TextView>(R.id.loginNew).text = String.format(getString(R.string.welcome), user.name)
            findViewById<TextCard>(R.id.login).setSummary(getString(R.string.logout))
            findViewById<TextCard>(R.id.login).setIcon(getDrawable(R.drawable.ic_user))
            if(!BuildConfig.whmcs) findViewById<TextCard>(R.id.login).visibility = View.GONE
            findViewById<TextCard>(R.id.profiles).visibility = View.VISIBLE
            findViewById<TextView>(R.id.status).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selectPackage).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selectNode).visibility = View.VISIBLE
        }
    }

    fun updateClashStatus() {
        // Frame 232 is set while running and frame 1 while stopped. The node row and proxies card
        // are shown only while running.
        if (clashRunning) {
            startBandwidthPolling()

            findViewById<TextView>(R.id.status).text = getText(R.string.running)
            findViewById<TextView>(R.id.usage).visibility = View.VISIBLE
            findViewById<TextCard>(R.id.proxies).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selectNode).visibility = View.VISIBLE

            animView.frame = 232
        } else {
            stopBandwidthPolling()

            findViewById<TextView>(R.id.status).text = getText(R.string.tap_to_start)
            findViewById<TextView>(R.id.usage).visibility = View.GONE
            findViewById<TextCard>(R.id.proxies).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selectNode).visibility = View.GONE

            animView.frame = 1
        }

        launch {
            // The mode comes from the service and the active profile from the profile store. The
            // when covers all three modes, so nodeText is always set.
            val general = withClash { queryGeneral() }
            val profile = withProfile { queryActive() }
            val nodeText = when (general.mode) {
                General.Mode.DIRECT -> R.string.direct_mode
                General.Mode.GLOBAL -> R.string.global_mode
                General.Mode.RULE -> R.string.rule_mode
            }

            // Without an active profile only the profiles card changes; currentPackage, due date
            // and traffic left keep their previous text.
            if (profile == null)
            {
                findViewById<TextCard>(R.id.profiles).setSummary(getText(R.string.not_selected))
                findViewById<TextCard>(R.id.profiles).setTitle(getString(R.string.profiles))
            }
            else
            {
                findViewById<TextCard>(R.id.profiles).setTitle(getString(R.string.profiles))
                findViewById<TextCard>(R.id.profiles).setSummary(profile.name)
                findViewById<TextView>(R.id.currentPackage).apply {
                    text = profile.name
                }
                // Due date and remaining traffic for the active profile come from the Function,
                // not from the profile fields.
                val pkgInfo = function.onPackageSelect(profile)
                findViewById<TextView>(R.id.packageOverdue).apply {
                    text = pkgInfo.dueDate
                }
                findViewById<TextView>(R.id.trafficLeft).apply {
                    text = pkgInfo.trafficLeft
                }
            }
            findViewById<TextView>(R.id.currentNode).text = getText(nodeText)
            findViewById<TextCard>(R.id.proxies).setSummary(getText(nodeText))
        }
    }

    override fun onDestroy() {
        // The Function is torn down before the activity's own destruction.
        function.onDestroy()
        super.onDestroy()
    }

    fun showAboutDialog() {
        launch {
            // Runs the imported suspending showAboutDialog, renamed on import so it doesn't
            // collide with this method.
            aboutDialogTask()
        }
    }

    override fun onRegister(result: Boolean, e: Throwable?) {
        // Registration callbacks have no effect on this screen; these three return at once.
        return
    }

    override fun onSendCaptchaResult(result: Boolean, e: Throwable?) {
        return
    }

    override fun onGetRegisterConfig(config: RegisterConfig?, e: Throwable?) {
        return
    }

    fun handlePkg(pkg: Pkg, index: Int) {
        return
    }

    companion object {
        /**
         * Distinct codes let onActivityResult tell the service-start result apart from the login
         * result.
         */
        private const val REQUEST_CODE = 40000
        private const val REQUEST_CODE_LOGIN = 40001
    }
}
