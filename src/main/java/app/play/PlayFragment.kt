/*
 * Hosts a web page in a bridge WebView under a toolbar, with a header panel that shows prompts and
 * errors instead of the page. Setup checks the account level and then the proxy state, and only
 * when neither blocks does it fetch settings, whose player data gives the page URL and version.
 * loadWebPage then builds a fresh WebView, attaches the chrome and page clients, loads the URL and
 * registers the named JS handlers. The clients and handlers share the flags loadFailed,
 * showSuccess and stopBackPage, which drive header visibility, the toolbar title, analytics
 * results, back handling and the result passed to the calling activity. onDestroy tears the
 * WebView down and clears the binding.
 */
package app.play

import android.app.Activity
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
import androidx.core.content.ContextCompat
import analytics.AnalyticsEvents
import analytics.AnalyticsTracker
import analytics.EventParams
import app.binding.FrameToolbarBinding
import app.core.FragmentHelper
import app.core.SupportChat
import app.core.ViewUtils
import app.core.AppVersion
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.dialog.AppDialogs
import app.format.LogFormatter2
import app.log.LogWriter
import app.notification.ProxyServiceManager
import app.repository.AppRepository
import app.jaltabex.LoadingDialogManager
import app.usecase.SettingsUseCase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import org.json.JSONObject
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

/**
 * The fragment is its own click listener, so the three views wired at the end of initView all land
 * in onClick.
 */
class PlayFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Set in onCreateView and nulled in onDestroy; every use goes through a safe call, so
     * callbacks after destruction change no views.
     */
    private var binding: FrameToolbarBinding? = null

    private var webView: BridgeWebView? = null
    /**
     * Starts as the launching intent's "Source" extra and is later overwritten with "Retry" or
     * "Refresh"; logPlayEvent sends it as Origin, or an empty string when null.
     */
    private var origin: String? = null
    /**
     * Host part of the loaded URL; onConsoleMessage only treats script errors whose source id
     * contains this host as failures.
     */
    private var webHost: String? = null
    /**
     * Added to the page's init params as "version" only when the settings response supplied one.
     */
    private var webVersion: String? = null
    /**
     * Becomes true on the first successful page finish; it stops the success event being logged
     * twice, gates the toolbar title, and is returned to the caller as the ShowSuccess extra.
     */
    private var showSuccess = false

    /**
     * Set by the page through the onStopBackPage handler; while true, back presses are handed to
     * the page instead of navigating.
     */
    private var stopBackPage = false
    /**
     * Set by a main-frame load error or a matching console error; while true, onPageFinished skips
     * all success handling until a retry resets it.
     */
    private var loadFailed = false

    /**
     * The order of the checks matters: an expired account is tested first, so such a user sees the
     * purchase prompt even when the proxy is also down, and the page is only requested when both
     * checks pass.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let { binding ->
            origin = activity?.intent?.getStringExtra("Source")

            val toolbar = binding.toolbar
            (activity as BaseSwipeBackActivity).setSupportActionBar(toolbar)
            (activity as BaseSwipeBackActivity).supportActionBar?.t(true)
            toolbar.setNavigationOnClickListener { goBackOrExit() }

            val account = Account()
            when {
                account.userCurrentLevel == "expired" -> {
                    binding.headerBinding.container.visibility = View.VISIBLE
                    logPlayEvent(PlayResult.ACCOUNT_EXPIRED, "Screen_Play_Error")
                    activity?.getString(R.string.J3)?.let {
                        binding.headerBinding.button.text = it
                    }
                    activity?.getString(R.string.f4)?.let {
                        binding.headerBinding.caption.text = it
                    }
                    activity?.let {
                        binding.headerBinding.icon.setImageDrawable(
                            ContextCompat.getDrawable(it, R.mipmap.e)
                        )
                    }
                }
                // Any proxy state other than 2 is logged as VPN_NOT_CONNECT and shows the header
                // prompt instead of loading the page.
                ProxyServiceManager.getInstance().getCurrentState().state != 2 -> {
                    binding.headerBinding.container.visibility = View.VISIBLE
                    logPlayEvent(PlayResult.VPN_NOT_CONNECT, "Screen_Play_Error")
                    activity?.getString(R.string.q4)?.let {
                        binding.headerBinding.button.text = it
                    }
                    activity?.getString(R.string.g4)?.let {
                        binding.headerBinding.caption.text = it
                    }
                    activity?.let {
                        binding.headerBinding.icon.setImageDrawable(
                            ContextCompat.getDrawable(it, R.mipmap.e)
                        )
                    }
                }
                else -> {
                    // forceUpdate is false on the first load; only the retry path in onClick
                    // forces it.
                    loadWebPage(false)
                }
            }

            // Listeners are attached in every branch, so the header button still works while a
            // prompt or error is showing.
            binding.imageView.setOnClickListener(this)
            ViewUtils.applyClickEffect(binding.imageView)
            binding.headerBinding.titleText.setOnClickListener(this)
            binding.headerBinding.button.setOnClickListener(this)
        }
    }

    /**
     * Every call sends Origin, the result code and both display flags, read from the key-value
     * store with a default of true, under the given event name.
     */
    private fun logPlayEvent(result: PlayResult, eventName: String) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin ?: "")
        eventParams.put("Result", result.code)
        eventParams.put(
            "DisplayMain",
            LetsApplication.kv.decodeBool("HomeTopShowPlayEntrance", true)
        )
        eventParams.put(
            "DisplaySensitive",
            LetsApplication.kv.decodeBool("ShowSensitiveContent", true)
        )
        AnalyticsEvents.logEventAsync(eventParams, 3, eventName)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The header button re-runs initView's checks in the same order, so its action follows
            // the current state rather than the prompt that was shown. For example, if the proxy
            // reaches state 2 after the prompt appeared, a tap now retries the load.
            R.id.O -> {
                when {
                    Account().userCurrentLevel == "expired" -> {
                        activity?.let {
                            val intent = Intent(it, PurchaseActivity::class.java)
                            intent.putExtra("purchase-open-from", "Play")
                            // The activity is started only when some activity resolves the intent;
                            // otherwise the tap does nothing.
                            intent.resolveActivity(it.packageManager)?.let { _ ->
                                try {
                                    it.startActivity(intent)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                    ProxyServiceManager.getInstance()
                        .getCurrentState().state != 2 -> {
                        activity?.let {
                            val intent = Intent(it, HomeActivity::class.java)
                            intent.putExtra("origin", "play")
                            intent.resolveActivity(it.packageManager)?.let { _ ->
                                try {
                                    it.startActivity(intent)
                                } catch (e: Exception) {
                                }
                            }
                            // finish is outside the resolve block, so this screen closes even if
                            // HomeActivity could not be started.
                            it.finish()
                        }
                    }
                    else -> {
                        // Both flags are reset so the new load can log success again and set the
                        // title; this is the only call with forceUpdate true.
                        origin = "Retry"
                        loadFailed = false
                        showSuccess = false
                        loadWebPage(true)
                    }
                }
            }
            R.id.N -> {
                activity?.finish()
            }
            R.id.V4 -> {
                // The settings tap logs only the two display flags, without Origin or Result.
                val params = EventParams()
                params.put(
                    "DisplayMain",
                    LetsApplication.kv.decodeBool("HomeTopShowPlayEntrance", true)
                )
                params.put(
                    "DisplaySensitive",
                    LetsApplication.kv.decodeBool("ShowSensitiveContent", true)
                )
                AnalyticsEvents.logEventAsync(params, 3, "Btn_Play_Setting")
                activity?.let {
                    val dialog = PlaySettingsDialog().newInstance()
                    dialog.setCancelable(false)
                    dialog.setListener(object : PlaySettingsDialog.PlaySettingsListener {
                        // While the dialog is added, getScreenName returns null; on dismissal the
                        // "play" screen is tracked again.
                        override fun onDismissed() {
                            AnalyticsTracker.trackScreen("play")
                            AppDialogs.dismissCurrentDialog()
                        }

                        override fun onSensitiveChanged(checked: Boolean) {
                            // For checked = true this builds {"show_sensitive": true} and passes
                            // it to the page's canShowSensitiveContent; the script's return value
                            // is ignored.
                            val param = "{\"show_sensitive\": $checked}"
                            webView?.evaluateJavascript("javascript:canShowSensitiveContent($param)") { value ->
                            }
                            origin = "Refresh"
                            // A setting change is logged as a success with origin "Refresh", even
                            // though the page is not reloaded.
                            logPlayEvent(PlayResult.LOAD_WEB_SUCCESS, "Screen_Play_Success")
                        }
                    })
                    // getScreenName looks up this tag to tell whether the settings dialog is on
                    // screen.
                    FragmentHelper.showDialog(
                        requireActivity(),
                        dialog,
                        "PlayWebViewSettingDialogFragment"
                    )
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FrameToolbarBinding.inflate(layoutInflater, container, false)
        return binding?.root
    }

    /**
     * The WebView is blanked and detached from the frame before it is stopped, cleared and
     * destroyed; nulling the field afterwards keeps later callbacks from reaching the destroyed
     * instance.
     */
    override fun onDestroy() {
        webView?.let { bridge ->
            bridge.loadUrl("about:blank")
            binding?.contentFrame?.removeView(bridge)
            bridge.stopLoading()
            bridge.settings.javaScriptEnabled = false
            bridge.clearCache(true)
            bridge.clearHistory()
            bridge.removeAllViewsInLayout()
            bridge.removeAllViews()
            bridge.webChromeClient = null
            bridge.destroy()
            webView = null
        }
        binding = null
        super.onDestroy()
    }

    /**
     * onDestroy is the only place in this file that disables JavaScript; onResume turns it back on
     * for any WebView that still exists.
     */
    override fun onResume() {
        super.onResume()
        webView?.let { bridge ->
            if (!bridge.settings.javaScriptEnabled) {
                bridge.settings.javaScriptEnabled = true
            }
        }
    }

    /**
     * Logs LOAD_WEB_ERROR on every call, swaps the header in with retry wording and a different
     * icon, and hides the page frame. Several paths call it, so one failure can log more than
     * once.
     */
    private fun showLoadError() {
        logPlayEvent(PlayResult.LOAD_WEB_ERROR, "Screen_Play_Error")
        binding?.let { binding ->
            val header = binding.headerBinding
            header.container.visibility = View.VISIBLE
            header.button.text = activity?.getString(R.string.r4)
            activity?.getString(R.string.e4)?.let { header.caption.text = it }
            activity?.let {
                header.icon.setImageDrawable(ContextCompat.getDrawable(it, R.mipmap.d))
            }
            binding.contentFrame.visibility = View.GONE
        }
    }

    /**
     * Back is resolved in this order: the page handles it while stopBackPage is set, then the
     * WebView's history, and only then does the activity finish with RESULT_OK and ShowSuccess.
     */
    private fun goBackOrExit() {
        if (stopBackPage) {
            webView?.evaluateJavascript("javascript:onClickBack()") {}
            return
        }
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            activity?.let {
                val intent = Intent()
                intent.putExtra("ShowSuccess", showSuccess)
                it.setResult(Activity.RESULT_OK, intent)
            }
            activity?.finish()
        }
    }

    // ============================================
    // ★★★ JS 数据交互 ★★★
    // ============================================
    private fun registerJsHandlers() {
        // The request data is ignored. The reply carries gid as a string, the sensitive flag, the
        // language string and, when known, the version; unlike the page-start injection it has no
        // app_version.
        webView?.registerHandler("getInitParams") { data, callBackFunction ->
            val params = JSONObject()
            params.put("gid", LetsApplication.instance.gid.toString())
            params.put("show_sensitive", LetsApplication.kv.decodeBool("ShowSensitiveContent", true))
            params.put("language", getString(R.string.r))
            webVersion?.let { version ->
                params.put("version", version)
            }
            callBackFunction?.onCallBack(params.toString())
        }
        // Empty data only shows a snackbar, posted to the UI thread. Otherwise the data is parsed
        // as a URI, and a URI with the custom scheme checked below and host "cs" (both compared
        // case-insensitively) opens support chat with its message query parameter, which may be
        // null.
        webView?.registerHandler("onOpenUrl") { data, callBackFunction ->
            if (data.isEmpty()) {
                activity?.runOnUiThread { showErrorSnackBar() }
            } else {
                activity?.let { ctx ->
                    val uri = Uri.parse(data)
                    val scheme = uri.scheme
                    if (scheme != null && scheme.equals("letsvpn2", true)) {
                        val host = uri.host
                        if (host != null && host.equals("cs", true)) {
                            val msg = uri.getQueryParameter("message")
                            SupportChat.openIntercom(msg)
                            // Returning here skips the generic ACTION_VIEW launch for the
                            // support-chat URI.
                            return@registerHandler
                        }
                    }
                    // Any other URI is opened with ACTION_VIEW, but only if some activity can
                    // handle it.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.resolveActivity(ctx.packageManager)?.let { _ ->
                        try {
                            ctx.startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        // Closes with the same result as the exit path of goBackOrExit, whatever WebView history
        // remains.
        webView?.registerHandler("onClosePageActivity") { data, callBackFunction ->
            activity?.let { ctx ->
                val intent = Intent()
                intent.putExtra("ShowSuccess", showSuccess)
                ctx.setResult(Activity.RESULT_OK, intent)
                ctx.finish()
            }
        }
        // The comparison ignores case, so "TRUE" sets the flag while "false", an empty string or
        // any other value clears it.
        webView?.registerHandler("onStopBackPage") { data, callBackFunction ->
            stopBackPage = data.equals("true", true)
        }
    }

    /**
     * 错误处理
     */
    private fun showErrorDialog(errorMsg: String?) {
        // Wrapped in runCatching so a failure while recording cannot stop the dialog from showing.
        runCatching {
            FirebaseCrashlytics.getInstance().recordException(Throwable(errorMsg))
        }
        activity?.let {
            // The positive action's handler is empty, and the negative action opens support chat
            // with no message.
            AppDialogs.showConfirmDialog(
                it.getString(R.string.R1),
                it.getString(R.string.s4),
                it.getString(R.string.n0),
                false,
                {
                },
                negativeText = it.getString(R.string.v0),
                negativeHighlight = false,
                onNegativeClick = {
                    SupportChat.openIntercom(null)
                }
            )
        }
    }

    /**
     * Like initView, this casts the host activity to BaseSwipeBackActivity.
     */
    private fun showErrorSnackBar() {
        (activity as BaseSwipeBackActivity).showSnackBar(getString(R.string.Y5), null)
    }

    inner class PlayChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, progress: Int) {
            super.onProgressChanged(view, progress)
            // Progress 100 dismisses the loading dialog and any other value shows it, so it is
            // shown again on every intermediate update. Both calls happen only while the fragment
            // is added and the activity is not finishing.
            if (progress == 100) {
                if (isAdded && (activity == null || !activity!!.isFinishing)) {
                    LoadingDialogManager.dismissLoading()
                }
            } else {
                if (isAdded && (activity == null || !activity!!.isFinishing)) {
                    LoadingDialogManager.showLoading()
                }
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // The title is applied only after a successful finish with no failure, and the text
            // comes from view.title rather than the title parameter.
            if (title?.isNotEmpty() == true && showSuccess && !loadFailed) {
                binding?.toolbar?.setTitle(view?.title)
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            val msg = "Html Js [${consoleMessage?.messageLevel()}]:[${consoleMessage?.sourceId()}]:[${consoleMessage?.lineNumber()}]:[${consoleMessage?.message()}]"
            LogWriter.log(LogFormatter2.formatConsole(msg))
            // 本站页面脚本报错时视为加载失败
            consoleMessage?.sourceId()?.let { sourceId ->
                webHost?.let { host ->
                    if (sourceId.contains(host, true)) {
                        // Only unhandled promise rejections and JSON-style syntax errors count as
                        // failures; other same-host messages are only logged. A match shows the
                        // error dialog and sets loadFailed but leaves the page frame visible.
                        val message = consoleMessage.message()
                        val promiseRejectedMsg = message?.contains("Unhandled promise rejection", true) == true
                        val jsonParseMsg = message?.contains("Uncaught SyntaxError: Unexpected token", true) == true
                        if (promiseRejectedMsg || jsonParseMsg) {
                            showErrorDialog(message)
                            loadFailed = true
                        }
                    }
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }
    }

    inner class PlayWebViewClient(webView: BridgeWebView?) : BridgeWebViewClient(webView) {

        /**
         * On every page start this defines the global variable letsInitParams as a JSON object
         * with gid, the sensitive flag, language, the optional version and app_version, giving the
         * page the same values that getInitParams returns plus the app version.
         */
        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            val params = JSONObject()
            params.put("gid", LetsApplication.instance.gid.toString())
            params.put("show_sensitive", LetsApplication.kv.decodeBool("ShowSensitiveContent", true))
            activity?.getString(R.string.r)?.let { params.put("language", it) }
            webVersion?.let { version ->
                params.put("version", version)
            }
            params.put("app_version", AppVersion.getVersionName(LetsApplication.instance))
            val str = "var letsInitParams = $params"
            this@PlayFragment.webView?.evaluateJavascript("javascript: $str") { }
        }

        /**
         * The loading dialog is dismissed on every finish. Success handling runs only when
         * loadFailed is false, and the success event is logged only on the first such finish.
         */
        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            if (this@PlayFragment.isAdded && (this@PlayFragment.activity == null || !this@PlayFragment.activity!!.isFinishing)) {
                LoadingDialogManager.dismissLoading()
            }
            if (!loadFailed) {
                if (!showSuccess) {
                    logPlayEvent(PlayResult.LOAD_WEB_SUCCESS, "Screen_Play_Success")
                }
                showSuccess = true
                binding?.let {
                    if (it.headerBinding.container.visibility == View.VISIBLE) {
                        it.headerBinding.container.visibility = View.GONE
                    }
                    if (it.contentFrame.visibility == View.GONE) {
                        it.contentFrame.visibility = View.VISIBLE
                    }
                    if (!loadFailed) {
                        binding?.imageView?.visibility = View.VISIBLE
                    }
                }
                // A successful load writes false under the "ShowUserInPlayingUnRead" key.
                LetsApplication.kv.encode("ShowUserInPlayingUnRead", false)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // A null request counts as main frame, so an error with no request details still shows
            // the error panel.
            val isMainFrame = request?.isForMainFrame ?: true
            // Guarded because WebResourceError.getDescription needs API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                LogWriter.log(LogFormatter2.format("WebView Load ${request?.url} isMainFrame $isMainFrame ${error?.description}"))
            }
            // Only main-frame failures change the screen; subresource errors are logged and
            // otherwise ignored.
            if (isMainFrame) {
                if (binding?.imageView?.visibility == View.VISIBLE) {
                    binding?.imageView?.visibility = View.GONE
                }
                loadFailed = true
                showLoadError()
            }
            if (this@PlayFragment.isAdded && (this@PlayFragment.activity == null || !this@PlayFragment.activity!!.isFinishing)) {
                LoadingDialogManager.dismissLoading()
            }
        }
    }

    /**
     * Only KEYCODE_BACK is acted on; any other key code is ignored.
     */
    fun onKeyBack(keyCode: Int) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrExit()
        }
    }

    /**
     * Returns null while the settings dialog, found by its tag, is added, and "play" otherwise.
     */
    override fun getScreenName(): String? {
        activity?.supportFragmentManager?.let { fragmentManager ->
            val fragment = fragmentManager.findFragmentByTag("PlayWebViewSettingDialogFragment")
            if (fragment != null && fragment.isAdded) {
                return null
            }
        }
        return "play"
    }

    /**
     * The settings request goes through the loading transformer. On success with a non-empty
     * webUrl it builds the WebView; on an error it schedules a retry and shows the error panel.
     */
    private fun loadWebPage(forceUpdate: Boolean) {
        val settingsUseCase = AppRepository.getInstance().getSettingsUseCase()
        val useCaseParams = SettingsUseCase.SettingsRequest(forceUpdate, false)
        val disposable = settingsUseCase.execute(useCaseParams)
            .compose(LoadingDialogManager.loadingTransformer())
            .subscribe(
                { response ->
                    if (response?.playerData != null && !response.playerData!!.webUrl.isNullOrEmpty()) {
                        runCatching {
                            response.playerData?.webUrl?.let { url ->
                                webHost = Uri.parse(url).host
                                webVersion = response.playerData?.webVersion
                                binding?.headerBinding?.container?.visibility = View.GONE
                                binding?.contentFrame?.visibility = View.VISIBLE
                                binding?.contentFrame?.let { frame ->
                                    webView?.let { old ->
                                        frame.removeView(old)
                                        old.destroy()
                                    }
                                    // The WebView is created with the application instance, not
                                    // the activity.
                                    webView = BridgeWebView(LetsApplication.instance)
                                    webView?.layoutParams = android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                                    frame.addView(webView)
                                    webView?.let { bridge ->
                                        val settings = bridge.settings
                                        if (settings != null) {
                                            settings.javaScriptEnabled = true
                                            settings.textZoom = 100
                                            settings.javaScriptCanOpenWindowsAutomatically = true
                                            // A fixed suffix is appended to the default user agent
                                            // string.
                                            settings.userAgentString = settings.userAgentString + "/LetsApp"
                                        }
                                        // The same chromeClient instance is reused across rebuilt
                                        // WebViews, while each WebView gets a new
                                        // PlayWebViewClient bound to itself.
                                        bridge.webChromeClient = chromeClient
                                        bridge.webViewClient = PlayWebViewClient(bridge)
                                        bridge.loadUrl(url)
                                    }
                                    LoadingDialogManager.showLoading()
                                    // Handlers are registered on the new WebView right after
                                    // loadUrl is called; each rebuild registers them again on the
                                    // new instance.
                                    registerJsHandlers()
                                }
                            }
                        }.getOrElse { throwable ->
                            val msg = throwable.localizedMessage ?: throwable.toString()
                            LogWriter.log(LogFormatter2.formatWithTag("render webView", msg))
                            showErrorDialog(msg)
                            showLoadError()
                        }
                    } else {
                        showLoadError()
                    }
                },
                { error ->
                    handleRetryableError(error, true) {
                        loadWebPage(forceUpdate)
                    }
                    showLoadError()
                }
            )
        // The subscription is handed to autoDispose with the fragment's auto-disposable.
        autoDispose(disposable, getAutoDisposable())
    }

    /**
     * Declared after loadWebPage but set when the fragment is constructed, so it exists before any
     * load; as an inner class it reads and writes the fragment's flags directly.
     */
    private var chromeClient = PlayChromeClient()
}
