/*
 * Decides when and how to prompt the user to keep the proxy service running despite battery
 * optimisation, and builds the notification intents, dialogs and tutorial for that prompt.
 * Eligibility combines the device check, Android O or later and a Chinese locale, the proxy start
 * style and whether the app is exempt from battery optimisation. Two flags in LetsApplication.kv
 * are shared across calls: "service_alive_dialog_shown" limits the alive dialog, and
 * "service_alive_video_tutorial_downloaded" stops the video preload. Preloading is event driven:
 * preloadVideo registers on EventBus, a VPN status event then loads the tutorial GIF on a
 * background scheduler, and a successful load sets the flag and unregisters.
 */
package app.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentManager
import app.concurrent.Schedulers
import app.dialog.AppDialogs
import message.model.EventType
import message.model.EventMessage
import message.model.MessageVpnStatus
import app.guide.ServiceAliveWizardFragment
import app.notification.ProxyServiceManager
import app.notification.StartStyle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.servicealive.article.ArticleWebViewActivity

object ServiceAliveNotifier {
    /**
     * True only when all three hold: the device check passes, the SDK is at least 26 (O) and the
     * locale is Chinese; any one failing gives false.
     */
    fun isSupported(): Boolean {
        if(!DeviceInfo.isHuaweiDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        return DeviceInfo.isChineseLocale()
    }

    fun shouldRemind(): Boolean {
        if(!this.isSupported()) {
            return false
        }
        if(!DeviceInfo.isPowerSaveMode()) {
            return false
        }
        // The battery cutoff is inclusive: capacity 20 still reminds, 21 does not.
        if(DeviceInfo.getBatteryCapacity() > 20) {
            return false
        }
        return true
    }

    /**
     * Two paths, both gated by the shown flag. On unsupported devices the dialog depends only on
     * the start style being AUTO_AFTER_UNKNOWN. On supported devices the app must also not be
     * exempt from battery optimisation.
     */
    fun shouldShowDialog(): Boolean {
        val startCfg = ProxyServiceManager.instance.currentStartConfig()
        if(!this.isSupported()) {
            return startCfg.startStyle == StartStyle.AUTO_AFTER_UNKNOWN &&
                    !LetsApplication.kv.decodeBool("service_alive_dialog_shown", false)
        }

        if(startCfg.startStyle != StartStyle.AUTO_AFTER_UNKNOWN || DeviceInfo.isIgnoringBatteryOptimizations()) {
            return false
        }
        return !LetsApplication.kv.decodeBool("service_alive_dialog_shown", false)
    }
    /**
     * From Android 12 (S) a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there
     * and nothing extra below. Both builders use request code 0, but their data URIs differ, so
     * the two PendingIntents stay distinct.
     */
    fun createDisconnectIntent(context: Context): PendingIntent {
        val deepLinkUri = Uri.parse("letsvpn2://main/?action=disconnect")
        val disconnectIntent = Intent(Intent.ACTION_VIEW, deepLinkUri)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0

        return PendingIntent.getActivity(context, 0, disconnectIntent, flags)
    }

    fun createGuideAction(context: Context): NotificationCompat.Action {
        val guideUri = Uri.parse("letsvpn2://main/?action=action_to_service_alive_guide")
        val guideIntent = Intent(Intent.ACTION_VIEW, guideUri)
        val pendingIntent = PendingIntent.getActivity(context, 0, guideIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
        )

        val proxyGuideString = LetsApplication.instance.getString(R.string.service_alive_guide_action)
        return NotificationCompat.Action.Builder(R.drawable.ic_service_alive_guide, proxyGuideString, pendingIntent).build()
    }

    /**
     * With fromProxy, the live state decides: no battery exemption gives ToTutorial; exemption
     * plus AUTO_AFTER_UNKNOWN gives ToCS; otherwise null. Without fromProxy, lastStep carries
     * forward: null or ToTutorial repeats the tutorial only while the exemption is missing, ToCS
     * stays ToCS, and any other value ends the flow. Unsupported devices always get null.
     */
    fun resolveNextStep(fromProxy: Boolean, lastStep: NextStep?): NextStep? {
        if (!ServiceAliveNotifier.isSupported()) {
            return null
        }

        if (fromProxy) {
            val startConfig = ProxyServiceManager.instance.currentStartConfig()
            val startStyle = startConfig.startStyle
            val isBatteryIgnored = DeviceInfo.isIgnoringBatteryOptimizations()
            return when {
                !isBatteryIgnored -> NextStep.ToTutorial
                startStyle == StartStyle.AUTO_AFTER_UNKNOWN -> NextStep.ToCS
                else -> null
            }
        } else {
            return when (lastStep) {
                null,
                NextStep.ToTutorial -> {
                    val isBatteryIgnored = DeviceInfo.isIgnoringBatteryOptimizations()
                    if (!isBatteryIgnored) NextStep.ToTutorial else null
                }
                NextStep.ToCS -> NextStep.ToCS

                else -> null
            }
        }
    }


    fun showTutorialDialog(fragmentManager: FragmentManager, origin: String) {
        // Committing a DialogFragment after the state is saved throws IllegalStateException, so
        // the call is silently dropped instead.
        if (fragmentManager.isStateSaved) return

        val existing = fragmentManager.findFragmentByTag("TAG_TUTORIAL_DIALOG")
        // An existing fragment with the same tag means the tutorial is already up, which prevents
        // stacking duplicates on repeated taps.
        if (existing != null) return

        val dialog = ServiceAliveWizardFragment()

        val args = Bundle()
        args.putString("KEY_ORIGIN", origin)
        dialog.arguments = args

        dialog.show(fragmentManager, "TAG_TUTORIAL_DIALOG")
    }

    fun loadTutorialVideo() {
        val context = LetsApplication.instance
        val url = context.getString(R.string.service_alive_video_url)
        Glide.with(context)
            .asGif()
            .load(Uri.parse(url))
            .e(L5.j_2.d)
            .D0(object : RequestListener<GifDrawable> {
                // Returning true marks the failure as handled by this listener, so the target is
                // not told; the flag stays unset and a later status event can try again.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>, isFirstResource: Boolean): Boolean {
                    return true
                }

                override fun onResourceReady(resource: GifDrawable, model: Any, target: Target<GifDrawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    // Setting the flag makes preloadVideo return early from now on, and
                    // unregistering stops further status events from reloading the GIF.
                    LetsApplication.kv.encode("service_alive_video_tutorial_downloaded", true)
                    EventBus.getDefault().unregister(this@ServiceAliveNotifier)
                    return false
                }
            })
            .K0()
    }

