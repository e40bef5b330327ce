/*
 * Robolectric tests of the login flow and the screens it leads to. Each test calls
 * Host.startStandIns, drives activities through the Host helpers and then checks what was saved:
 * the UserData preferences, files in the app's files directory and the rows the site list shows.
 * The helpers rows and file turn a ListView's items and a file's UTF-8 contents into plain
 * strings, so each assertion compares text. Later steps read static fields such as AnViewer.viewer
 * and AnViewer.PlayStop. These are only set once an AnViewer activity has been built, so each test
 * builds one before it reads them.
 */
package galtatra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Context app;

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects every adapter item in order. The cast assumes the adapter holds Strings, so any
     * other item type throws ClassCastException. RecordingsTest reuses this helper.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    /**
     * Reads a file from the app's private files directory as UTF-8. A file that was never written
     * throws, so a missing file fails the test rather than comparing as empty.
     */
    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test
    public void aLoginOpensTheViewerWithTheUsersCameraRows() throws Exception {
        // A successful login finishes Login. It also stores the account in the UserData
        // preferences and writes AnViewer.login as id,password,type.
        Login login = Host.login("kim", "1234");
        assertTrue(login.isFinishing());
        SharedPreferences user = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        assertEquals("Kim Minsu", user.getString("userName", null));
        assertEquals("60", user.getString("limit", null));
        assertEquals("kim,1234,TypeN", file("AnViewer.login"));

        // The viewer is opened from the activity Login started, and the site list from the viewer.
        // Each expected row has the form [site] camera.
        AnViewer viewer = Host.open(login, AnViewer.class);
        SiteList list = Host.open(viewer, SiteList.class);
        assertEquals(List.of("[Seoul Tower] Gate", "[Busan Port] Crane"), rows(list.findViewById(R.id.listViewSiteList)));
    }

    @Test
    public void aRefusedLoginStaysOnTheScreen() {
        Login login = Host.login("kim", "wrong");
        // A refused login must leave Login unfinished and start no activity. It must also put some
        // text in the message view, although the wording is not checked.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(((TextView) login.findViewById(R.id.login_message)).length() > 0);
    }

    @Test
    public void aMacUsersRowsComeFromTheStoredData() {
        // An id made of # and twelve hex digits logs in as type mac. Its camera list comes back
        // inside the login reply and is stored under the data key.
        Host.login("#A0B1C2D3E4F5", "0000");
        SharedPreferences user = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        assertEquals("mac", user.getString("type", null));
        assertTrue(user.getString("data", "").contains("0D4E5F607182"));
        // Replacing data with a one-camera list shows that the site list reads the stored data.
        // commit() writes synchronously, so the next activity sees the new value.
        user.edit().putString("data", "{\"count\":1,\"body\":[{\"jobsite_nm\":\"Ulsan\",\"camera_nm\":\"Dock\",\"camera_id\":\"0E5F60718293\"}]}").commit();

        SiteList list = Host.open(Robolectric.buildActivity(AnViewer.class).setup().get(), SiteList.class);
        assertEquals(List.of("[Ulsan] Dock"), rows(list.findViewById(R.id.listViewSiteList)));
        assertEquals("", ((TextView) AnViewer.viewer.findViewById(R.id.ApplyTime)).getText().toString());
    }

    @Test
    public void aRowTapShowsTheConnectingMessageAndDeleteRewritesTheList() throws Exception {
        SiteList list = Host.loginToSiteList("kim", "1234");
        ListView rows = list.findViewById(R.id.listViewSiteList);
        // Tapping row 1 selects the second camera, and res_str then holds that camera's id.
        Host.tapRow(rows, 1);
        assertEquals("연결중입니다.", AnViewer.viewer.ConnectMSG.getText().toString());
        assertEquals("0B2C3D4E5F60", list.res_str);

        // Delete asks for confirmation. Answering yes drops the row and rewrites AnViewer.lst with
        // one line per remaining site, fields joined by @_@ and each line ended by CRLF.
        Host.click(list, "Delete");
        Host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("[Seoul Tower] Gate"), rows(rows));
        assertEquals("[Seoul Tower] Gate@_@0A1B2C3D4E5F@_@10430@_@admin@_@1\r\n", file("AnViewer.lst"));
    }

    @Test
    public void settingChangesThePasswordAndStaysOpenOnFail() throws Exception {
        Host.loginToSiteList("lee", "abcd");
        Host.click(AnViewer.viewer, "Setting");
        Setting setting = Host.open(AnViewer.viewer, Setting.class);
        ((EditText) setting.findViewById(R.id.pwdchang)).setText("efgh 5");
        Host.click(setting, "Save");
        // Setting finishes only after the save completes, so the test waits up to 5000 ms. The
        // file then records TypeU, and the new password logs in.
        Host.waitFor("Setting to close", 5000, setting::isFinishing);
        assertEquals("lee,efgh 5,TypeU", file("AnViewer.login"));
        assertTrue(Host.login("lee", "efgh 5").isFinishing());

        // Pointing the login file at an account that does not exist makes the save fail. After a
        // second of idle time the screen must still be open.
        Files.write(new File(app.getFilesDir(), "AnViewer.login").toPath(), "nobody,x,TypeN".getBytes());
        Setting refused = Robolectric.buildActivity(Setting.class).setup().get();
        Host.click(refused, "Save");
        Host.idle(1000);
        assertFalse(refused.isFinishing());
    }

    @Test
    public void settingsButtonsOpenLiveListAndSearch() {
        Robolectric.buildActivity(AnViewer.class).setup();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Each pair is a button label and the class it must start. getNextStartedActivity consumes
        // the intent it returns, so each pass sees only its own click.
        for (String[] button : new String[][] {{"Live", "AnViewer"}, {"List", "SiteList"}, {"Search", "Search"}}) {
            Host.click(setting, button[0]);
            Intent started = shadowOf(setting).getNextStartedActivity();
            assertEquals("galtatra.viewer." + button[1], started.getComponent().getClassName());
        }
    }
}
