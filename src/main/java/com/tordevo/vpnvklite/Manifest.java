/*
 * Holds the app's message permission name as a constant for other code to reference.
 */
package com.tordevo.vpnvklite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tordevo.vpnvklite.permission.C2D_MESSAGE";
    }
}
