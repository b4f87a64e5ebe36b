package com.rennonor.SchoolDiary;

/**
 * The build constants a Gradle build generates; this Maven build keeps them here.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rennonor.npsdiary";
}
