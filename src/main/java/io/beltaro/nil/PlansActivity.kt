/*
 * Shows purchasable plans and hands a chosen plan to the browser for purchase. onCreate sets up
 * the list, shows an indefinite Snackbar and starts function.fetch, whose results come back
 * through onPlansGet or onPlansGetFailed. Tapping a plan stores it and opens a dialog showing the
 * HTML from function.detail. Purchase reuses the same Snackbar and asks for a token, and
 * onTokenGet then opens the login URL for that plan.
 */
package io.beltaro.nil

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.snackbar.Snackbar

import io.beltaro.nil.adapter.PlansAdapter
import io.beltaro.nil.function.order.OrderCallback
import io.beltaro.nil.function.order.OrderFunction
import io.beltaro.nil.function.order.V2boardOrderFunc

class PlansActivity : BaseActivity(), OrderCallback, PlansAdapter.Callback {

    /**
     * Lazy, so V2boardOrderFunc is built with this activity as its callback on first use, which is
     * the fetch in onCreate.
     */
    val function: OrderFunction by lazy { V2boardOrderFunc(this) }

    /**
     * Set by onPlanClick before getToken runs; onTokenGet reads it for the redirect, so a token
     * arriving with no plan shows getTokenFailure.
     */
    var plan: Plan? = null
    /**
     * Single Snackbar created in onCreate and reused for the purchase step; it is null before
     * that, hence the ?. calls.
     */
    var dialog: Snackbar? = null

    override fun onPlansGet(plans: ArrayList<Plan>) {
        dialog?.dismiss()
        // The cast relies on the PlansAdapter set in onCreate; with no adapter the update is
        // skipped.
        findViewById<RecyclerView>(R.id.mainList).adapter?.let { (it as PlansAdapter).entities = plans }
    }

    override fun onPlansGetFailed(e: Throwable) {
        val message = e.message ?: getString(R.string.unknownError)
        showSnackbarException(message, null)
        dialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plans)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<RecyclerView>(R.id.mainList).run {
            layoutManager = LinearLayoutManager(this@PlansActivity)
            adapter = PlansAdapter(this@PlansActivity, this@PlansActivity)
        }

        this.dialog = Snackbar.make(rootView, getString(R.string.fetching), Snackbar.LENGTH_INDEFINITE)
        dialog?.show()
        function.fetch()
    }

    override fun onTokenGet(token: String, e: Throwable?) {
        if (e != null) {
            // On error the Snackbar stays on screen showing the message instead of being
            // dismissed.
            dialog?.setText(e.message ?: getString(R.string.unknownError))
            return
        }
        if (plan == null) {
            dialog?.setText(getString(R.string.getTokenFailure))
            return
        }
        // currentLoadedConfig must be non-null here or !! throws, and apiDomain is joined directly
        // to "api/v1/", so it needs a trailing slash.
        dialog?.dismiss()
        // Log in with the token in the browser and land on the selected plan's page
        startActivity(Intent(
            Intent.ACTION_VIEW, Uri.parse(currentLoadedConfig!!.apiDomain + "api/v1/passport/auth/token2Login?token=${token}&redirect=/plan/${plan!!.id}")
        ))
    }

    override fun onPlanClick(entity: Plan) {
        plan = entity
        MaterialDialog(this).show {
            customView(R.layout.notice_dialog, noVerticalPadding = true)
            title(text = entity.name)
            positiveButton(text = getString(R.string.purchase)) {
                dialog?.setText(getString(R.string.fetching))
                dialog?.show()
                function.getToken()
            }
            negativeButton(text = getString(R.string.cancel))
        }.onShow {
            val web = it.getCustomView().findViewById<WebView>(R.id.web_view)
            web.loadData(function.detail(entity.id, entity), "text/html", "UTF-8")
        }
    }
}
