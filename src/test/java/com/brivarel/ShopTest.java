/*
 * JUnit base for shop tests. One stub server serves the whole class. Before each test a fresh Main
 * is set up and run until its home page has rendered, and the document is kept in home for
 * subclasses.
 */
package com.brivarel;

import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.entry.Main;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run Main on the stand-in shop: the server for the class, and Main
 * started on the home page before each test and finished after it.
 */
public abstract class ShopTest {
    private static HttpServer server;
    protected ActivityController<Main> app;
    protected CWebDocument home;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub root is relative to the working directory, as in every test here.
        server = ShopRun.serve("stubs/www");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() {
        app = Robolectric.buildActivity(Main.class).setup();
        home = ShopRun.shown(Main.getHomeUrl());
    }

    @After
    public void exit() {
        app.get().finish();
        app.pause().stop().destroy();
    }
}
