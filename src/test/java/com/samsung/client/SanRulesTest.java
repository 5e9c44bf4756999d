/*
 * Checks the SAN message rules on messages built by WapPushSimulation: the parser's length checks
 * and fields, the erroneous and duplicate tests, the SANStorage queue, and the texts that dm gives
 * for error codes. The storage test shows that the queue outlives the in-memory list: after
 * SANStorage.list is set to null, the second message is still found.
 */
package com.samsung.client;

import com.samsung.R;
import com.samsung.dmhiddenmenu.WapPushSimulation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under jobs 8 and 5 to 7: SAN parsing and storage, and the error texts. */
public class SanRulesTest extends Harness {

    /**
     * Parses the whole array and fails the test unless the parser returns 1, its success code; the
     * later tests build their messages through this.
     */
    private static TslcmnSan.TslSanMsg parse(byte[] msg) {
        TslcmnSan.TslSanMsg san = new TslcmnSan.TslSanMsg();
        assertEquals(1, TslcmnSan.TslCmnSanParser(msg, msg.length, san));
        return san;
    }

    @Test
    public void parserRejectsShortMessagesAndReadsTheFields() {
        byte[] good = WapPushSimulation.generateWapMsg(3, 0x1234);
        TslcmnSan.TslSanMsg san = new TslcmnSan.TslSanMsg();
        // The parser goes by the length it is given, not by the array's: the same good bytes
        // passed with length 23 are refused with 0.
        assertEquals(0, TslcmnSan.TslCmnSanParser(good, 23, san));
        byte[] longId = good.clone();
        // Raising byte 23 to 7 also makes the parser return 0, so that byte is checked against the
        // bytes that follow it.
        longId[23] = 7;
        assertEquals(0, TslcmnSan.TslCmnSanParser(longId, longId.length, san));
        san = parse(good);
        // Version 11 and the server id text are what generateWapMsg writes; ui_mode and session_id
        // come from its two arguments, and there is no body.
        assertEquals(11, san.version);
        assertEquals(3, san.ui_mode);
        assertEquals(0, san.initiator);
        assertEquals(0x1234, san.session_id);
        assertEquals("sprint", new String(san.srvr_id));
        assertEquals(0, san.body_len);
        assertFalse(san.isErroneous());
    }

    @Test
    public void erroneousAndDuplicateMessagesAreTold() {
        TslcmnSan.TslSanMsg san = parse(WapPushSimulation.generateWapMsg(1, 1));
        // Each bad field is tried alone while the others are valid: ui_mode 0, initiator 2 and
        // version 13 are each flagged. Version 12 with mode 1 and initiator 1 passes.
        san.ui_mode = 0;
        assertTrue(san.isErroneous());
        san.ui_mode = 1;
        san.initiator = 2;
        assertTrue(san.isErroneous());
        san.initiator = 1;
        san.version = 13;
        assertTrue(san.isErroneous());
        san.version = 12;
        assertFalse(san.isErroneous());
        // A freshly parsed message with the same mode and session counts as a duplicate; changing
        // only the session id, 1 to 2, does not.
        assertTrue(san.isDuplicate(parse(WapPushSimulation.generateWapMsg(1, 1))));
        assertFalse(san.isDuplicate(parse(WapPushSimulation.generateWapMsg(1, 2))));
    }

    @Test
    public void storageRefusesBadAndDuplicateAndReplacesSameSession() {
        assertTrue(SANStorage.isEmpty(app));
        TslcmnSan.TslSanMsg bad = parse(WapPushSimulation.generateWapMsg(0, 1));
        // A message with ui_mode 0, which isErroneous rejects, is refused with -2 and never
        // stored.
        assertEquals(-2, SANStorage.append_san_msg(app, bad));
        assertEquals(1, SANStorage.append_san_msg(app, parse(WapPushSimulation.generateWapMsg(1, 1))));
        assertEquals(1, SANStorage.append_san_msg(app, parse(WapPushSimulation.generateWapMsg(3, 2))));
        // Resending mode 1, session 1 gives -3. Mode 2 with session 1 is then taken (1) and
        // replaces the stored session 1 message in place, so the head has session 1 and mode 2.
        assertEquals(-3, SANStorage.append_san_msg(app, parse(WapPushSimulation.generateWapMsg(1, 1))));
        assertEquals(1, SANStorage.append_san_msg(app, parse(WapPushSimulation.generateWapMsg(2, 1))));
        TslcmnSan.TslSanMsg head = SANStorage.next_san_msg(app);
        assertEquals(1, head.session_id);
        assertEquals(2, head.ui_mode);
        SANStorage.remove_san_msg(app);
        // Dropping the in-memory list makes isEmpty and next_san_msg read the kept queue again,
        // which still holds session 2 after the head was removed.
        SANStorage.list = null;
        assertFalse(SANStorage.isEmpty(app));
        assertEquals(2, SANStorage.next_san_msg(app).session_id);
        SANStorage.remove_san_msg(app);
        // Once the last message is removed, next_san_msg gives null, and after the list is dropped
        // isEmpty agrees.
        assertNull(SANStorage.next_san_msg(app));
        SANStorage.list = null;
        assertTrue(SANStorage.isEmpty(app));
    }

    @Test
    public void errorCodesGiveTheirTexts() {
        // Code -1 gives the IPC text, and 1 to 4, 6 and 7 each give their own text; code 5 is not
        // checked here.
        assertEquals(app.getString(R.string.err_ipc), dm.getErrorString(-1));
        assertEquals(app.getString(R.string.err_internal), dm.getErrorString(1));
        assertEquals(app.getString(R.string.err_instance), dm.getErrorString(2));
        assertEquals(app.getString(R.string.err_memory), dm.getErrorString(3));
        assertEquals(app.getString(R.string.err_cli_auth), dm.getErrorString(4));
        assertEquals(app.getString(R.string.err_conn), dm.getErrorString(6));
        assertEquals(app.getString(R.string.err_unknown), dm.getErrorString(7));
    }
}
