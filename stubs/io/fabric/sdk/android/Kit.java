/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served by Maven Central): the common
 * type of the kits handed to Fabric.with.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    /**
     * Called by Fabric.with once for each kit it starts.
     */
    void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getIdentifier();
}
