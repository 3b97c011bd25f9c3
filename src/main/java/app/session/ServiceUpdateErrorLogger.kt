/*
 * RxJava error consumer that logs a failed service-data update with the error's message, through
 * LogFormatter and LogWriter.
 */
package app.session

import io.reactivex.rxjava3.functions.Consumer
import app.format.LogFormatter
import app.log.LogWriter

class ServiceUpdateErrorLogger: Consumer<Throwable>
{
    override fun accept(it: Throwable)
    {
        LogFormatter.format("update serviceData ${it.message}").let {
            LogWriter.log(it)
        }
    }
}
