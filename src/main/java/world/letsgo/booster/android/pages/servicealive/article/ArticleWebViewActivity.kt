/*
 * Shows a FaqFragment in the shared container and passes it the url extra from the starting
 * intent. It then routes every key press to that fragment.
 */
package world.letsgo.booster.android.pages.servicealive.article

import android.os.Bundle
import android.view.KeyEvent
import app.faq.FaqFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class ArticleWebViewActivity : BaseSwipeBackActivity() {

    companion object

    private var webViewFragment: FaqFragment? = null

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        webViewFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? FaqFragment
        if (webViewFragment == null) {
            webViewFragment = FaqFragment().apply {
                // The url extra is copied into the fragment arguments, and if the intent has none,
                // null is stored under "url".
                arguments = Bundle().also {
                    it.putString("url", intent.getStringExtra("url"))
                }
            }
            FragmentHelper.instance.replaceFragment(supportFragmentManager, webViewFragment!!, R.id.fragment_container)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        webViewFragment?.onKeyPressed(keyCode)
        // Every key code is forwarded and the event is reported as unhandled, and super.onKeyDown
        // is not called.
        return false
    }


}
