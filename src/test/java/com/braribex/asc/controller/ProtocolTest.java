/*
 * Plain JUnit with no Robolectric. It builds commands with CommandFactory, wraps ASCII replies in
 * Response, and checks the text sent to the module and how its replies are read.
 */
package com.braribex.asc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The rules of the module's protocol as the app builds and reads it. */
public class ProtocolTest {

    private static Response reply(Command command, String text) {
        return new Response(command, text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void responseNamesErrorCodesOneToFourAndReadsTheParameterAfterOk() {
        // -40 is sent as 216 (256 - 40), and 10 unchanged.
        Command save = CommandFactory.getCommandSave("4", -40, 10);
        assertEquals("at+save4,216,10", save.toString());
        // ERROR-1 gives a syntax error naming the command, and 2..4 give their own messages, even
        // with a trailing CR LF. Other codes, and OK, give null.
        assertEquals("Syntax Error [Command: at+save4,216,10]", reply(save, "ERROR-1").interpretError());
        assertTrue(reply(save, "ERROR-2").interpretError().startsWith("Profildaten fehlerhaft"));
        assertTrue(reply(save, "ERROR-3").interpretError().startsWith("Show Mode nicht moeglich"));
        assertTrue(reply(save, "ERROR-4\r\n").interpretError().startsWith("Falsches PW"));
        assertNull(reply(save, "ERROR-7").interpretError());
        assertNull(reply(save, "OK").interpretError());

        // The parameter is the text after OK, whether numbers or a name; an error reply has none.
        Response ok = reply(CommandFactory.getCommandMax(), "OK80,176,80,176");
        assertTrue(ok.isOK());
        assertFalse(ok.isError());
        assertEquals("80,176,80,176", ok.getParameter());
        assertEquals("LOOKOUT GOLF", reply(CommandFactory.getCommandMax(), "OKLOOKOUT GOLF").getParameter());
        assertNull(reply(save, "ERROR-2").getParameter());
        assertEquals("4", reply(save, "ERROR-4").getErrorCode());
    }

    @Test
    public void signedValuesTravelAsUnsignedBytes() {
        // Negative values become 256 plus the value (-56 → 200, -128 → 128), and 0..127 stay as
        // they are.
        assertEquals(200, ControllerService.prepareValueForTransfer(-56));
        assertEquals(128, ControllerService.prepareValueForTransfer(-128));
        assertEquals(127, ControllerService.prepareValueForTransfer(127));
        // 300 goes out as 44 (300 - 256) and -1 as 255, so only the low byte is kept.
        assertEquals("at+set44,255", CommandFactory.getCommandSet(300, -1).toString());
        assertEquals("at+sm1,206,216", CommandFactory.getCommandSmWrite("1", 206, 216).toString());
        assertEquals("at+speedbp=40,1", CommandFactory.getCommandWriteSpeedBypassMode(true, 40).toString());
        assertEquals("at+opt3=1", CommandFactory.getCommandOptionWrite(3, true).toString());
    }

    @Test
    public void pingHostRunsOnePing() throws Exception {
        // Loopback must give 0.
        assertEquals(0, ControllerService.pingHost("127.0.0.1"));
    }
}
