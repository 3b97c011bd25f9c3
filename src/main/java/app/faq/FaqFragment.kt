package app.faq

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.pages.BasePageFragment
import app.binding.WebPageBinding

/**
 * A help article: shows the page at the "url" argument in a web view under a toolbar with the
 * page's title. Back goes back through the pages opened inside the view, then closes the screen.
 */
class FaqFragment : BasePageFragment() {

    private var binding: WebPageBinding? = null

    override fun getLogTag(): String? = "article"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = WebPageBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        b.toolbar.setNavigationOnClickListener { activity?.finish() }
        b.fragmentWebview.settings.javaScriptEnabled = true
        b.fragmentWebview.settings.domStorageEnabled = true
        // Links open inside the view, so back can return to the article.
        b.fragmentWebview.webViewClient = WebViewClient()
        b.fragmentWebview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding?.progressBar?.progress = newProgress
                binding?.progressBar?.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                binding?.toolbar?.title = title
            }
        }
        // Without a url there is nothing to show: the page stays blank.
        val url = arguments?.getString("url")
        if (!url.isNullOrEmpty()) {
            b.fragmentWebview.loadUrl(url)
        }
    }

    /**
     * Called by the activity for every key. Only back is acted on.
     */
    fun onKeyPressed(keyCode: Int) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return
        val webView = binding?.fragmentWebview
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        binding?.fragmentWebview?.destroy()
        binding = null
        super.onDestroyView()
    }
}
