/*
 * Queues server-sent notification dialogs and shows them one at a time on the current activity.
 * The supported kinds are standard dialogs, toasts and image dialogs. handleResponseDialog first
 * fetches any image and then calls enqueueAndShow, which adds the dialog to a name-deduplicated
 * queue. tryShow runs showNextQueuedDialog on the single RxJava scheduler thread, and that method
 * hands one dialog to dispatchDialog. The isDialogShowing flag, currentDialog and isPaused gate
 * that flow. Every dismiss path clears the flag and calls tryShow again, so the next queued dialog
 * appears only after the previous one closes.
 */
package world.letsgo.booster.android.dialog

import account.repository.AppsRequestValue
import app.repository.AccountRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import app.core.MainThreadChecker
import app.dialog.AppDialogs
import app.dialog.DialogImageManager
import app.dialog.EventBus
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2
import pl.droidsonroids.gif.GifDrawable
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.PictureDrawable
import android.view.ViewGroup
import java.util.LinkedList
import java.util.Queue
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ApiNotificationDialog
import world.letsgo.booster.android.data.bean.Button
import world.letsgo.booster.android.data.bean.Data
import world.letsgo.booster.android.data.bean.ImageDialog
import world.letsgo.booster.android.data.bean.NotificationData
import world.letsgo.booster.android.data.bean.NotificationDialog
import world.letsgo.booster.android.data.bean.StandardDialog
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity

/**
 * Central API Dialog Manager for Handling notification,toast,standard and image dialog
 */
class ApiNotificationManager {
    /**
     * The dialog last taken from the queue; enqueueDialog compares incoming names against it, and
     * dismiss callbacks reset it to null.
     */
    private var currentDialog: ApiNotificationDialog? = null
    /**
     * The toast currently attached to the activity, set on the UI thread in showToast and cleared
     * by ToastDismissListener.
     */
    private var toastView: CustomToastView? = null
    /**
     * Volatile because it is written from the UI thread and the single scheduler thread and read
     * from both.
     */
    @Volatile
    private var isDialogShowing: Boolean = false
    private val dialogQueue: Queue<ApiNotificationDialog?> = LinkedList()

    /**
     * The setter is renamed for the JVM because its default name, setPaused(Boolean), would clash
     * with the setPaused method below.
     */
    @Volatile
    @set:JvmName("assignPaused")
    var isPaused: Boolean = false
    /**
     * While false, showNextQueuedDialog holds back every dialog whose mainshow is true.
     */
    private var allowNonMainDialogs: Boolean = false

    fun hasCurrentDialog(): Boolean = currentDialog != null
    fun isPauseShowingDialog(): Boolean = isPaused
    fun hasToastView(): Boolean = toastView != null

    /**
     * Pauses the queue without clearing it; a later setPaused(false) resumes from the same queued
     * entries.
     */
    fun dismissAll() {
        setPaused(true)
        setDialogShowingFlag(false)
        currentDialog?.apply { currentDialog = null }
        toastView?.apply {
            // The toast's listener is removed before dismiss so that ToastDismissListener does not
            // run and call tryShow.
            setOnDismissListener(null)
            dismiss()
            toastView = null
        }
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
        if (!paused) {
            tryShow()
        }
    }

    fun enqueueAndShow(dialogData: ApiNotificationDialog) {
        Logger2.debug(tag, "readyToShowDialogQueue")
        enqueueDialog(dialogData)
        tryShow()
    }

    /**
     * Builds a standard-dialog fallback for an image dialog whose image could not be fetched. It
     * keeps the apiUri, name and mainshow of the source, uses the image alt text as the body and
     * passes true as the third constructor argument.
     */
    fun buildAltDialogCopy(dialog: ApiNotificationDialog): ApiNotificationDialog {
        val lastNotificationData = dialog.data?.notificationData?.notificationDialog
        val lastImageDialog = lastNotificationData?.imageDialog
        val dialogExternalUrl = lastImageDialog?.url
        val altText = lastImageDialog?.alt
        val buttons: MutableList<Button> = mutableListOf()
        val noBtnActionClick = Button("close", LetsApplication.instance.getString(R.string.h0), null)
        buttons.add(noBtnActionClick)
        // With a non-empty url, the buttons become [click, close], with the click button carrying
        // the url; with a null or empty url, only [close] remains.
        dialogExternalUrl?.takeIf { it.isNotEmpty() }?.apply {
            val actionClick = Button("click", LetsApplication.instance.getString(R.string.f0), this)
            buttons.add(0,actionClick)
        }
        val standardDialog =
            StandardDialog(
                LetsApplication.instance.getString(R.string.k1), altText, buttons
            )
        val dataDomain = Data(NotificationData(
            NotificationDialog(
                lastNotificationData?.name,
                lastNotificationData?.mainshow, standardDialog
            )
        ))
        val altDialog = ApiNotificationDialog(dialog.apiUri, dataDomain, true)
        return altDialog
    }


