/*
 * Formats a thrown error's message behind an account-update prefix and writes it to the log, for
 * use as an RxJava error consumer.
 */
package app.session

import io.reactivex.rxjava3.functions.Consumer
import app.format.LogFormatter
import app.log.LogWriter

class AccountUpdateErrorLogger: Consumer<Throwable>
{
    override fun accept(it: Throwable)
    {
        LogFormatter.format("update accountData ${it.message}").let {
            LogWriter.log(it)
        }
    }
}
