/*
 * Holds shared string constants; the private constructor keeps the class from being instantiated.
 */
package com.ellerel.token;

public final class Constants {

    public static final String TOKENS_CACHE = "tokens";

    private Constants() {
        // not called
    }
}