    fun setAllowNonMainDialogs(enable: Boolean) {
        allowNonMainDialogs = enable
        if (enable) {
            tryShow()
        }
    }

    /**
     * Check And Show Current Alert Instance
     */
    fun tryShow() {
        // The activity comes from a weak reference, so a collected or missing activity silently
        // skips showing.
        val act = LetsApplication.instance.currentActivityRef?.get()
        act?.apply {
            if (this !is BaseSwipeBackActivity || !isAlive()) {
                return
            }
            // Defers to AppDialogs when it already has dialogs of its own queued, so the two
            // sources never stack on screen.
            if (isDialogShowing || AppDialogs.instance.hasQueuedDialogs() || isPaused) {
                return
            }
            // Showing is moved off the caller's thread onto one shared thread. isDialogShowing is
            // checked again there because another scheduled run may have started a dialog in
            // between.
            Schedulers.single().scheduleDirect {
                //首先需要筛选Main是不是
                if (!isDialogShowing) {
                    showNextQueuedDialog()
                }
            }
        }
    }

    fun retryShowAll(){
        tryShow()
    }

    fun dismissToast() {
        toastView?.dismiss()
    }

    private fun setDialogShowingFlag(on: Boolean) {
        isDialogShowing = on
    }

    @Synchronized
    private fun enqueueDialog(queueDialog: ApiNotificationDialog) {
        // Case-insensitive match against the on-screen dialog's name. A repeat of the current
        // dialog is dropped, and so is a null name when currentDialog is also null or unnamed.
        val isNameDiff = queueDialog.data?.notificationData?.notificationDialog?.name
            .equals(currentDialog?.data?.notificationData?.notificationDialog?.name, true)
        if (isNameDiff) {
            return
        }
        // Check if the same name dialog is already in the queue
        var foundInQueue: ApiNotificationDialog? = null
        // The duplicate check within the queue uses case-sensitive ==, unlike the check against
        // currentDialog above.
        for (dialog in dialogQueue) {
            if (dialog?.data?.notificationData?.notificationDialog?.name ==
                queueDialog.data?.notificationData?.notificationDialog?.name
            ) {
                foundInQueue = dialog
                break
            }
        }
        // If not in queue, add it
        if (foundInQueue == null) {
            dialogQueue.offer(queueDialog)
        }
        Logger2.debug(tag, "current notification queue size=${dialogQueue.size}")
    }

    @Synchronized
    private fun showNextQueuedDialog() {
        val tempQueue = LinkedList<ApiNotificationDialog?>()

        Logger2.debug(tag, "ApiDialog Queue need to show size=${dialogQueue.size}")
        var count = 0
        val queuedCount = dialogQueue.size
        // Polls at most the number of entries present at the start, so re-offered entries are
        // never revisited in the same pass.
        while (!dialogQueue.isEmpty() && count < queuedCount) {
            val dialog = dialogQueue.poll()
            count++

            val isMainShow = dialog?.data?.notificationData?.notificationDialog?.mainshow == true
            // For example, with queue [A(mainshow), B, C] and allowNonMainDialogs false, A goes to
            // tempQueue and B is dispatched. The queue then ends as [C, A].
            if (isMainShow && !allowNonMainDialogs) {
                // Hold back main-show dialogs until they are allowed
                tempQueue.offer(dialog)
                continue
            }

            // Set before dispatch so that enqueueDialog can reject a same-named dialog while this
            // one is on screen.
            currentDialog = dialog
            dispatchDialog(dialog)
            break
        }

        // Reinsert skipped dialogs back to the main queue
        if (!tempQueue.isEmpty()) {
            // Held-back dialogs are appended after the entries that were not polled, so they lose
            // their original position.
            dialogQueue.addAll(tempQueue)
        }
    }

