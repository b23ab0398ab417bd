package com.syririo.karaokegallery;

import com.syririo.standin.StandInServer;

import android.graphics.Bitmap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.nio.ByteBuffer;

/** Base of the tests that reach the server: starts the stand-in server (stubs/server) with fresh
 * state and points the app's one server setting at it. */
public abstract class StandInTest {
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("karaoke.server", "http://127.0.0.1:" + StandInServer.start(0));
    }

    /** Native graphics set up their JNI classes on the first thread that uses them: make it the test's
     * main thread, before the app's background tasks decode pictures. */
    @Before
    public void setUpGraphicsOnMainThread() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
