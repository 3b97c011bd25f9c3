package app.eventbus;

import android.os.Looper;

import hq.c_2;
import hq.e_2;
import hq.g_2;
import hq.k_2;

public class AndroidMainThreadSupport implements g_2 {

    @Override
    public boolean b() {
        // A thread without a looper gets null from myLooper and reads as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Override
    public k_2 a(c_2 eventBus) {
        return new e_2(eventBus, Looper.getMainLooper(), 10);
    }
}
