// Stand-in for the Cast framework's CastContext: no cast devices exist here, so the state stays
// NO_DEVICES_AVAILABLE and listeners are only kept; not the real library.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CastContext {
    private static CastContext sharedInstance;

    private final Set<CastStateListener> listeners = new CopyOnWriteArraySet<>();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public int getCastState() {
        // Fixed here; the real CastContext reports the live cast state.
        return CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }
}
