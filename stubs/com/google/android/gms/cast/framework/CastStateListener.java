// Stand-in for the Cast framework's CastStateListener; not the real library.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
