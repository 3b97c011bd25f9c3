/*
 * Hosts a web page inside a bridge-enabled WebView and shows an in-place error panel whenever the
 * page cannot be shown. initView checks the account level and the proxy state first. Only when
 * both allow it does loadPlayerData fetch the page URL, build a fresh BridgeWebView, register the
 * JavaScript bridge handlers and load the page. The flags loadSucceeded and loadFailed are shared
 * by the view client, the chrome client and the click handlers: they decide whether success is
 * logged, whether the title is shown and whether the error panel stays up. Back navigation goes
 * through goBackOrFinish, which lets the page, then the WebView history, and only then the
 * activity handle it.
 */
package app.play

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.di.AppContainer
import app.googlepay.NetworkType
import app.log.Logger2
import app.logging.AppLogger
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.PlayWebPageBinding
import app.usecase.PlayerInfoUseCase
import app.dialog.AppDialogs
import app.util.FragmentHelper
import app.util.NotificationDialogs
import app.util.UiHelper
import app.util.VersionHelper
import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import proxymanager.ProxyServiceManager
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

class PlayWebFragment : BasePageFragment(), View.OnClickListener {
    /**
     * Set in onCreateView and cleared in onDestroy; initView returns early while it is null, so no
     * listeners are attached in that case.
     */
    private var binding: PlayWebPageBinding? = null
    /**
     * Replaced on every successful loadPlayerData: the previous instance is removed from the
     * container and destroyed before a new one is added.
     */
    private var webView: BridgeWebView? = null
    /**
     * Copied from the player data on each successful fetch and passed to the page as "version" by
     * both onPageStarted and provideInitParams when it is not null.
     */
    private var webVersion: String? = null
    /**
     * Sent as the analytics "Origin" value; it starts as the intent's "Source" extra and is
     * overwritten with "Retry" or "Refresh" by user actions.
     */
    private var origin: String? = null
    /**
     * Becomes true on the first onPageFinished of a load cycle without a failure; it is reported
     * back in the "ShowSuccess" result extra.
     */
    private var loadSucceeded: Boolean = false
    /**
     * Set by a main-frame load error or by a matched console error; while it is true,
     * onPageFinished returns early and titles are not shown.
     */
    private var loadFailed: Boolean = false
    /**
     * Controlled by the page through the onStopBackPage bridge call; while it is true, back
     * presses are forwarded to the page's onClickBack().
     */
    private var backHandledByPage: Boolean = false

    /**
     * Returns null while a fragment tagged "PlayWebViewSettingDialogFragment" is added, and "play"
     * otherwise; the tag is the one handleSettingsIconClick uses.
     */
    override fun getLogTag(): String? {
        var showing = false

        activity?.supportFragmentManager?.let { fm ->
            val fragment = fm.findFragmentByTag("PlayWebViewSettingDialogFragment")
            if (fragment != null && fragment.isAdded) {
                showing = true
            }
        }

        return if (showing) {
            null
        } else {
            "play"
        }
    }

