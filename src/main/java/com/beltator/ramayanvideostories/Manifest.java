/*
 * Exposes the C2D_MESSAGE permission name as a constant for code references.
 */
package com.beltator.ramayanvideostories;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.beltator.ramayanvideostories.permission.C2D_MESSAGE";
    }
}
