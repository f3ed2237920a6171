package com.google.android.gms.appindexing;

/**
 * Holds the same permission string as the other Manifest.permission constants, so change every
 * copy together.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selnevan.commandomission2.permission.C2D_MESSAGE";
    }
}