    /**
     * Picks one of three states in order: an expired account, a proxy whose status state is not 2,
     * or a normal page load. The first two show the error panel with matching text and icon and
     * never touch the WebView.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        if (binding == null) {
            return
        }

        // Read once here so the first analytics event carries the launching screen's source.
        origin = activity?.intent?.getStringExtra("Source")

        val header = binding!!

        // The cast assumes the host activity is a BaseSwipeBackActivity; the up arrow then runs
        // the same back logic as the hardware key.
        header.toolbar.let { toolbar ->
            (activity as BaseSwipeBackActivity).setSupportActionBar(toolbar)
            val actionBar = (activity as BaseSwipeBackActivity).supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }

            // Set up the toolbar navigation click listener
            toolbar.setNavigationOnClickListener { v: View ->
                handleNavigationClick(v)
            }
        }

        val account = Account()

        if (account.userCurrentLevel == "expired") {
            header.itemInclude.container.visibility = View.VISIBLE
            // Logged before the panel text is filled, with the origin taken from the intent.
            logPlayResult(PlayResult.ACCOUNT_EXPIRED, "Screen_Play_Error")

            if (activity != null) {
                val text = activity!!.getString(R.string.play2_expired_action)
                if (text != null) {
                    header.itemInclude.actionButton.setText(text)
                }
            }

            if (activity != null) {
                val text =
                    activity!!.getString(R.string.play2_expired_message)
                if (text != null) {
                    header.itemInclude.subtitleText.setText(text)
                }
            }

            if (activity != null) {
                header.itemInclude.iconView.setImageDrawable(ContextCompat.getDrawable(activity!!, R.mipmap.play2_unavailable));
            }
        } else if (ProxyServiceManager.getInstance().buildStatusEvent().state != 2) {
            header.itemInclude.container.visibility = View.VISIBLE
            logPlayResult(PlayResult.VPN_NOT_CONNECT, "Screen_Play_Error")

            if (activity != null) {
                val text =
                    activity!!.getString(R.string.play2_not_connected_action)
                if (text != null) {
                    header.itemInclude.actionButton.setText(text)
                }
            }

            if (activity != null) {
                val text =
                    activity!!.getString(R.string.play2_not_connected_message)
                if (text != null) {
                    header.itemInclude.subtitleText.setText(text)
                }
            }

            if (activity != null) {
                header.itemInclude.iconView.setImageDrawable(ContextCompat.getDrawable(activity!!, R.mipmap.play2_unavailable));
            }
        } else {
            // A non-forced fetch, unlike the retry path in handleVpnEntryClick, which passes true.
            loadPlayerData(false)
        }

        // The settings icon stays wired even while hidden; onPageFinished reveals it and a
        // main-frame error hides it again.
        header.imageView.also { setting ->
            setting.setOnClickListener(this)
            UiHelper.setRippleBackground(setting)
        }

        header.itemInclude.also { include ->
            include.titleText.setOnClickListener(this)
            // The action button's click leads to handleVpnEntryClick, whose branches repeat the
            // three checks above.
            include.actionButton.setOnClickListener(this)
        }
    }

    /**
     * Handlers are bound to the current WebView instance, so loadPlayerData calls this after each
     * new instance is created.
     */
    private fun registerBridgeHandlers() {
        webView?.registerHandler("getInitParams") { data, callback -> provideInitParams(data, callback) }
        webView?.registerHandler("onOpenUrl") { url, callback -> handleOpenUrl(url, callback) }
        webView?.registerHandler("onClosePageActivity") { message, callback -> handleClosePage(message, callback) }
        webView?.registerHandler("onStopBackPage") { message, callback -> handleStopBackPage(message, callback) }
    }

    private fun ignoreResult(result: String) {
    }

    /**
     * Tries three levels in order. If the page asked to handle back, only its script runs.
     * Otherwise WebView history is popped if possible. Failing both, the activity finishes with
     * RESULT_OK and "ShowSuccess" set to loadSucceeded.
     */
    private fun goBackOrFinish() {
        if (backHandledByPage) {
            webView?.evaluateJavascript("javascript:onClickBack()") { value ->
                ignoreResult(value)
            }
            return
        }

        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return
        }

