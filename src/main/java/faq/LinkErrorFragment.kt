/*
 * Builds one list row per question from two parallel string arrays when the view is set up,
 * pairing each question with the answer at the same index; the toolbar's back arrow ends the host
 * activity.
 */
package faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.pages.BasePageFragment
import app.ui.binding.FaqItemBinding
import world.letsgo.booster.android.R

/**
 * The connection-error FAQ: numbered questions, each with its answer, under a toolbar whose back
 * arrow closes the screen.
 */
class LinkErrorFragment : BasePageFragment() {

    override fun getLogTag(): String? = "link_error_faq"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_link_error, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // The !! makes a layout without this toolbar or list fail at once rather than later.
        view.findViewById<Toolbar>(R.id.link_error_toolbar)!!.setNavigationOnClickListener { activity?.finish() }
        val list = view.findViewById<LinearLayout>(R.id.link_error_list)!!
        val questions = resources.getStringArray(R.array.link_error_questions)
        val answers = resources.getStringArray(R.array.link_error_answers)
        // Clearing first keeps rows from doubling if initView runs again on the same list.
        list.removeAllViews()
        for (i in questions.indices) {
            val item = FaqItemBinding.inflate(layoutInflater, list, true)
            item.contentView.text = (i + 1).toString()
            item.titleView.text = questions[i]
            // getOrNull leaves the answer blank instead of throwing when answers is shorter: 3
            // questions and 2 answers give a third row numbered 3 with no answer.
            item.subtitleView.text = answers.getOrNull(i)
        }
    }
}
