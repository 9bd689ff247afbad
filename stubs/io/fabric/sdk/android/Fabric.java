/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by Maven Central): with()
 * starts the kits it is given and keeps them; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static volatile Fabric singleton;

    private final Map<String, Kit> kits = new LinkedHashMap<String, Kit>();

    private Fabric() {
    }

    /**
     * The first call creates the instance; later calls add kits not yet started and return the
     * same instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric();
            }
            if (kits != null) {
                for (Kit kit : kits) {
                    if (kit != null && !singleton.kits.containsKey(kit.getIdentifier())) {
                        singleton.kits.put(kit.getIdentifier(), kit);
                    }
                }
            }
            return singleton;
        }
    }
}
