package app.pages

import android.os.Bundle
import android.view.View

/**
 * What a page fragment tells its base class: the screen name it reports, its content view and the
 * setup of its views.
 */
interface PageView {

    /**
     * The screen name reported to analytics each time the page resumes; null reports nothing.
     */
    fun getLogTag(): String?

    /**
     * The page's content view, for pages that offer one; null when the page has none.
     */
    fun getContentView(): View? = null

    /**
     * Sets up the page's views once the view exists. A page that sets up everything elsewhere
     * leaves this empty.
     */
    fun initView(view: View, savedInstanceState: Bundle?) {}
}
