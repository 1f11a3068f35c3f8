// Stand-in for androidx.core ActivityRecreator's reflection fields (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package recreate;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RecreateHelper {
    public static Class<?> activityClass;
    public static Method relaunchMethod;
    public static Field relaunchField;
    public static Field altRelaunchField;
    public static Field tokenField;
    public static Field threadField;
    public static Handler mainHandler;
}
