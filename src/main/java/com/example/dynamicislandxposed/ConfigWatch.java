/*
 * Lets any number of callbacks react to device configuration changes while registering only one
 * broadcast receiver for the process. observe adds a callback, and the first successful call also
 * registers the receiver. Each configuration broadcast then runs every callback in the shared
 * list, in the order they were added.
 */
package com.example.dynamicislandxposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.ResultKt;

/** Shares a single configuration-change receiver among all listeners registered via observe;
 *  listeners are removed again with unobserve. */
public final class ConfigWatch {
    /**
     * Copy-on-write, so the receiver can iterate over the list while observe or unobserve change
     * it, without a ConcurrentModificationException.
     */
    static final CopyOnWriteArrayList<Function0> listeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;
    public static final ConfigWatch INSTANCE = new ConfigWatch();

    private ConfigWatch() {
    }

    public static final void observe(Context context, Function0 block) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(block, "block");
        CopyOnWriteArrayList<Function0> list = listeners;
        // A duplicate block is ignored, so a callback observed twice still runs only once per
        // broadcast.
        if (!list.contains(block)) {
            list.add(block);
        }
        if (receiver != null) {
            return;
        }
        // The application context is preferred, so the registration is not tied to the component
        // that first called observe.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                for (Function0 listener : ConfigWatch.listeners) {
                    // Each listener's exception is caught and dropped, so one failing callback
                    // does not stop the ones after it.
                    try {
                        listener.invoke();
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
            }
        };
        try {
            context.registerReceiver(r, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            // Stored only after registration succeeds. If registerReceiver throws, receiver stays
            // null and the next observe call tries again.
            receiver = r;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    /**
     * Only removes the listener. The receiver stays registered even when the list becomes empty.
     */
    public static final void unobserve(Function0 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        listeners.remove(block);
    }
}
