/*
 * Looks up SharedPreferences.Editor.apply once by reflection at class load, and stores null when
 * the method is absent.
 */
package app.media;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class SharedPrefsCompat {
    public static final Method applyMethod;

    static {
        Method method;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ex) {
            method = null;
        }
        applyMethod = method;
    }

}