        activity?.let {
            val result = Intent()
            result.putExtra("ShowSuccess", loadSucceeded)
            it.setResult(Activity.RESULT_OK, result)
        }
        activity?.finish()
    }

    private fun handleNavigationClick(view: View) {
        goBackOrFinish()
    }

    /**
     * Logs the two stored display preferences before opening the settings dialog, which cannot be
     * cancelled.
     */
    private fun handleSettingsIconClick(view: View?) {
        val params = EventParams()
        params.put("DisplayMain", LetsApplication.store.getBoolean("HomeTopShowPlayEntrance", true))
        params.put("DisplaySensitive", LetsApplication.store.getBoolean("ShowSensitiveContent", true))
        EventTracker.trackEvent(params, 3, "Btn_Play_Setting");

        if (activity == null) return;
        val dialog = PlaySettingsDialog().newInstance();
        dialog.setCancelable(false)
        dialog.setListener(object : PlaySettingsDialog.Listener {
                    // Pushes the new choice into the page without reloading; for example,
                    // unchecking runs canShowSensitiveContent({"show_sensitive": false}).
                    override fun onSensitiveToggled(isChecked: Boolean) {
                        val update = "{\"show_sensitive\": $isChecked}"
                        webView?.evaluateJavascript(
                            "javascript:canShowSensitiveContent($update)"
                        ) { s: String? -> /* empty */ }
                        // A toggle is reported as a success event with origin "Refresh".
                        origin = "Refresh"
                        logPlayResult(PlayResult.LOAD_WEB_SUCCESS, "Screen_Play_Success")
                    }

                    override fun onDismissed() {
                        // Restores the screen name once the dialog closes, since getLogTag returns
                        // null while the dialog is added.
                        AnalyticsTracker.setCurrentScreen("play")
                    }
                })
        // The tag must match the one getLogTag looks up.
        FragmentHelper.addFragment(requireActivity(), dialog, "PlayWebViewSettingDialogFragment")
    }


    /**
     * Repeats the checks in initView's order. An expired account opens purchase. A disconnected
     * proxy opens home and finishes this activity. Otherwise the page is fetched again with a
     * forced refresh.
     */
    private fun handleVpnEntryClick(view: View?) {
        val account = Account()
        if (account.userCurrentLevel == "expired") {
            val context = activity
            if (context != null) {
                val intent = Intent(context, PurchaseActivity::class.java)
                intent.putExtra("FireBaseFrom", "Play")
                // Starts the activity only if something resolves the intent; any exception from
                // startActivity is swallowed.
                val resolveActivity: ComponentName? = intent.resolveActivity(context.packageManager)
                if (resolveActivity != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }
        } else if (ProxyServiceManager.getInstance().buildStatusEvent().state != 2) {
            val context = activity
            if (context != null) {
                val intent = Intent(context, HomeActivity::class.java)
                intent.putExtra("origin", "play")
                val resolveActivity: ComponentName? = intent.resolveActivity(context.packageManager)
                if (resolveActivity != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
                // Runs even when no activity resolved, so the user can leave this screen without
                // reaching home.
                context.finish()
            }
        } else {
            // Both flags are reset so that the next onPageFinished logs a success again and is not
            // stopped by an earlier failure.
            origin = "Retry"
            loadFailed = false
            loadSucceeded = false
            loadPlayerData(true)
        }
    }

    /**
     * Shared reporter for every result event; a null origin is sent as an empty string, and the
     * result is sent as result.code().
     */
    private fun logPlayResult(result: PlayResult, eventId: String) {
        val params = EventParams()
        params.put("Origin", origin ?: "")
        params.put("Result", result.code())
        params.put("DisplayMain", LetsApplication.store.getBoolean("HomeTopShowPlayEntrance", true))
        params.put("DisplaySensitive", LetsApplication.store.getBoolean("ShowSensitiveContent", true))
        EventTracker.trackEvent(params, 3, eventId)
    }

    /**
     * Shows the error panel with the load-error text and icon and hides the WebView container;
     * loadPlayerData's failure paths and main-frame errors use it.
     */
    private fun showLoadError() {
        logPlayResult(PlayResult.LOAD_WEB_ERROR, "Screen_Play_Error")

        binding?.also { header ->
            header.itemInclude.container.visibility = View.VISIBLE
            header.itemInclude.actionButton.setText(activity?.getString(R.string.play2_load_error_action))
            activity?.let { ctx ->
                val text = ctx.getString(R.string.play2_load_error_message)
                if (text != null) {
                    header.itemInclude.subtitleText.text = text
                }
            }
            activity?.let { ctx ->
                header.itemInclude.iconView.setImageDrawable(ContextCompat.getDrawable(ctx, R.mipmap.play2_load_error));
            }
            header.container.visibility = View.GONE
        }
    }

    /**
     * Overrides call super first so that the bridge library keeps handling its own messages and
     * page events.
     */
    private inner class PlayWebViewClient(view: BridgeWebView) : BridgeWebViewClient(view) {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Builds the init object; gid is sent as a string, so gid 42 becomes "gid":"42".
            // "language" is left out when there is no activity, and "version" is left out when
            // webVersion is null.
            val params = JSONObject().apply {
                put("gid", LetsApplication.instance.gid.toString())
                put("show_sensitive", LetsApplication.store.getBoolean("ShowSensitiveContent", true))
                val lang = activity?.getString(R.string.language_code)
                lang?.let { put("language", it) }
                webVersion?.let { put("version", it) }
                put("app_version", VersionHelper.getVersionName(LetsApplication.instance))
            }.toString()

            // Defines a global letsInitParams at page start, in addition to the getInitParams
            // bridge handler, which sends a similar object without app_version.
            val script = "var letsInitParams = $params"
            webView?.evaluateJavascript("javascript: $script") { result ->
                ignoreResult(result)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // The loading indicator is hidden only while attached to a live activity, the same
            // guard the chrome client uses.
            if (isAdded) {
                val act = activity
                if (act == null || !act.isFinishing) {
                    NetworkType.hideLoading()
                }
            }

            // Keeps the error panel up after a failed load, because WebView still calls
            // onPageFinished after an error.
            if (loadFailed) return

            // Success is logged only once per load cycle, so redirects and in-page navigations do
            // not log it again.
            val wasSuccessful = loadSucceeded
            if (!wasSuccessful) {
                logPlayResult(PlayResult.LOAD_WEB_SUCCESS, "Screen_Play_Success")
            }

            loadSucceeded = true

            binding?.let { header ->
                val errorContainer = header.itemInclude.container
                if (errorContainer.visibility == View.VISIBLE) {
                    errorContainer.visibility = View.GONE
                }

                val frameLayout = header.container
                if (frameLayout.visibility == View.GONE) {
                    frameLayout.visibility = View.VISIBLE
                }

                if (!loadFailed) {
                    val setting = binding?.imageView
                    if (setting != null) {
                        setting.visibility = View.VISIBLE
                    }
                }
            }

            // A successful finish clears this stored flag.
            LetsApplication.store.putBoolean("ShowUserInPlayingUnRead", false)
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // Assumes the main frame when the request is null or the SDK is older than Lollipop,
            // so the error panel is shown in those cases.
            val isMainFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                request.isForMainFrame
            } else {
                true
            }

            // The log line is written only on M and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val message = AppLogger.instance.formatAppError(
                    "WebView Load ${request?.url} isMainFrame $isMainFrame ${error?.description}"
                )
                Logger2.instance.log(message)
            }

            // Only main-frame failures switch to the error panel; failures of sub-resources are
            // just logged.
            if (isMainFrame) {
                binding?.imageView?.let { backdrop ->
                    if (backdrop.visibility == View.VISIBLE) {
                        backdrop.visibility = View.GONE
                    }
                }
                loadFailed = true
                showLoadError()
            }

            if (isAdded) {
                val act = activity
                if (act == null || !act.isFinishing) {
                    NetworkType.hideLoading()
                }
            }
        }
    }

    /**
     * Routes clicks by view id; ids not matched below are ignored.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.z) {
            handleVpnEntryClick(view)
            return
        }

        if (id == R.id.y) {
            activity?.finish()
            return
        }

        if (id == R.id.p4) {
            handleSettingsIconClick(view)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the fragment's layoutInflater rather than the inflater parameter.
        binding = PlayWebPageBinding.inflate(layoutInflater, container, false)
        return binding?.root
    }

    /**
     * Turns JavaScript back on if it was switched off, since onDestroy disables it during
     * teardown.
     */
    override fun onResume() {
        super.onResume()

        if (webView != null) {
            val settings = webView!!.settings
            if (!settings.getJavaScriptEnabled()) {
                settings.setJavaScriptEnabled(true)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Tears the WebView down in order: load a blank page, detach it from the container, stop
     * loading, disable JavaScript, clear cache and history, drop child views and the chrome
     * client, then destroy it.
     */
    override fun onDestroy() {
        if (webView != null) {
            webView!!.loadUrl("about:blank")
            binding?.let { value ->
                binding?.container?.let { value2 ->
                    binding?.container?.removeView(this.webView)
                }
            }
            this.webView!!.stopLoading()
            this.webView!!.settings.setJavaScriptEnabled(false)
            this.webView!!.clearCache(true)

            this.webView!!.clearHistory()
            this.webView!!.removeAllViewsInLayout()
            this.webView!!.removeAllViews()
            this.webView!!.setWebChromeClient(null)

            this.webView!!.destroy()

            this.webView = null
        }

        // Cleared before super so that late callbacks see a null binding and skip their view
        // updates.
        binding = null
        super.onDestroy()
    }

    override fun getContentView(): View? {
        return binding?.contentLayout
    }

    /**
     * Kept as a field, so every WebView built by loadPlayerData shares this one instance.
     */
    private val webChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            if (title.isNullOrEmpty()) return;

            // The toolbar takes the page title only after a successful load with no failure, so an
            // error page never puts its title there.
            if (loadSucceeded && !loadFailed) {
                binding?.let { it.toolbar.setTitle(view?.getTitle()) }
            }
        }

        // A progress of 100 hides the loading indicator and any other value shows it; both are
        // skipped when detached or when the activity is finishing.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            if (newProgress == 100) {
                if (this@PlayWebFragment.isAdded) {
                    val a = this@PlayWebFragment.activity
                    if (a == null || !a.isFinishing) {
                        NetworkType.hideLoading()
                    }
                }
            } else {
                if (this@PlayWebFragment.isAdded) {
                    val a = this@PlayWebFragment.activity
                    if (a == null || !a.isFinishing) {
                        NetworkType.showLoading()
                    }
                }
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null) {
                val message = consoleMessage.message()
                if (message != null) {
                    val logMessage = AppLogger.instance.formatGeneralOperate("Html Js $message")
                    Logger2.instance.log(logMessage)

                    // Two console message patterns count as a broken page. They are sent to
                    // Crashlytics, an error dialog is shown, and loadFailed is set.
                    if (message.contains("scripts with an invalid type/language attributes is deprecated", ignoreCase = true) ||
                        message.contains("Uncaught SyntaxError: Unexpected token", ignoreCase = true)) {
                        // Wrapped so that a Crashlytics failure cannot break console handling.
                        runCatching {
                            FirebaseCrashlytics.getInstance().recordException(Throwable(message))
                        }

                        activity?.let { ctx ->
                            AppDialogs.showConfirmDialog(
                                ctx.getString(R.string.dialog_title_error),
                                ctx.getString(R.string.play2_web_load_error),
                                ctx.getString(R.string.dialog_button_confirm),
                                false,
                                {},
                                null,
                                false,
                                {}
                            )
                        }

                        // Any later onPageFinished in this cycle returns early and page titles are
                        // ignored.
                        loadFailed = true
                    }
                }
            }

            // Every console message, matched or not, is logged above before it is passed on here.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    /**
     * Fetches player info on the scheduler from NetworkType.ioScheduler(). Success swaps in a new
     * WebView and loads the page. Failure hands a retry closure to onError and shows the error
     * panel. The subscription is tied to autoDisposable.
     */
    private fun loadPlayerData(forceRefresh: Boolean) {
        var source = AppContainer.instance.shopService.execute(PlayerInfoUseCase.RequestValues(forceRefresh))
        source = source.compose(NetworkType.ioScheduler())
        source.subscribe({ response: PlayerInfoUseCase.ResponseValue ->
            val playerInfo = response.playerData
            // A missing player object or an empty URL shows the load-error panel instead of a
            // blank WebView.
            if (playerInfo == null || playerInfo.webUrl.isNullOrEmpty()) {
                showLoadError()
                return@subscribe
            }

            val webUrl: String = playerInfo.webUrl ?: return@subscribe
            webVersion = playerInfo.webVersion

            binding?.itemInclude?.container?.visibility = View.GONE
            binding?.container?.visibility = View.VISIBLE

            binding?.container?.let { container ->
                webView?.let { old ->
                    container.removeView(old)
                    old.destroy()
                }
                // Built with the application instance as its context, not the activity.
                webView = BridgeWebView(LetsApplication.instance)
                webView!!.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
                container.addView(this.webView)

                webView?.settings?.apply {
                    javaScriptEnabled = true
                    textZoom = 100
                    javaScriptCanOpenWindowsAutomatically = true
                    // Adds "/LetsApp" to the end of the default user agent.
                    userAgentString = "${userAgentString}/LetsApp"
                }

                webView?.webChromeClient = webChromeClient
                webView?.webViewClient = PlayWebViewClient(webView!!)
                webView?.loadUrl(webUrl)

                // Shown right away; the chrome client's progress callbacks hide it later.
                NetworkType.showLoading()
                registerBridgeHandlers()
            }
        }, { error: Throwable ->
            onError(error, true) { loadPlayerData(forceRefresh) }
            showLoadError()
        }).addTo(autoDisposable)
    }

    /**
     * Replies to the page's getInitParams call with gid, show_sensitive, language and, when set,
     * version; there is no app_version, unlike onPageStarted.
     */
    private fun provideInitParams(data: String?, callback: CallBackFunction?) {
        val params = JSONObject()
        params.put("gid", LetsApplication.instance.gid.toString())
        params.put("show_sensitive", LetsApplication.store.getBoolean("ShowSensitiveContent", true))
        params.put("language", getString(R.string.language_code))

        if (webVersion != null) {
            params.put("version", webVersion)
        }

        callback?.onCallBack(params.toString())
    }

    /**
     * Finishes with the same result extra as goBackOrFinish, whatever message the page sends.
     */
    private fun handleClosePage(message: String?, callback: CallBackFunction?) {
        activity?.let {
            val result = Intent()
            result.putExtra("ShowSuccess", loadSucceeded)
            it.setResult(Activity.RESULT_OK, result)
            it.finish()
        }
    }

    /**
     * An empty URL shows a snackbar on the UI thread. Otherwise the scheme and host decide between
     * doing nothing, opening customer service, or firing an ACTION_VIEW intent.
     */
    private fun handleOpenUrl(url: String?, callback: CallBackFunction?) {
        if (url.isNullOrEmpty()) {
            activity?.runOnUiThread { setActivityTitle() }
        } else {
            activity?.let { context ->
                val uri: Uri = Uri.parse(url)
                // With gid 0, any scheme starting with "letsvpn2" is dropped, and startsWith also
                // matches longer schemes.
                if (LetsApplication.instance.gid == 0L &&
                    (uri.scheme?.startsWith("letsvpn2") == true)) {
                    return
                }

                // The host "cs" passes its "message" query parameter to customer service instead
                // of opening a view intent.
                if (uri.scheme?.equals("letsvpn2", ignoreCase = true) == true &&
                    uri.host?.equals("cs", ignoreCase = true) == true) {
                    val message = uri.getQueryParameter("message")
                    NotificationDialogs.openCustomerService(context, message)
                    return
                }

                val intent = Intent(Intent.ACTION_VIEW, uri)
                // BROWSABLE is added only for other schemes, so ordinary web links resolve to
                // browser-capable apps.
                if (uri.scheme?.equals("letsvpn2", ignoreCase = true) != true) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                }
                val resolveActivity: ComponentName? = intent.resolveActivity(context.packageManager)
                if (resolveActivity != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Shows the empty-URL snackbar; the cast assumes a BaseSwipeBackActivity host.
     */
    private fun setActivityTitle() {
        (activity as BaseSwipeBackActivity).showSnackBar(getString(R.string.play2_open_url_empty), null)
    }

    /**
     * Only "true" in any letter case turns page-handled back on; null or any other text turns it
     * off.
     */
    private fun handleStopBackPage(message: String?, callback: CallBackFunction?) {
        backHandledByPage = message.equals("true", ignoreCase = true)
    }

    /**
     * Only KEYCODE_BACK is acted on; other key codes are ignored.
     */
    fun handleKeyBack(keyCode: Int) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish()
        }
    }

}
