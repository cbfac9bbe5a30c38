package com.braribex.asc;

import com.braribex.asc.controller.Constants;
import com.braribex.asc.standin.ModuleStandIn;

import org.junit.After;
import org.junit.Before;

/** Starts the module stand-in on this machine before each test and stops it after. */
public abstract class ModuleTestBase {

    protected ModuleStandIn module;

    @Before
    public void startModule() throws Exception {
        Host.reset();
        module = new ModuleStandIn("1234");
        module.start(Constants.PORT);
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
