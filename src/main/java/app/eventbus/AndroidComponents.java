package app.eventbus;

import hq.f_2;
import hq.g_2;

public abstract class AndroidComponents {

    public static final AndroidComponents instance;

    static {
        // Decided once, when the class loads. It is null when there is no main looper or when
        // creation fails, so callers check isAvailable first.
        instance = AndroidComponentsFactory.hasMainLooper() ? AndroidComponentsFactory.createInstance() : null;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * May return null; see isAvailable.
     */
    public static AndroidComponents get() {
        return instance;
    }

    public final f_2 logger;
    public final g_2 mainThreadSupport;

    public AndroidComponents(f_2 logger, g_2 mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

}
