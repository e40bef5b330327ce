/*
 * Robolectric tests of the recording search and the FTP download. setUp writes an
 * AnViewer.autoConnect file holding one site line, logs in to the site list and waits up to ten
 * seconds for AnViewer.viewer.m_connected. tearDown disconnects after every test. openSearch
 * selects row 0 and clicks Search; longPress fires a row's long-click and confirms the dialog that
 * follows. Downloads run on their own thread, so the tests wait on the message of the newest alert
 * dialog.
 */
package galtatra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    SiteList list;

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        // The autoConnect line uses the same @_@ field layout as the lines in AnViewer.lst.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "AnViewer.autoConnect").toPath(),
                "[Seoul Tower] Gate@_@0A1B2C3D4E5F@_@10430@_@admin@_@1".getBytes("UTF-8"));
        list = Host.loginToSiteList("kim", "1234");
        Host.waitFor("the DVR connection", 10000, () -> AnViewer.viewer.m_connected);
    }

    @After
    public void tearDown() {
        AnViewer.viewer.DisconnectClick(null);
    }

    Search openSearch() {
        Host.tapRow(list.findViewById(R.id.listViewSiteList), 0);
        Host.click(list, "Search");
        return Host.open(list, Search.class);
    }

    static void longPress(ListView rows, int row) {
        // Calls the long-click listener directly with a newly built row view, passing the row
        // index as both position and id.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(row, null, rows), row, row);
        Host.answerDialog(AlertDialog.BUTTON_POSITIVE);
    }

    static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theSearchScreenListsTheDvrsRecordingsAndPlayReturnsAPlaybackRequest() {
        Search search = openSearch();
        ListView rows = search.findViewById(R.id.search_listView2);
        // There is one row per recording: its channel and start time, as the search screen formats
        // them.
        assertEquals(List.of("CH: 1    Time: 2026/11/20-10:00:00", "CH: 2    Time: 2026/11/21-8:00:00",
                "CH: 1    Time: 2026/11/22-9:00:00"), LoginTest.rows(rows));

        Host.tapRow(rows, 1);
        Host.click(search, "Play");
        // Play must set RESULT_OK. Host.returnResult then hands that result to the site list,
        // which sets its own result intent carrying the time info and the command connect.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Host.returnResult(list, search);
        assertNotNull(shadowOf(list).getResultIntent().getStringExtra("SearchTimeInfo"));
        assertEquals("connect", shadowOf(list).getResultIntent().getStringExtra("cmd"));
    }

    @Test
    public void aLongPressDownloadsThatHoursFileOverFtp() throws Exception {
        Search search = openSearch();
        longPress(search.findViewById(R.id.search_listView2), 0);
        Host.waitFor("the download", 10000, () -> latestAlert().startsWith("Download complete"));
        // The saved name carries row 0's date and hour plus the server file name. Its content is
        // the server file's text, CRLF included.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/Pocketviewer/Bak_20261120_10_V_01.dat");
        assertEquals("DVR recording 202611/2010/V_01.dat\r\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertFalse(search._cProgressDlg.isShowing());
    }

    @Test
    public void aRecordingWithoutAFileOnTheServerStopsTheDownload() throws Exception {
        Search search = openSearch();
        // The server has no file for row 2's recording. The failure alert must appear, the
        // transfer thread must end within two seconds and no partial file may be left behind.
        longPress(search.findViewById(R.id.search_listView2), 2);
        Host.waitFor("the failure", 10000, () -> "Download was stop.".equals(latestAlert()));
        Thread transfer = search._cProgressTh;
        transfer.join(2000);
        assertFalse(transfer.isAlive());
        assertFalse(search._cProgressDlg.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/Pocketviewer/Bak_20261122_09_V_01.dat").exists());
    }
}
