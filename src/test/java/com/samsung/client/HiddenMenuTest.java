package com.samsung.client;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.samsung.R;
import com.samsung.dmhiddenmenu.OMADM_MSL_Check;
import com.samsung.dmhiddenmenu.OMADM_Settings;
import com.samsung.dmhiddenmenu.PasswordNonceSettings;
import com.samsung.dmhiddenmenu.WapPushSimulation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 13 to 17 of JOBS.md: the hidden service menu. */
public class HiddenMenuTest extends Harness {

    private String text(android.app.Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private void press(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The text of a payload sent as hex digits of a 4-byte length and the text. */
    private static String payload(Object hex) {
        String s = (String) hex;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals((b.length - 4) * 2, ((b[2] & 0xff) << 8) | (b[3] & 0xff));
        return new String(b, 4, b.length - 4);
    }

    private OMADM_MSL_Check lockCheck(String typed) {
        OMADM_MSL_Check check = open(new Intent().setComponent(new ComponentName(app, OMADM_MSL_Check.class)));
        type(check, R.id.input_pwd, typed);
        press(check, R.id.ok_button);
        return check;
    }

    @Test
    public void lockCodeMatchOpensSettingsAndOtherCodesAreRefused() {
        phone.oemRawResponse = "ABC123".getBytes();
        OMADM_MSL_Check check = lockCheck("abc123");
        assertArrayEquals(new byte[] { 9, 2, 3 }, (byte[]) phone.requests.get(0).args[0]);
        assertEquals("com.samsung.intent.OMADM_Settings", nextStarted().getAction());
        assertTrue(check.isFinishing());
        check = lockCheck("000000");
        assertEquals("Invalid Lock Code!", ShadowToast.getTextOfLatestToast());
        assertFalse(check.isFinishing());
        phone.oemRawResponse = null;
        ShadowToast.reset();
        check = lockCheck("abc123");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(check.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void accountSettingsAreReadAndWrittenBack() {
        OMADM_Settings settings = open(new Intent("com.samsung.intent.OMADM_Settings").addCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(1, command(15).size());
        modem(109, "acc\nhttp://dm\nIPv4\n443\nsid\ncli\nDIGEST\n".getBytes());
        assertEquals("http://dm", text(settings, R.id.edit_srvr_addr));
        assertEquals("cli", text(settings, R.id.edit_client_name));
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner_srvr_addr_type)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_auth_pref)).getSelectedItemPosition());
        type(settings, R.id.edit_srvr_id, "");
        press(settings, R.id.omadm_ok);
        assertEquals("acc\nhttp://dm\nIPv4\n443\n \ncli\nDIGEST\n", payload(command(16).get(0)[2]));
        assertTrue(settings.isFinishing());
        settings.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals("com.samsung.intent.OMADM_Settings_2", nextStarted().getAction());
    }

    private PreferenceScreen menu2() {
        PreferenceActivity menu = open(new Intent("com.samsung.intent.OMADM_Settings_2").addCategory(Intent.CATEGORY_DEFAULT));
        return menu.getPreferenceScreen();
    }

    @Test
    public void loggingAndProxyAreSentStoredAndShownOnReopening() {
        PreferenceScreen root = menu2();
        click(root, 1);
        click(root, 5);
        assertEquals("\u0001", command(19).get(0)[2]);
        assertEquals("\u0001", command(22).get(0)[2]);
        root = menu2();
        assertTrue(((CheckBoxPreference) root.getPreference(1)).isChecked());
        assertTrue(((CheckBoxPreference) root.getPreference(5)).isChecked());
        click(root, 1);
        assertEquals("\u0002", command(19).get(1)[2]);
        assertFalse(((CheckBoxPreference) menu2().getPreference(1)).isChecked());
    }

    @Test
    public void generateAndRestoreAreSentOnlyFromTheDialog() {
        PreferenceScreen root = menu2();
        click(root, 3);
        assertEquals(0, command(20).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, command(20).size());
        click(root, 4);
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        restore.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, command(21).size());
        click(root, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, command(21).size());
    }

    @Test
    public void passwordsAndNoncesAreReadAndWrittenBack() {
        PasswordNonceSettings pns = open(new Intent("com.samsung.intent.PasswordNonceSettings").addCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(1, command(17).size());
        modem(110, "spw\nsn\ncpw\ncn\n".getBytes());
        assertEquals("spw", text(pns, R.id.edit_srvr_pwd));
        assertEquals("cn", text(pns, R.id.edit_client_nonce));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PasswordNonceSettings")) {
            assertFalse(item.msg, item.msg.matches("(data= )?-?[0-9]+"));
        }
        type(pns, R.id.edit_client_pwd, "new");
        press(pns, R.id.omadm_ok);
        assertEquals("spw\nsn\nnew\ncn\n", payload(command(18).get(0)[2]));
    }

    @Test
    public void niaSimulationIsStoredAsAWapPush() throws Exception {
        WapPushSimulation sim = open(new Intent("com.samsung.intent.WapPushSimulation").addCategory(Intent.CATEGORY_DEFAULT));
        type(sim, R.id.edit_ui_mode, "x");
        press(sim, R.id.omadm_wappush);
        assertTrue(SANStorage.isEmpty(app));
        type(sim, R.id.edit_ui_mode, "3");
        type(sim, R.id.edit_ses_id, "300");
        press(sim, R.id.omadm_wappush);
        TslcmnSan.TslSanMsg stored = SANStorage.next_san_msg(app);
        assertEquals(3, stored.ui_mode);
        assertEquals(300, stored.session_id);
        assertEquals(UserTouch.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
