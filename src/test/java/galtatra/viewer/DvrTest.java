package galtatra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    static final String MAC = "00:1A:2B:3C:4D:5E";
    Context app;

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        Host.dvr.clearEvents();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (AnViewer.viewer != null) AnViewer.viewer.DisconnectClick(null);
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the viewer's quick connect form for the DVR's port and user, presses button and hands back the result. */
    static void quickConnect(AnViewer viewer, String host, String password, String button) {
        Host.click(viewer, "Quick");
        QuickConnect quick = Host.open(viewer, QuickConnect.class);
        ((EditText) quick.findViewById(R.id.EditTextHostName)).setText(host);
        ((EditText) quick.findViewById(R.id.EditTextPortNum)).setText("10430");
        ((EditText) quick.findViewById(R.id.EditTextUserId)).setText("admin");
        ((EditText) quick.findViewById(R.id.EditTextPassword)).setText(password);
        Host.click(quick, button);
        Host.returnResult(viewer, quick);
    }

    /** The site list button, which also brings the viewer back to where Quick works. */
    static void toSiteList(AnViewer viewer) {
        viewer.findViewById(R.id.imageButton3).performClick();
        assertEquals(SiteList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    static void waitForLogin(String login) {
        Host.waitFor(login, 10000, () -> Host.dvr.events().contains(login));
    }

    @Test
    public void quickConnectLogsInToTheDvrWithBothSocketsAndTheCountdownRuns() throws Exception {
        Host.loginToSiteList("kim", "1234");
        AnViewer viewer = AnViewer.viewer;
        write("AnViewer.quick", "");
        quickConnect(viewer, "0A1B2C3D4E5F", "1", "Connect");
        assertEquals("0A1B2C3D4E5F,10430,admin,1,no,0,0", read("AnViewer.quick"));
        Host.waitFor("the connection", 10000, () -> viewer.m_connected);
        List<String> events = Host.dvr.events();
        int login = events.indexOf("login admin 1");
        assertTrue(events.toString(), login >= 0 && events.get(login + 1).equals("vtt"));
        assertTrue(events.toString(), events.get(login + 2).startsWith("hostfd ") && events.get(login + 3).equals("stream l"));
        int limit = AnViewer.client_wh.Limit;
        Host.waitFor("the countdown", 5000, () -> AnViewer.client_wh.Limit < limit);

        toSiteList(viewer);
        Host.click(viewer, "Quick");
        QuickConnect again = Host.open(viewer, QuickConnect.class);
        assertEquals("0A1B2C3D4E5F", text(again, R.id.EditTextHostName));
        assertEquals("10430", text(again, R.id.EditTextPortNum));
    }

    @Test
    public void quickConnectRefusesAWrongPasswordAnUnknownHostAndCloseChangesNothing() throws Exception {
        Host.loginToSiteList("kim", "1234");
        AnViewer viewer = AnViewer.viewer;
        quickConnect(viewer, "0A1B2C3D4E5F", "비밀", "Connect");
        waitForLogin("login admin 비밀");
        Host.idle(500);
        assertFalse(viewer.m_connected);

        toSiteList(viewer);
        quickConnect(viewer, "FFFFFFFFFFFF", "1", "Connect");
        Host.waitFor("the wrong address text", 5000, () -> "잘못된 주소입니다. 확인해주세요.".equals(viewer.alter_text.getText().toString()));
        assertFalse(viewer.m_connected);

        toSiteList(viewer);
        Host.dvr.clearEvents();
        quickConnect(viewer, "0A1B2C3D4E5F", "1", "Close");
        Host.idle(1000);
        assertFalse(viewer.m_connected);
        assertTrue(Host.dvr.events().isEmpty());
        assertEquals("FFFFFFFFFFFF,10430,admin,1,no,0,0", read("AnViewer.quick"));
    }

    @Test
    public void aNewViewerReconnectsTheDvrOfTheLastViewedSite() throws Exception {
        Host.login("kim", "1234");
        write("AnViewer.autoConnect", "[Seoul Tower] Gate@_@0A1B2C3D4E5F@_@10430@_@admin@_@1");
        AnViewer viewer = Robolectric.buildActivity(AnViewer.class).setup().get();
        waitForLogin("login admin 1");
        Host.waitFor("the connection", 10000, () -> viewer.m_connected);
    }

    @Test
    public void addAndEditACamera() throws Exception {
        SiteList list = Host.loginToSiteList("kim", "1234");
        ListView rows = list.findViewById(R.id.listViewSiteList);

        Host.click(list, "Add");
        SiteEdit edit = Host.open(list, SiteEdit.class);
        Host.click(edit, "Close");
        Host.returnResult(list, edit);
        Host.click(list, "Add");
        edit = Host.open(list, SiteEdit.class);
        edit.onBackPressed();
        Host.returnResult(list, edit);
        assertEquals(2, rows.getCount());

        edit = add(list, "Dock", "0E5F60718293", false);
        Host.returnResult(list, edit);
        assertEquals("Dock", rows.getItemAtPosition(2));
        assertTrue(read("AnViewer.lst").endsWith("Dock@_@0E5F60718293@_@10430@_@admin@_@1\r\n"));

        edit = add(list, "Local DVR", "127.0.0.1", true);
        Host.returnResult(list, edit);
        assertEquals("Local DVR", rows.getItemAtPosition(3));
        assertTrue(read("AnViewer.lst").endsWith("Local DVR@_@127.0.0.1@_@10430@_@admin@_@1@_@" + MAC + "\r\n"));
        assertTrue(Host.dvr.events().contains("MACA"));

        Host.tapRow(rows, 2);
        Host.click(list, "Edit");
        edit = Host.open(list, SiteEdit.class);
        assertEquals("Dock", text(edit, R.id.siteedit_editDvrName));
        assertEquals("0E5F60718293", text(edit, R.id.siteedit_editViewID));
        ((EditText) edit.findViewById(R.id.siteedit_editDvrName)).setText("Dock East");
        Host.click(edit, "Save");
        Host.returnResult(list, edit);
        assertEquals("Dock East", rows.getItemAtPosition(2));
        assertEquals(4, rows.getCount());
    }

    @Test
    public void aMacCheckWithNoDvrThereShowsTheAlertAndClearsTheBox() throws Exception {
        SiteList list = Host.loginToSiteList("kim", "1234");
        Host.click(list, "Add");
        SiteEdit edit = Host.open(list, SiteEdit.class);
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        ((EditText) edit.findViewById(R.id.siteedit_editViewID)).setText("127.0.0.1");
        ((EditText) edit.findViewById(R.id.siteedit_editPortNumber)).setText(String.valueOf(closedPort));
        ((CheckBox) edit.findViewById(R.id.checkBox1)).setChecked(true);
        Host.click(edit, "Save");
        assertEquals("Failed to Get MacAddress - Connect Fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((CheckBox) edit.findViewById(R.id.checkBox1)).isChecked());
        assertFalse(edit.isFinishing());
    }

    static SiteEdit add(SiteList list, String name, String viewId, boolean mac) {
        Host.click(list, "Add");
        SiteEdit edit = Host.open(list, SiteEdit.class);
        ((EditText) edit.findViewById(R.id.siteedit_editDvrName)).setText(name);
        ((EditText) edit.findViewById(R.id.siteedit_editViewID)).setText(viewId);
        ((CheckBox) edit.findViewById(R.id.checkBox1)).setChecked(mac);
        Host.click(edit, "Save");
        assertTrue(edit.isFinishing());
        return edit;
    }

    @Test
    public void pushAlarmsListNewestFirstAndConnectOpensTheDvrOfTheMatchingSite() throws Exception {
        shadowOf(Host.login("kim", "1234")).getNextStartedActivity();
        String site = "Gate,0A1B2C3D4E5F,10430,admin,1,0,true," + MAC;
        write("AnViewer.lst", site + "\r\nYard,0C3D4E5F6071,10430,admin,1,0,true,00:00:00:00:00:02\r\n");
        write("PushAlarm2.lst", "{\"Message\":\"Motion CH1\",\"MACAddress\":\"" + MAC + "\"}\nnot an alarm\n"
                + "{\"Message\":\"Video loss CH2\",\"MACAddress\":\"" + MAC + "\"}\n");
        write("PushAlarm.lst", "{\"Message\":\"Door CH3\",\"MACAddress\":\"00:00:00:00:00:01\"}\n"
                + "{\"Message\":\"Motion CH4\",\"MACAddress\":\"" + MAC.toLowerCase() + "\"}\n");

        // no viewer yet: Connect opens one with the site line, and it logs in to the DVR
        AnViewer.viewer = null;
        PushAlarmList alarms = Robolectric.buildActivity(PushAlarmList.class).setup().get();
        ListView rows = alarms.findViewById(R.id.pushalarmList);
        assertEquals(List.of("Motion CH4", "Door CH3", "Video loss CH2", "Motion CH1"), LoginTest.rows(rows));
        Host.click(alarms, "Connect");
        AnViewer viewer = Host.open(alarms, AnViewer.class);
        assertEquals(site, viewer.getIntent().getStringExtra("data"));
        waitForLogin("login admin 1");
        Host.waitFor("the connection", 10000, () -> viewer.m_connected);
        viewer.DisconnectClick(null);

        // a viewer already open gets the site line back and logs in to the DVR
        Host.dvr.clearEvents();
        viewer.startActivityForResult(new Intent(viewer, PushAlarmList.class), 10);
        alarms = Host.open(viewer, PushAlarmList.class);
        Host.tapRow(alarms.findViewById(R.id.pushalarmList), 2);
        Host.click(alarms, "Connect");
        assertTrue(alarms.isFinishing());
        Host.returnResult(viewer, alarms);
        waitForLogin("login admin 1");
        Host.waitFor("the connection", 10000, () -> viewer.m_connected);

        alarms = Robolectric.buildActivity(PushAlarmList.class).setup().get();
        Host.tapRow(alarms.findViewById(R.id.pushalarmList), 1);
        Host.click(alarms, "Connect");
        assertEquals("No DVR List - MacAddres(00:00:00:00:00:01)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        Host.click(alarms, "Close");
        assertTrue(alarms.isFinishing());

        PushAlarmMsg msg = Robolectric.buildActivity(PushAlarmMsg.class,
                new Intent(app, PushAlarmMsg.class).putExtra("msg", "Motion CH4")).setup().get();
        assertEquals("Motion CH4", text(msg, R.id.textViewPushAlarm));
        long now = SystemClock.uptimeMillis();
        msg.findViewById(R.id.LayoutPushAlarm).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(msg.isFinishing());
    }
}