    private fun dispatchDialog(dialog: ApiNotificationDialog?) {
        dialog?.apply {
            // The kinds are checked in a fixed order: standard, then toast, then image. The first
            // non-null one decides how the whole entry is shown.
            val needToShowDialog = data?.notificationData?.notificationDialog
            needToShowDialog?.apply {
                standardDialog?.let {
                    showStandardDialog(dialog)
                    return
                }
                toast?.let {
                    showToastDialog(dialog)
                    return
                }
                imageDialog?.let {
                    showImageDialog(dialog)
                    return
                }
            }
        }
    }

    private fun showStandardDialog(dialog: ApiNotificationDialog) {
        val msg = "to Display Standard Dialog=$dialog"
        Logger2.debug(tag, msg)
        MainThreadChecker.instance.shouldRunInBackground(tag, msg)

        // With no live activity, this returns before the showing flag is set, so the queue is not
        // blocked.
        val activity = LetsApplication.instance.currentActivityRef?.get() ?: return

        // The flag is raised before posting to the UI thread so that a concurrent tryShow cannot
        // start a second dialog in the meantime.
        setDialogShowingFlag(true)
        activity.runOnUiThread {
            AppDialogs.instance.showApiNotificationDialog(
                dialog.apiUri,
                dialog,
                onClickAction = {
                    openApiLink(dialog)
                },
                onCloseAction = { doNothing() },
                onDismissAction = { resetDialogState() }
            )
        }
    }

    /**
     * The shared end-of-dialog step: it clears the current entry and the flag, then pulls the next
     * queued dialog.
     */
    private fun resetDialogState() {
        currentDialog = null
        setDialogShowingFlag(false)
        tryShow()
    }

    private fun openApiLink(dialog: ApiNotificationDialog) {
        // The link is not opened here; the apiUri is broadcast to EventBus observers.
        dialog.apiUri?.apply {
            EventBus.notifyObservers(this)
        }
    }

    private fun doNothing() {
        // Intentionally left blank
    }

    private fun showToastDialog(dialog: ApiNotificationDialog) {
        val toastData = dialog.data?.notificationData?.notificationDialog?.toast

        toastData?.let {
            val msg = "to Display Toast=$it"
            Logger2.debug(tag, msg)
            MainThreadChecker.instance.shouldRunInBackground(tag, msg)

            val message = it.text
            val durationSec = it.duration

            // A toast without text shows nothing and logs nothing, so the showing flag is never
            // raised for it.
            message?.let {
                showToast(it, durationSec)
                AppDialogs.instance.logApiDialogEvent(
                    dialog.apiUri,
                    dialog.data?.notificationData?.notificationDialog?.name,
                    "show",
                    "toast"
                )
            }
        }
    }

    /**
     * Direct toasts, not from the queue, replace any visible toast. They pass ignoreDismiss =
     * true, so they never set or clear the queue's showing flag.
     */
    fun showToastMessage(content: String, duration: Long?) {
        if (hasToastView()) {
            dismissToast()
        }
        showToast(content, duration, true)
    }

    private fun showToast(content: String, duration: Long?, ignoreDismiss: Boolean = false) {
        val activity = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (!ignoreDismiss) {
            setDialogShowingFlag(true)
        }
        activity.runOnUiThread {
            val rootView =
                activity.findViewById<ViewGroup>(R.id.g)
            val view = CustomToastView.makeToast(
                activity,
                content,
                (duration ?: 3) * 1000
            )
            // The vertical offset depends on the screen. On HomeActivity it is 70 when the
            // "UserCanInputPromoter" key-value flag is true and 100 otherwise; on any other
            // activity it is 10.
            val yOffset = when (activity) {
                is HomeActivity -> {
                    val userCanPromoted =
                        LetsApplication.kv.getBoolean("UserCanInputPromoter", false)
                    if (userCanPromoted) 70f else 100f
                }

                else -> 10f
            }
            CustomToastView.addToParent(rootView!!, view, yOffset)
            view.setMargins(50, 50)
            // The listener gets the same ignoreDismiss value, so only queue-driven toasts resume
            // the queue when they are dismissed.
            view.setOnDismissListener(ToastDismissListener(this, ignoreDismiss))
            toastView = view
        }
    }

