/*
 * Probes for Android reflectively, so this code can also load on a plain JVM. hasMainLooper calls
 * Looper.getMainLooper through reflection. createInstance builds AndroidComponentsImpl through its
 * public no-argument constructor. Each method turns failure into false or null instead of letting
 * it propagate.
 */
package app.eventbus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.android.AndroidComponentsImpl;

public abstract class AndroidComponentsFactory {

    /**
     * Referencing the class literal can itself throw NoClassDefFoundError when the class is
     * absent, which is why that error is caught alongside ClassNotFoundException.
     */
    public static boolean isImplAvailable() {
        try {
            // keeps the catch clause legal for the compiler
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // loading the class by name forces it to load
            Class.forName(AndroidComponentsImpl.class.getName());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }

    public static AndroidComponents createInstance() {
        try {
            // loading the class by name forces it to load
            Class.forName(AndroidComponentsImpl.class.getName());
            Class<?> clazz = AndroidComponentsImpl.class;
            Constructor<?> constructor = clazz.getConstructor();
            Object result = constructor.newInstance();
            // If the created object is not an AndroidComponents, the ClassCastException raised
            // here is also caught below and gives null.
            return (AndroidComponents) result;
        } catch (Throwable t) {
            // NoClassDefFoundError, IllegalAccessException, InvocationTargetException
            return null;
        }
    }

    public static boolean hasMainLooper() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            Method getMainLooperMethod = looperClass.getDeclaredMethod("getMainLooper");
            // Passing null as the receiver works because getMainLooper is static; an exception
            // thrown inside it arrives wrapped as InvocationTargetException and gives false.
            Object mainLooper = getMainLooperMethod.invoke(null);

            return mainLooper != null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

}
