package com.torsavel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a fresh server folder, and whatever it started is stopped after it. */
abstract class ServerTestBase {
    protected Harness h;

    @BeforeEach
    void setUpHarness() throws Exception {
        // Each test's Harness clears files left by the one before.
        h = new Harness();
    }

    @AfterEach
    void closeHarness() throws Exception {
        h.close();
    }
}
