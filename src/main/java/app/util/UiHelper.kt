/*
 * Gathers UI and formatting helpers: pixel conversion, countdown units, status-bar and dialog
 * styling, spans, HTML parsing, help-link choice, call-rate limiting and foreground detection.
 * Most functions read only their arguments, resources or the application instance. The one piece
 * of shared state is the per-call-site timestamp map behind isFrequentCall. Both help-URL
 * functions read the stored external_link value from the application store and splice it in where
 * a resource URL contains intercom.help.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

object UiHelper {
    fun dpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        // The added 0.5f rounds to nearest once the caller truncates to int; for example, 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0. The return value itself stays a Float.
        return dp * (r.displayMetrics.density) + 0.5f
    }
    fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels
    /**
     * ts is in milliseconds, and each branch rounds up. For example, 18000001 ms is just past five
     * hours and gives ceil(5.0000003) = 6 hours. The first two ranges share 432000000, but the
     * first match wins, so exactly five days reads as 5 days.
     */
    fun toTimeLeft(ts: Long): Pair<Long, String> {
        val app = LetsApplication.getInstance()
        // days from five days up, hours from five hours up, minutes below that
        when (ts) {
            in 432000000L..Long.MAX_VALUE -> {
                val d = Math.ceil(ts.toDouble() / 86400000).toLong()
                return Pair(d, app.getString(R.string.time_unit_day))
            }
            in 18000000L..432000000L -> {
                val h = Math.ceil(ts.toDouble() / 3600000).toLong()
                return Pair(h, app.getString(R.string.time_unit_hour))
            }
            else -> {
                // Anything under five hours, including zero and negative values, lands here; 90000
                // ms gives 2 minutes.
                val m = Math.ceil(ts.toDouble() / 60000).toLong()
                return Pair(m, app.getString(R.string.time_unit_minute))
            }
        }
    }
    fun setTransparentStatusBar(activity: Activity) {
        val window = activity.window
        val winParams = window.attributes
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                // The translucent flags are cleared because they would override statusBarColor.
                // LAYOUT_STABLE plus LAYOUT_FULLSCREEN lets content draw beneath the
                // now-transparent bar. Assigning systemUiVisibility replaces any flags set
                // earlier.
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } else {
            winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }
    }

    fun makeEnlargedText(before: String, after: String): SpannableString {
        val lineText = before + after
        val ss = SpannableString(lineText)
        // Only before is doubled in size, over [0, before.length); INCLUSIVE_INCLUSIVE makes text
        // inserted at either edge of that range take the size too. An empty before gives a
        // zero-length span.
        ss.setSpan(RelativeSizeSpan(2f), 0, before.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return ss
    }

    fun setButtonStyle(context: Context, dialog: AlertDialog) {
        // getButton returns null for a button the dialog lacks or before the dialog has been
        // shown, so this is meant to run after show().
        val btnPos: Button? = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val btnNeg: Button? = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val btnNeutral: Button? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)

        // setTextAppearance(int) exists only from API 23; older releases need the deprecated
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnPos?.setTextAppearance(R.style.DialogButtonText)
            btnNeg?.setTextAppearance(R.style.DialogButtonText)
            btnNeutral?.setTextAppearance(R.style.DialogButtonText)
        } else {
            btnPos?.setTextAppearance(context, R.style.DialogButtonText)
            btnNeg?.setTextAppearance(context, R.style.DialogButtonText)
            btnNeutral?.setTextAppearance(context, R.style.DialogButtonText)
        }
    }

    fun setRippleBackground(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The !! throws if the color resource cannot be resolved to a state list.
            val stateList = ContextCompat.getColorStateList(view.context, R.color.ripple)!!
            val d = RippleDrawable(stateList, null, null)
            view.background = d
        } else {
            val d = ContextCompat.getDrawable(view.context, R.drawable.ripple_fallback)
            view.background = d
        }
    }

    @Suppress("DEPRECATION")
    fun fromHtml(html: String?): Spanned {
        if (html == null) {
            // return an empty spannable if the html is null
            return SpannableString("")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            return Html.fromHtml(html)
        }
    }

    fun getHuaweiUrl(): String {
        val url = LetsApplication.getInstance().getString(R.string.url_huawei_new)
        // A present, non-empty external_link replaces intercom.help in the resource URL, matched
        // ignoring case; otherwise the resource URL is returned unchanged.
        val l = LetsApplication.getStore().decodeString("external_link", "")
        return if (l.isNullOrEmpty()) {
            url
        } else {
            url.replace("intercom.help", l, true)
        }
    }

    fun getHelpUrl(): String {
        val lang = DeviceUtils.getLocale().language
        val brand = Build.BRAND
        val app = LetsApplication.getInstance()
        val l = LetsApplication.getStore().decodeString("external_link", "")
        // Every intercom.help in the chosen resource URL, matched ignoring case, is replaced by
        // the stored value, with null treated as an empty string.
        fun url(res: Int) = app.getString(res).replace("intercom.help", l ?: "", true)
        // Order matters: huawei/honor, xiaomi and samsung win in any language. oppo, vivo, meizu
        // and oneplus get their own pages only when the locale language starts with zh. So an oppo
        // device in English gets url_general.
        return when {
            brand.equals("huawei", true) || brand.equals("honor",true) -> url(R.string.url_huawei)
            brand.equals("xiaomi", true) -> url(R.string.url_xiaomi)
            brand.equals("Samsung", true) -> url(R.string.url_samsung)
            lang.startsWith("zh", true) -> when {
                brand.equals("oppo", true) -> url(R.string.url_oppo)
                brand.equals("vivo", true) -> url(R.string.url_vivo)
                brand.equals("meizu", true) -> url(R.string.url_meizu)
                brand.equals("OnePlus", true) -> url(R.string.url_oneplus)
                else -> url(R.string.url_general)
            }
            lang.startsWith("ru", true) -> url(R.string.url_general)
            else -> url(R.string.url_general)
        }
    }

    private val lastCallTimes = hashMapOf<String, Long>()
    /**
     * Entries are keyed on the caller's line number and method name taken from stack frame 1, so
     * each call site has its own timer. The first call from a site compares against 0 and returns
     * false. Every call stores now, even one reported as frequent, so steady repeats keep the
     * window open. With the default 1500 ms, calls at 0 and 1000 ms from one line return false,
     * then true.
     */
    fun isFrequentCall(time: Long?): Boolean {
        val t = Throwable()
        val s = t.stackTrace[1]
        val callPoint = "${s.lineNumber}${s.methodName}"
        val lastCallTime = lastCallTimes[callPoint] ?: 0L
        val now = System.currentTimeMillis()
        lastCallTimes[callPoint] = now // update last call time
        return now - lastCallTime < (time ?: 1500L)
    }

    fun toggleKeyboard(context: Context) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // No show flags are passed and HIDE_NOT_ALWAYS is passed as the hide flag, so this toggle
        // does not hide a keyboard that was forced open.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun concatColoredText(firstText: String, secondText: String, @ColorInt color: Int): SpannableStringBuilder? {
        var ssb: SpannableStringBuilder? = null
        try {
            ssb = SpannableStringBuilder(firstText).append(secondText)
            // Only secondText is colored, over [firstText.length, total length); if anything
            // throws, the result is null.
            ssb.setSpan(ForegroundColorSpan(color), firstText.length,
                    firstText.length + secondText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            ssb = null
        }
        return ssb
    }

    fun formatDateTime(ts: Long?): String? {
        return ts?.let {
            // ts is epoch seconds, scaled to milliseconds and formatted in the device's default
            // time zone; a null ts gives null.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(it * 1000))
        }
    }

    fun getUtcTimestamp(): String {
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        // The current instant is formatted in UTC as 14 digits from year to second, with no
        // separators.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(System.currentTimeMillis()))
    }


    fun isAppInForeground(): Boolean {
        val am = LetsApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground. Only the process named after the
        // package counts, and only at IMPORTANCE_FOREGROUND, so a process that is merely visible
        // gives false.
        val processInfos = am.runningAppProcesses ?: return false
        val mainProcessName = LetsApplication.getInstance().packageName
        for (info in processInfos) {
            if (info.processName == mainProcessName && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true
        }
        return false
    }
}
