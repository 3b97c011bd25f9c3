/*
 * Decides whether the keep-alive guidance applies, gated by DeviceUtils.isHuawei, API level O or
 * later and DeviceUtils.isChineseLocale, then picks between the tutorial sheet and the
 * customer-service dialog, shows confirm dialogs and logs each show, tap and close as APP_Dialog
 * events. The object also subscribes itself to EventBus: registerEventBus adds it while the
 * tutorial video is not downloaded, onMessageEvent starts the download on a VPN status change, and
 * the Glide listener stores the downloaded flag and unregisters it. The service_alive_dialog_shown
 * flag, set by markAndShowAliveDialog, keeps shouldPromptAutoAfterUnknown from prompting twice.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentManager
import app.dialog.AppDialogs
import app.servicealive.ServiceAliveWizardFragment
import analytics2.EventParams
import analytics2.EventTracker
import message.model.EventType
import message.model.EventMessage
import message.model.MessageVpnStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proxymanager.ProxyServiceManager
import proxymanager.VpnActionType
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.servicealive.article.ArticleWebViewActivity
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

object ServiceAliveHelper {

    fun isAliveFeatureAvailable(): Boolean {
        return DeviceUtils.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DeviceUtils.isChineseLocale()
    }

    fun isTutorialNeeded(): Boolean {
        return isAliveFeatureAvailable() && !DeviceUtils.isBatteryOptimizationIgnored()
    }

    /**
     * Example: with power save mode on, a battery level of 20 qualifies and 21 does not.
     */
    fun isAliveGuideEligible(): Boolean {
        return isAliveFeatureAvailable() && DeviceUtils.isPowerSaveMode() && DeviceUtils.getBatteryLevel() <= 20
    }

    /**
     * Both branches need the AUTO_AFTER_UNKNOWN action type and an unset
     * service_alive_dialog_shown flag; where the feature is available,
     * DeviceUtils.isBatteryOptimizationIgnored must also be false.
     */
    fun shouldPromptAutoAfterUnknown(): Boolean {
        val actionType = ProxyServiceManager.getInstance().buildStatusEvent().getActionType()
        return if (isAliveFeatureAvailable()) {
            actionType === VpnActionType.AUTO_AFTER_UNKNOWN &&
                !DeviceUtils.isBatteryOptimizationIgnored() &&
                !LetsApplication.store.getBoolean("service_alive_dialog_shown", false)
        } else {
            actionType === VpnActionType.AUTO_AFTER_UNKNOWN &&
                !LetsApplication.store.getBoolean("service_alive_dialog_shown", false)
        }
    }

    /** Downloads the tutorial video on a background thread. */
    fun loadVideoTutorialInBackground(): Unit { Schedulers.io().scheduleDirect(::loadTutorialVideo) }

    /** Notification action that opens the service alive guide. */
    fun createGuideAction(context: Context): NotificationCompat.Action {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // this URI; FLAG_IMMUTABLE is added from Android S, where a mutability flag is required.
        val intent = Intent(
            android.content.Intent.ACTION_VIEW,
            Uri.parse("letsvpn2://main/?action=action_to_service_alive_guide")
        )
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_notification,
            LetsApplication.instance.getString(R.string.service_alive_guide_action),
            pending
        ).build()
    }

    /** Logs a dialog event with the given dialog name and action. */
    fun trackDialogEvent(pageParam: String?, actionParam: String?) {
        // A null argument leaves its key out of the event instead of sending an empty value.
        val params = EventParams()
        if (pageParam != null) params.put("Dialog", pageParam)
        if (actionParam != null) params.put("Action", actionParam)
        EventTracker.trackEvent(params, 3, "APP_Dialog")
    }

    /**
     * Uses the same request code 0 as createGuideAction; the two remain separate PendingIntents
     * because their URIs differ.
     */
    fun createDisconnectPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getActivity(
            context, 0,
            Intent(Intent.ACTION_VIEW, Uri.parse("letsvpn2://main/?action=disconnect")),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
    }

    /**
     * Decide which dialog to show.
     * Automatic: tutorial if not whitelisted, or CS if AUTO_AFTER_UNKNOWN and already whitelisted.
     * Otherwise: keeps a requested CS target, or falls back to the tutorial if not whitelisted.
     */
    fun resolveDialogTarget(autoCheck: Boolean, current: ServiceAliveGuide?): ServiceAliveGuide? {
        // Returns null before any other check when the feature is unavailable, whatever current
        // is. Example: autoCheck true with optimization not ignored gives ToTutorial even for
        // AUTO_AFTER_UNKNOWN, while autoCheck false with current ToTutorial falls through to the
        // same optimization check.
        if (!isAliveFeatureAvailable()) return null
        if (autoCheck) {
            val actionType = ProxyServiceManager.getInstance().buildStatusEvent().getActionType()
            return if (!DeviceUtils.isBatteryOptimizationIgnored()) {
                ServiceAliveGuide.ToTutorial
            } else if (actionType === VpnActionType.AUTO_AFTER_UNKNOWN) {
                ServiceAliveGuide.ToCS
            } else {
                null
            }
        }
        if (current != null && current !== ServiceAliveGuide.ToTutorial) {
            return if (current === ServiceAliveGuide.ToCS) ServiceAliveGuide.ToCS else null
        }
        return if (!DeviceUtils.isBatteryOptimizationIgnored()) {
            ServiceAliveGuide.ToTutorial
        } else {
            null
        }
    }

    /** Show the tutorial sheet with the given origin, unless it is already shown. */
    fun showTutorialDialog(fm: FragmentManager, origin: String) {
        val tag = "TAG_TUTORIAL_DIALOG"
        // The origin reaches ServiceAliveWizardFragment under KEY_ORIGIN; the lookup uses the same
        // tag later passed to show, so a sheet still attached blocks a new one.
        if (fm.findFragmentByTag(tag) == null) {
            val fragment = ServiceAliveWizardFragment()
            val args = Bundle().apply { putString("KEY_ORIGIN", origin) }
            fragment.arguments = args
            fragment.show(fm, tag)
        }
    }

    fun showHuaweiDialog(context: Context): Unit {
        val guideUrl = UiHelper.getHelpUrl()
        val onGuideTap = {
            val uri = Uri.parse(guideUrl)
            if (LetsApplication.instance.gid == 0L && uri.scheme?.contains("letsvpn2") == true) {
                trackDialogEvent("notifacation_service_alive_setting", "main")
            } else if (uri.scheme?.equals("letsvpn2", ignoreCase = true) == true &&
                uri.host?.equals("cs", ignoreCase = true) == true) {
                NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
                trackDialogEvent("notifacation_service_alive_setting", "main")
            } else {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (ignored: Exception) {
                    }
                }
                trackDialogEvent("notifacation_service_alive_setting", "main")
            }
        }
        trackDialogEvent("notifacation_service_alive_setting", "show")
        AppDialogs.showConfirmDialog(
            context.getString(R.string.dialog_title_tip),
            context.getString(R.string.dialog_huawei_desc),
            context.getString(R.string.dialog_huawei_positive),
            false,
            onGuideTap,
            context.getString(R.string.dialog_huawei_negative),
            false,
            {
                trackDialogEvent("notifacation_service_alive_setting", "close")
            }
        )
    }

    /**
     * Unlike showHuaweiDialog, the guide tap stays in the app and opens the tutorial sheet with
     * origin dialog.
     */
    fun showAliveDialog(context: Context, fragmentManager: FragmentManager): Unit {
        val onGuideTap = {
            showTutorialDialog(fragmentManager, "dialog")
            trackDialogEvent("notifacation_service_alive_setting", "main")
        }
        trackDialogEvent("notifacation_service_alive_setting", "show")
        AppDialogs.showConfirmDialog(
            context.getString(R.string.service_alive_dialog_title),
            context.getString(R.string.service_alive_dialog_content),
            context.getString(R.string.service_alive_dialog_positive),
            false,
            onGuideTap,
            context.getString(R.string.service_alive_dialog_negative),
            false,
            {
                trackDialogEvent("notifacation_service_alive_setting", "close")
            }
        )
    }

    fun loadTutorialVideo(): Unit {
        // Returning false from onResourceReady lets Glide deliver the resource as usual;
        // onLoadFailed returns true to mark the failure handled, and since nothing is stored or
        // unregistered then, the next qualifying VPN status event tries the download again.
        val listener = object : RequestListener<GifDrawable> {
            override fun onResourceReady(
                resource: GifDrawable,
                dataObj: Any,
                target: Target<GifDrawable>?,
                source: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                LetsApplication.store.putBoolean("service_alive_video_tutorial_downloaded", true)
                // Unregistering here stops onMessageEvent from starting further downloads once the
                // video is cached.
                EventBus.getDefault().unregister(this@ServiceAliveHelper)
                return false
            }

            override fun onLoadFailed(
                glideException: GlideException?,
                dataObj: Any?,
                target: Target<GifDrawable>,
                isFirstResource: Boolean
            ): Boolean = true
        }

        // preload fetches into the cache without a view, and DiskCacheStrategy.RESOURCE keeps the
        // decoded result on disk for later loads of the same URL.
        Glide
            .with(LetsApplication.instance)
            .asGif()
            .load(Uri.parse(LetsApplication.instance.getString(R.string.service_alive_video_tutorial_url)))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .listener(listener)
            .preload()
    }

    /**
     * Both taps log under notifacation_service_alive_setting_more; the second tap is logged even
     * when no activity resolves for ArticleWebViewActivity.
     */
    fun showCsDialog(context: Context): Unit {
        val onMainTap = {
            NotificationDialogs.openCustomerService(context)
            trackDialogEvent("notifacation_service_alive_setting_more", "main")
        }
        val onSecondTap = {
            val intent = Intent(context, ArticleWebViewActivity::class.java)
            intent.putExtra("url", UiHelper.getHuaweiUrl())
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
            trackDialogEvent("notifacation_service_alive_setting_more", "second")
        }
        trackDialogEvent("notifacation_service_alive_setting_more", "show")
        AppDialogs.showConfirmDialog(
            context.getString(R.string.service_alive_cs_dialog_title),
            context.getString(R.string.service_alive_cs_dialog_content),
            context.getString(R.string.service_alive_cs_dialog_positive),
            false,
            onMainTap,
            context.getString(R.string.service_alive_cs_dialog_negative),
            false,
            onSecondTap
        )
    }

    /** Marks the dialog as shown, then shows the dialog for this device. */
    fun markAndShowAliveDialog(context: Context, fm: FragmentManager) {
        // The flag is written before either dialog appears, so shouldPromptAutoAfterUnknown
        // returns false from now on even if the user dismisses the dialog.
        LetsApplication.store.putBoolean("service_alive_dialog_shown", true)
        if (ServiceAliveHelper.isAliveFeatureAvailable()) {
            showAliveDialog(context, fm)
        } else {
            showHuaweiDialog(context)
        }
    }

    /** Starts the tutorial video download when the VPN status changes to 2. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(it: EventMessage) {
        // Other event types return at once, and the cast relies on ON_VPN_STATUS_CHANGED events
        // being MessageVpnStatus. Only a state equal to 2 starts the download, which BACKGROUND
        // delivery and the io scheduler keep off the main thread.
        if (it.messageType !== EventType.ON_VPN_STATUS_CHANGED) return
        val status = (it as MessageVpnStatus).state
        if (status != 2) return
        loadVideoTutorialInBackground()
    }

    fun registerEventBus(): Unit {
        // All three conditions must hold; the isRegistered check matters because EventBus throws
        // when the same subscriber is registered twice.
        if (ServiceAliveHelper.isAliveFeatureAvailable() &&
            !LetsApplication.store.decodeBool("service_alive_video_tutorial_downloaded") &&
            !EventBus.getDefault().isRegistered(ServiceAliveHelper)) {
            EventBus.getDefault().register(ServiceAliveHelper)
        }
    }
}
