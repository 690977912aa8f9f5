/*
 * Holds annotation types kept at run time, so reflection can read them, for example through
 * Method.isAnnotationPresent.
 */
package com.taltavia.isd.sksj.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotations naming the category each ISKSJObject method belongs to.
 */
public final class SksjAnnotation {

    @Retention(RetentionPolicy.RUNTIME) public @interface Error {}
    @Retention(RetentionPolicy.RUNTIME) public @interface Logging {}
    @Retention(RetentionPolicy.RUNTIME) public @interface Language {}
    @Retention(RetentionPolicy.RUNTIME) public @interface GUI {}
    @Retention(RetentionPolicy.RUNTIME) public @interface General {}
    @Retention(RetentionPolicy.RUNTIME) public @interface Providers {}
    @Retention(RetentionPolicy.RUNTIME) public @interface KeyAPI {}
    @Retention(RetentionPolicy.RUNTIME) public @interface FileKeyAPI {}
    @Retention(RetentionPolicy.RUNTIME) public @interface CardKeyAPI {}
    @Retention(RetentionPolicy.RUNTIME) public @interface KeyManagement {}
    @Retention(RetentionPolicy.RUNTIME) public @interface XslStorage {}
    @Retention(RetentionPolicy.RUNTIME) public @interface Signature {}
    @Retention(RetentionPolicy.RUNTIME) public @interface Attachments {}

    /**
     * The constructor is private because the class only groups the nested annotations and cannot
     * be created from outside.
     */
    private SksjAnnotation() {
    }
}
