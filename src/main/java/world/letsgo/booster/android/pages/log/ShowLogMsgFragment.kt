/*
 * Reads today's log file off the main thread and shows it as text in the layout's TextView. The
 * Single built in onViewCreated reads on the io scheduler and delivers the text, or the error's
 * message, on the main thread. Its Disposable is kept so that onDestroyView can cancel it.
 */
package world.letsgo.booster.android.pages.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.log.Logger2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import java.io.File

/**
 * Shows today's log file (Logger2.getTodayLogPath) as plain text. The file is read on the io
 * scheduler; a missing file shows nothing, and a read failure shows its message.
 */
class ShowLogMsgFragment : Fragment() {

    /**
     * Set in onViewCreated and disposed in onDestroyView. It is null until the first view is
     * created.
     */
    private var readLog: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_show_log, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logText = ViewCompat.requireViewById<TextView>(view, R.id.log_text)
        readLog = Single.fromCallable {
            val logFile = File(Logger2.getTodayLogPath())
            // A missing file gives an empty string rather than an error, so the TextView is left
            // blank.
            if (logFile.exists()) logFile.readText() else ""
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ text -> logText.text = text }, { error -> logText.text = error.message.orEmpty() })
    }

    override fun onDestroyView() {
        // Disposing here stops a late read result from being written into the TextView of a
        // destroyed view.
        readLog?.dispose()
        super.onDestroyView()
    }
}
