/*
 * Starts background setup work when the observed lifecycle owner is created. Three independent
 * coroutines run concurrently under one parent: Intercom initialization, deletion of old stored
 * files, and push setup followed by notification channel creation. Each task catches its own
 * errors, so one failing does not stop the others, and only an Intercom failure is logged.
 */
package world.letsgo.booster.android.application

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.FileStorage
import app.core.NotificationHelper
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.LogWriter
import world.letsgo.booster.android.R

class AppLifecycleObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Work runs off the main thread, and because it uses the owner's lifecycleScope,
        // unfinished tasks are cancelled when the owner is destroyed.
        owner.lifecycleScope.launch(Dispatchers.Default) {
            // intercom
            launch {
                // Catching here keeps an exception from reaching the parent coroutine, which would
                // otherwise cancel the sibling tasks.
                try {
                    Intercom.initialize(
                        world.letsgo.booster.android.application.LetsApplication.getInstance(),
                        world.letsgo.booster.android.application.LetsApplication.getInstance().resources.getString(
                            R.string.intercom_api_key
                        ), world.letsgo.booster.android.application.LetsApplication.getInstance().resources.getString(R.string.intercom_app_id)
                    )
                } catch (e: Throwable) {
                    LogWriter.log("intercomSDK initialize failed ${e.localizedMessage}")
                }
            }


            // File cleanup is disk work, so it switches to the IO dispatcher instead of inheriting
            // Default.
            launch(Dispatchers.IO) {
                try {
                    FileStorage.deleteOldFiles(world.letsgo.booster.android.application.LetsApplication.getInstance())
                } catch (_: Throwable) {
                }

            }


            launch {
                try {
                    val pushInitializer = UmengPushInitializer()
                    // preInit runs before initPush, and the channel is created only if both
                    // succeed, since an exception skips the rest of the block.
                    pushInitializer.preInit()
                    pushInitializer.initPush()
                    NotificationHelper.createChannel(LetsApplication.getInstance())
                } catch (_: Throwable) {
                }
            }

        }


    }

    /**
     * The remaining callbacks only delegate to the default implementations.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }


    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

}
