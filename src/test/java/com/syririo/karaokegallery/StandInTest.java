package com.syririo.karaokegallery;

import com.syririo.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that reach the server: starts the stand-in server (stubs/server) with fresh
 * state and points the app's one server setting at it. */
public abstract class StandInTest {
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("karaoke.server", "http://127.0.0.1:" + StandInServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