    /**
     * Registering is idempotent thanks to the isRegistered check; the download itself waits for a
     * VPN status event rather than starting here.
     */
    fun preloadVideo() {
        if (!ServiceAliveNotifier.isSupported()) return
        if (LetsApplication.kv.decodeBool("service_alive_video_tutorial_downloaded")) return
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun isTutorialPending(): Boolean {
        return ServiceAliveNotifier.isSupported() &&
                !DeviceInfo.isIgnoringBatteryOptimizations()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(it: EventMessage) {
        if (it.type == EventType.ON_VPN_STATUS_CHANGED) {
            val statusEvent = it as MessageVpnStatus
            if (statusEvent.state == 2) {
                loadVideoAsync()
            }
        }
    }

    private fun loadVideoAsync() {
        // Posting hands the Glide request to the Schedulers thread instead of running it on the
        // EventBus delivery thread.
        Schedulers.instance().post {
            ServiceAliveNotifier.loadTutorialVideo()
        }
    }

    private fun showSimpleDialog(context: Context) {
        // The link is read once, when the dialog is built, and the ok callback later uses that
        // captured value.
        val link = ViewUtils.getLinkUrl()
        val instance = AppDialogs

        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "show")
        instance.showMessageDialog(context.getString(R.string.service_alive_setting_title),
            context.getString(R.string.service_alive_setting_message),
            context.getString(R.string.service_alive_setting_main_button),
            okBtnShowAsMain = false,
            onOkBtnClick = { handleDeepLink(context, link) },
            okBtnText = context.getString(R.string.service_alive_setting_close_button),
            needOpenUrl = false,
            onNegativeBtnClick = { trackSettingClose() })
    }

    private fun showDialogWithTutorial(context: Context, fragmentManager: FragmentManager) {
        val instance = AppDialogs
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "show")
        instance.showMessageDialog(context.getString(R.string.service_alive_tutorial_title),
            context.getString(R.string.service_alive_tutorial_message),
            context.getString(R.string.service_alive_tutorial_main_button),
            okBtnShowAsMain = false,
            onOkBtnClick = { showTutorial(fragmentManager) },
            okBtnText = context.getString(R.string.service_alive_tutorial_close_button),
            needOpenUrl = false,
            onNegativeBtnClick = { trackDialogClose() })
    }