    private fun showImageDialog(dialog: ApiNotificationDialog) {
        val imageDialog = dialog.data?.notificationData?.notificationDialog?.imageDialog
        imageDialog?.let {
            val msg = "to Display ImageDialog=$imageDialog"
            Logger2.debug(tag, msg)
            MainThreadChecker.instance.shouldRunInBackground(
                tag,
                msg
            )

            val name = dialog.data?.notificationData?.notificationDialog?.name
            val diskFilePath = imageDialog.filePath
            // Without a filePath, nothing is shown and the flag stays down.
            diskFilePath?.run {
                setDialogShowingFlag(true)
                // The image is decoded on the io scheduler. The show event is logged and the
                // dialog displayed on the main thread; any decode error clears state so the queue
                // is not stuck.
                Single.fromCallable({ loadDialogImage(diskFilePath) })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(ImageDialogShowLogger(dialog))
                    .subscribe(
                        ImageDialogLoadCallback(
                            imageDialog = imageDialog,
                            dialog = dialog,
                            name = name,
                            manager = this@ApiNotificationManager
                        ),
                        Consumer<Throwable> {
                            // On load failure the state is cleared and the queue is resumed.
                            resetDialogState()
                            Logger2.debug(
                                tag,
                                "Image File Convert Fail=${it.message}"
                            )
                        }
                    )
            }
        }
    }

    /**
     * Runs through doOnSuccess, so the "show" event is logged just before the load callback
     * displays the image.
     */
    private class ImageDialogShowLogger(private val dialog: ApiNotificationDialog) :
        Consumer<Any> {
        override fun accept(renderable: Any) {
            AppDialogs.instance.logApiDialogEvent(
                dialog.apiUri, dialog.data?.notificationData?.notificationDialog?.name,
                "show", "image"
            )
        }
    }

    /**
     * Receives the decoded image and passes it to AppDialogs. Close and click are only logged, and
     * dismiss releases the queue.
     */
    private class ImageDialogLoadCallback(
        private val imageDialog: ImageDialog,
        private val dialog: ApiNotificationDialog,
        private val name: String?,
        private val manager: ApiNotificationManager
    ) : Consumer<Any> {
        override fun accept(renderable: Any) {
            AppDialogs.instance.showImageDialog(
                drawable = renderable as? PictureDrawable,
                gif = renderable as? GifDrawable,
                bitmap = renderable as? Bitmap,
                imageUrl = imageDialog.url,
                onCloseAction = { logCloseClick(dialog, name) },
                onClickAction = { logActionClick(dialog, name) },
                onDismissAction = {
                    manager.currentDialog = null
                    manager.setDialogShowingFlag(false)
                    manager.tryShow()
                }
            )
        }

        companion object {
            fun logCloseClick(dialog: ApiNotificationDialog, name: String?) {
                val apiUri = dialog.apiUri
                AppDialogs.instance.logApiDialogEvent(apiUri, name, "close", "image")
            }

            fun logActionClick(dialog: ApiNotificationDialog, name: String?) {
                AppDialogs.instance.logApiDialogEvent(dialog.apiUri, name, "click", "image")
            }
        }
    }

    /**
     * The file type is chosen by extension, ignoring case. ".svg" is rendered to a PictureDrawable
     * and ".gif" becomes a GifDrawable; any other extension is decoded as a Bitmap.
     */
    private fun loadDialogImage(diskFilePath: String): Any {
        val file = java.io.File(diskFilePath)
        val isSvg = diskFilePath.endsWith(".svg", ignoreCase = true)
        return when {
            isSvg -> {
                // The stream is closed by use before renderToPicture runs, because the SVG is
                // fully parsed by then.
                val picture = file.inputStream().use { com.caverock.androidsvg.SVG.getFromInputStream(it) }.renderToPicture()
                PictureDrawable(picture)
            }

            !diskFilePath.endsWith(".gif", ignoreCase = true) -> {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                bitmap
            }

            else -> {
                val gif = GifDrawable(file)
                gif
            }
        }
    }

    /**
     * When showNoDismiss is true, only the toastView reference is cleared; the queue flag and
     * currentDialog are left untouched.
     */
    private class ToastDismissListener(
        private val manager: ApiNotificationManager,
        private val showNoDismiss: Boolean
    ) : CustomToastView.OnDismissListener {
        override fun onDismiss() {
            manager.toastView = null
            if (showNoDismiss) {
                return
            }
            manager.setDialogShowingFlag(false)
            manager.currentDialog = null
            manager.tryShow()
        }
    }

