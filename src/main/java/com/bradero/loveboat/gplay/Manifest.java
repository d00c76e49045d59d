/*
 * Exposes the app's C2D_MESSAGE permission name as a static constant.
 */
package com.bradero.loveboat.gplay;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bradero.loveboat.gplay.permission.C2D_MESSAGE";
    }
}
