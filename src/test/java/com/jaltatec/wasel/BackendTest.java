/*
 * Base class that gives each test a freshly reset app and a running backend whose output collects
 * in log; JUnit runs this @Before ahead of subclass ones and stops the server after every test.
 */
package com.jaltatec.wasel;

import static com.jaltatec.wasel.TestSupport.reset;
import static com.jaltatec.wasel.TestSupport.startBackend;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;

import backend.BackendServer;

/**
 * Tests against the backend stand-in, started on a free loopback port as the primary root server.
 */
public abstract class BackendTest {
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    protected BackendServer backend;

    @Before
    public void startBackendServer() throws Exception {
        reset(true);
        backend = startBackend(log);
    }

    @After
    public void stopBackendServer() {
        backend.stop();
    }
}
