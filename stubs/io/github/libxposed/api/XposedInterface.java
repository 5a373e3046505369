// Stand-in for the libxposed API's XposedInterface (the Xposed framework supplies the real one at run
// time; no registry serves it). Only the members IslandXposedEntry uses.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** Runs around a hooked method; returns what the call returns. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method: its receiver, its arguments, and the rest of the chain. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        /** Runs the next hooker, or the original method after the last one. */
        Object proceed(Object[] args);
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    int getApiVersion();

    String getFrameworkName();
}
