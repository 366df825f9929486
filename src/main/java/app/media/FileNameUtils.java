/*
 * Holds string helpers that split names on the last dot or the last slash, working on text alone.
 */
package app.media;

import android.os.Environment;

import androidx.annotation.Nullable;

public class FileNameUtils {

    static {
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Nullable
    public static String getExtension(@Nullable final String s) {
        String substring;
        if (s == null) {
            substring = null;
        } else {
            // 46 is the character code of '.'.
            final int lastIndex = s.lastIndexOf(46);
            substring = null;
            // "song.mp3" gives "mp3"; ".nomedia" has its dot at index 0 and gives null;
            // "dir/file." gives "".
            if (lastIndex > 0) {
                substring = s.substring(lastIndex + 1);
            }
        }
        return substring;
    }

    @Nullable
    public static String getFileName(@Nullable final String s) {
        String substring;
        // Null input returns an empty string rather than null.
        if (s == null) {
            substring = "";
        } else {
            final int lastIndex = s.lastIndexOf('/');
            substring = s;
            // "/music/a.mp3" gives "a.mp3"; a name without a slash is returned unchanged.
            if (lastIndex > -1) {
                substring = s.substring(lastIndex + 1);
            }
        }
        return substring;
    }
}
