package com.garberen.android;

/** The build's flags that the code reads. */
public final class BuildConfig {
    /** Loads images past Glide's caches when on. */
    public static final boolean DEBUG_IMAGE_LOADING_NO_CACHE = false;
}
