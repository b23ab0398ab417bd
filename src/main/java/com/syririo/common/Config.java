package com.syririo.common;

public class Config {

    /** Turns on the debug logging. */
    public static final boolean debug = false;
}
