package com.garmelin.alnashamauae;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the package name; renaming the package changes this value.
         */
        public static final String C2D_MESSAGE="com.garmelin.alnashamauae.permission.C2D_MESSAGE";
    }
}
