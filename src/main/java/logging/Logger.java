package logging;

import android.util.Log;

/**
 * Writes to Android's log under its tag: log() at the level set with setLevel, info() at INFO.
 */
public final class Logger {
    public final String tag;
    public int level = Log.DEBUG;

    public Logger(String tag) {
        this.tag = tag;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void log(String msg) {
        Log.println(level, tag, msg);
    }

    public final void info(String msg) {
        Log.i(tag, msg);
    }
}
