package com.mivalor.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The program's start in MicroEmulator: MyMidlet's constructor, startApp and the setup thread up
 * to its first server request, the login that the stand-in sees.
 */
public class StartTest {

    @Test
    public void programStartsAndSendsItsLogin() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForLog("login without user, uuid 0", 60000));
    }
}
