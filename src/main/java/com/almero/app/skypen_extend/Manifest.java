package com.almero.app.skypen_extend;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest; edit the manifest, not this value.
         */
        public static final String SECURITY = "com.crucialtec.btp.SECURITY";
    }
}
