/*
 * RxJava error consumer that logs the error's message behind a referrer-handling prefix, through
 * LogFormatter and LogWriter.
 */
package app.session

import io.reactivex.rxjava3.functions.Consumer
import app.format.LogFormatter
import app.log.LogWriter

class ReferrerErrorLogger: Consumer<Throwable>
{
    override fun accept(it: Throwable)
    {
        LogFormatter.format("deal user referrers ${it.message}").let {
            LogWriter.log(it)
        }
    }
}
