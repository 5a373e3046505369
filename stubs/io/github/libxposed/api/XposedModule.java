// Stand-in for the Xposed framework behind the libxposed API's XposedModule: a host program that is
// not rebuilt here. hook(...).intercept(...) records the hooker for that method, and call(...) runs a
// hooked method the way the framework does: through its hookers, last recorded outermost, with
// Chain.proceed running the real method. log prints.
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private static final Map<Executable, List<Hooker>> HOOKERS = new HashMap<>();

    protected XposedModule() {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> {
            synchronized (HOOKERS) {
                HOOKERS.computeIfAbsent(origin, k -> new ArrayList<>()).add(hooker);
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        System.out.println(tag + " [" + priority + "] " + msg);
    }

    @Override
    public int getApiVersion() {
        return 101;
    }

    @Override
    public String getFrameworkName() {
        return "stand-in";
    }

    /** Forgets every recorded hooker, as a newly started process has none. */
    public static void unhookAll() {
        synchronized (HOOKERS) {
            HOOKERS.clear();
        }
    }

    /** Calls a method or constructor as the framework would once it is hooked. */
    public static Object call(Executable origin, Object thisObject, Object... args) {
        List<Hooker> list;
        synchronized (HOOKERS) {
            list = new ArrayList<>(HOOKERS.getOrDefault(origin, new ArrayList<>()));
        }
        return new StandInChain(origin, thisObject, args, list, list.size() - 1).proceed(args);
    }

    private static final class StandInChain implements Chain {
        private final Executable origin;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        StandInChain(Executable origin, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.origin = origin;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Arrays.asList(args);
        }

        @Override
        public Object proceed(Object[] newArgs) {
            if (index >= 0) {
                try {
                    return hookers.get(index).intercept(
                            new StandInChain(origin, thisObject, newArgs, hookers, index - 1));
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
            try {
                origin.setAccessible(true);
                if (origin instanceof Method) {
                    return ((Method) origin).invoke(thisObject, newArgs);
                }
                return ((Constructor<?>) origin).newInstance(newArgs);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
