package com.meldetec;

import backend.Backend;

import org.junit.After;
import org.junit.Before;

/** Tests that talk to the stand-in backend: a new one, on a free port, for each test. */
public abstract class BackendTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