    /**
     * A letsvpn2 URI with host "cs" opens the support chat, passing its "message" query parameter,
     * which may be null. Any other URI goes to an ACTION_VIEW activity, but only if one resolves.
     * The "main" event is logged on both paths, even if nothing opened.
     */
    private fun handleDeepLink(context: Context, url: String) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) &&
            uri.host?.equals("cs", ignoreCase = true) == true) {
            val source = uri.getQueryParameter("message")
            SupportChat.openIntercom(source)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {}
            }
        }
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "main")
    }

    fun openArticle(context: Context) {
        val intent = Intent(context, ArticleWebViewActivity::class.java).apply {
            putExtra("url", ViewUtils.getArticleUrl())
        }

        // Starting the activity only when an activity resolves keeps startActivity from throwing
        // ActivityNotFoundException; other start exceptions are caught and dropped.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {}
        }

        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting_more", "second")
    }

    fun showAliveDialog(context: Context, fragmentManager: FragmentManager) {
        // The shown flag is set before choosing a variant, so shouldShowDialog returns false from
        // then on whichever dialog appears. Supported devices get the tutorial variant; all others
        // get the simple one with the external link.
        LetsApplication.kv.encode("service_alive_dialog_shown", true)
        if (ServiceAliveNotifier.isSupported()) {
            showDialogWithTutorial(context, fragmentManager)
            return
        }
        showSimpleDialog(context)
    }

    private fun trackSettingClose() {
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "close")
    }

    private fun trackDialogClose() {
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "close")
    }

    private fun connectFromMore() {
        SupportChat.openIntercom()
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting_more", "main")
    }

    fun showMoreDialog(context: Context) {
        val instance = AppDialogs
        instance.logAppDialogEvent("notifacation_service_alive_setting_more", "show")
        // The ok callback opens the support chat, and the negative callback opens the article,
        // each logging under "notifacation_service_alive_setting_more".
        instance.showMessageDialog(context.getString(R.string.service_alive_more_title),
            context.getString(R.string.service_alive_more_message),
            context.getString(R.string.service_alive_more_main_button),
            okBtnShowAsMain = false,
            onOkBtnClick = { connectFromMore() },
            okBtnText = context.getString(R.string.service_alive_more_second_button),
            needOpenUrl = false,
            onNegativeBtnClick = { openArticle(context) })
    }
    private fun showTutorial(fragmentManager: FragmentManager) {
        // The "dialog" origin is stored in the wizard's arguments under KEY_ORIGIN, which tells
        // this entry apart from other callers of showTutorialDialog.
        val origin = "dialog"
        showTutorialDialog(fragmentManager, origin)
        AppDialogs.logAppDialogEvent("notifacation_service_alive_setting", "main")
    }
}
