package com.braribex.asc;

import com.braribex.asc.controller.Constants;
import com.braribex.asc.standin.ModuleStandIn;

import org.junit.After;
import org.junit.Before;

import java.net.BindException;

/** Starts the module stand-in on this machine before each test and stops it after. */
public abstract class ModuleTestBase {

    protected ModuleStandIn module;

    @Before
    public void startModule() throws Exception {
        Host.reset();
        module = new ModuleStandIn("1234");
        module.start(Constants.PORT);
    }

    /**
     * Puts another stand-in in the module's place, before the app connects; the port is free once
     * the old stand-in's acceptor has let go of it.
     */
    protected void replaceModule(ModuleStandIn replacement) throws Exception {
        module.stop();
        module = replacement;
        Host.waitUntil(() -> {
            try {
                module.start(Constants.PORT);
                return true;
            } catch (BindException stillBound) {
                return false;
            }
        });
    }

    @After
    public void stopModule() throws Exception {
        try {
            Host.reset();
        } finally {
            module.stop();
        }
    }
}