    /**
     * Image dialogs need their file on disk before they can be queued. Every other kind is queued
     * directly.
     */
    fun handleResponseDialog(b: ApiNotificationDialog) {
        Logger2.debug(tag, "ApiResponseDialog=$b isPauseShowingDialog=$isPaused")
        MainThreadChecker.instance.shouldRunInBackground(
            tag, "handle Api ResponseDialog"
        )
        val notificationDialog = b.data?.notificationData?.notificationDialog
        //If the net based need to fetch-download image first
        if (notificationDialog?.imageDialog != null) {
            val imgReqHost = b.data?.notificationData?.imgReqHost?.imgMedia
            val targetFilePath = notificationDialog.imageDialog?.filePath
            // Resolves the image host, downloads the image through DialogImageManager and then
            // queues the dialog with the local path.
            Observable.create<String> { emitter ->
                fetchImageHost(
                    imgReqHost,
                    emitter
                )
            }
                .flatMap(ImageRequestMapper(targetFilePath))
                .observeOn(Schedulers.io())
                .subscribe(
                    FilePathConsumer(b, this),
                    Consumer<Throwable> { error ->
                        val message =
                            LogFormatter2.instance.format("Fetch Image Dialog Fail=${error.message}, to use Alt")
                        LogWriter.instance.write(message)
                        //build alt dialog
                        val altDialog = buildAltDialogCopy(b)
                        enqueueAndShow(altDialog)
                    })
            return
        }
        enqueueAndShow(b)
    }

    /**
     * Emits a single host and then completes, or emits an error. The host comes from the response
     * when it is non-empty, and otherwise from the cached account's media domain.
     */
    private fun fetchImageHost(
        imgReqHost: String?,
        emitter: ObservableEmitter<String>
    ) {
        when {
            imgReqHost.isNullOrEmpty() -> {
                // Fall back to the image host of the cached account
                AccountRepository.getInstance().getAccount(AppsRequestValue(false))
                    .subscribe(
                        Consumer { account ->
                            val imgHost = account.userInfo.domainInfo?.media
                            if (imgHost.isNullOrEmpty()) {
                                emitter.onError(Throwable("Img request host Is null"))
                                return@Consumer
                            }
                            emitter.onNext(imgHost)
                            emitter.onComplete()
                        },
                        Consumer<Throwable> {
                            emitter.onError(Throwable("Account Local Cache Is Null"))
                        }
                    )
            }

            else -> {
                emitter.onNext(imgReqHost)
                emitter.onComplete()
            }
        }
    }

    /**
     * Maps the resolved host to DialogImageManager.observeImage, using the dialog's current
     * filePath as the image name.
     */
    private class ImageRequestMapper(
        private val filePath: String?,
    ) : Function<String, ObservableSource<CharSequence>> {
        override fun apply(imgHost: String): ObservableSource<CharSequence> {
            val dialogImageManager = DialogImageManager()
            return dialogImageManager.observeImage(
                apiHost = imgHost,
                imageName = filePath,
            )
        }
    }

    private class FilePathConsumer(
        private val dialog: ApiNotificationDialog,
        private val manager: ApiNotificationManager,
    ) : Consumer<CharSequence> {
        /**
         * Overwrites filePath on the original dialog object in place. The same instance is then
         * queued, and showImageDialog reads the downloaded local path from it.
         */
        override fun accept(filePath: CharSequence) {
            dialog.data
                ?.notificationData
                ?.notificationDialog
                ?.imageDialog
                ?.filePath = filePath.toString()
            Logger2.debug(tag, "Reset Api Image Dialog Response=$dialog")
            //再次弹窗
            manager.enqueueAndShow(dialog)
        }
    }



    /**
     * One shared manager holds the queue, the flags and the current dialog for the whole process.
     */
    companion object {
        private const val tag = "ApiNotificationManager"

        /**
         * The getter is renamed for the JVM because its default name would clash with the explicit
         * getInstance() below.
         */
        @get:JvmName("instanceValue")
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ApiNotificationManager()
        }

        @JvmStatic
        fun getInstance(): ApiNotificationManager = instance
    }
}
