/* Stand-in for Google Play services' Tasks (see Task): finished tasks and a call run on the caller's thread. */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }

    public static <T> Task<T> call(Callable<T> callable) {
        try {
            return forResult(callable.call());
        } catch (Exception e) {
            return forException(e);
        }
    }

    public static <T> Task<T> call(Executor executor, Callable<T> callable) {
        return call(callable);
    }
}
