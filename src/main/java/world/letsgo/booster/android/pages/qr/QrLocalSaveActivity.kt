/*
 * Hosts a MiveVexFragment in the shared fragment container layout. After recreation it reuses the
 * instance the fragment manager already holds, and it passes each later intent delivered to this
 * activity on to that fragment.
 */
package world.letsgo.booster.android.pages.qr

import android.content.Intent
import android.os.Bundle
import app.mivevex.MiveVexFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class QrLocalSaveActivity:BaseSwipeBackActivity(){
    /**
     * Null until initViews runs, so an intent that arrives before then is not forwarded.
     */
    private var qrFragment:MiveVexFragment?=null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        qrFragment?.onNewIntent(intent)
    }

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        qrFragment = (supportFragmentManager.findFragmentById(R.id.fragment_container) as? MiveVexFragment) ?: MiveVexFragment().also {
            FragmentHelper.instance.replaceFragment(supportFragmentManager,it,R.id.fragment_container)
        }
    }
}
