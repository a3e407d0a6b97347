/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.briletra.kamihime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galratix.games.kamihime.permission.C2D_MESSAGE";
    }
}
