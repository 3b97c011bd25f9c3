/*
 * Holds one shared pair of EventBus logger and main-thread support, built once when the class
 * initializes; it stays null when no Android main looper is found or when building the
 * implementation fails, and isAvailable reports which case applies.
 */
package app.eventbus;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

public abstract class AndroidComponents {

    public static final AndroidComponents instance;

    static {
        instance = AndroidComponentsFactory.hasMainLooper() ? AndroidComponentsFactory.createInstance() : null;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static AndroidComponents get() {
        return instance;
    }

    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;

    public AndroidComponents(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

}
