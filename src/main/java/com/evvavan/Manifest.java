package com.evvavan;

/**
 * Holds the app's custom permission names as string constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvavan.permission.C2D_MESSAGE";
    }
}
