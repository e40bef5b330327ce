package galtatra.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        Host.relay.clearReceived();
    }

    @After
    public void tearDown() throws Exception {
        Host.web.setUsedSeconds("kim", 600);
        if (AnViewer.viewer != null && AnViewer.viewer.m_MainMode != 0) AnViewer.viewer.onBackPressed();
    }

    /** The ids of the packets the relay received, and the bodies of those with id. */
    static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (byte[] p : Host.relay.received()) ids.add(p[0] & 0xff);
        return ids;
    }

    static List<byte[]> bodies(int id) {
        List<byte[]> bodies = new ArrayList<>();
        for (byte[] p : Host.relay.received()) if ((p[0] & 0xff) == id) bodies.add(Arrays.copyOfRange(p, 1, p.length));
        return bodies;
    }

    static boolean framesDrawn() {
        return AnViewer.m_SplitView.getVisibility() == View.VISIBLE
                && AnViewer.m_SplitView.m_ch[0].m_MyView.getDrawable() instanceof BitmapDrawable;
    }

    /** Logs in as kim, taps the first camera and presses button on the site list. */
    static SiteList select(String button) {
        SiteList list = Host.loginToSiteList("kim", "1234");
        Host.tapRow(list.findViewById(R.id.listViewSiteList), 0);
        Host.click(list, button);
        return list;
    }

    @Test
    public void liveDrawsTheCameraWithTimeAndRemainingMinutesUntilTheViewEnds() throws Exception {
        SiteList list = select("Live");
        AnViewer viewer = AnViewer.viewer;
        Host.returnResult(viewer, list);
        Host.waitFor("live frames", 20000, LiveTest::framesDrawn);

        assertEquals(Arrays.asList(0x81, 0x03, 0x12), ids().subList(0, 3));
        assertArrayEquals("_N=,0A1B2C3D4E5F\0kim\0".getBytes("UTF-8"), bodies(0x81).get(0));
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertTrue(viewer.real_time.getText().toString().startsWith(today));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.connectTimeBar).getVisibility());
        assertTrue(viewer.Apply_text.getText().toString().endsWith(" 50분"));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AnViewer.autoConnect");
        assertEquals("[Seoul Tower] Gate@_@0A1B2C3D4E5F@_@10430@_@admin@_@1", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        viewer.findViewById(R.id.imageButton1).performClick();
        Host.waitFor("the stop packet", 5000, () -> ids().contains(0x17));
        assertArrayEquals(new byte[] {0}, bodies(0x17).get(0));
        assertFalse(viewer.elite_client.isConnected());
        assertEquals(SiteList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveWithNoCameraSelectedShowsAToast() {
        SiteList list = Host.loginToSiteList("kim", "1234");
        Host.click(list, "Live");
        assertEquals("장비를 먼저 선택해 주세요", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void theDailyLimitEndsTheViewWhenTheTimeIsUsedUp() throws Exception {
        Host.web.setUsedSeconds("kim", 60 * 60 - 2);
        SiteList list = select("Live");
        AnViewer viewer = AnViewer.viewer;
        Host.returnResult(viewer, list);
        Host.waitFor("the used-up toast", 10000, () -> "금일 사용시간이 만료되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AnViewer.client_wh.Limit);
        assertEquals(SiteList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordedPlaysTheRelaysRecordingAndSendsSpeedChanges() throws Exception {
        SiteList list = select("Search");
        AnViewer viewer = AnViewer.viewer;
        Search search = Host.open(list, Search.class);
        ((DatePicker) search.findViewById(R.id.datePicker1)).updateDate(2026, 11, 1);
        ((TimePicker) search.findViewById(R.id.timePicker1)).setHour(8);
        ((TimePicker) search.findViewById(R.id.timePicker1)).setMinute(0);
        search.findViewById(R.id.search_buttonSearch).performClick();
        Host.returnResult(list, search);
        Host.returnResult(viewer, list);

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.FastFast).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageButton4).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageButton1).getVisibility());
        Host.waitFor("recorded frames", 20000, LiveTest::framesDrawn);
        assertArrayEquals(new byte[] {26, 12, 1, 8, 0, 0}, Arrays.copyOf(bodies(0x14).get(0), 6));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 26, 12, 1, 8, 10, 0}, bodies(0x16).get(0));
        assertTrue(viewer.real_time.getText().toString(), viewer.real_time.getText().toString().startsWith("2026/12/01 08:10:0"));

        for (int id : new int[] {R.id.FastFast, R.id.Fast, R.id.Back, R.id.BackFast}) viewer.findViewById(id).performClick();
        Host.waitFor("the speed changes", 5000, () -> bodies(0x17).size() >= 4);
        List<Integer> flags = new ArrayList<>();
        for (byte[] body : bodies(0x17)) flags.add((int) body[0]);
        assertEquals(Arrays.asList(2, 5, 6, 3), flags.subList(0, 4));

        viewer.findViewById(R.id.Pause).performClick();
        assertFalse(viewer.findViewById(R.id.Pause).isEnabled());
        assertTrue(viewer.findViewById(R.id.Play).isEnabled());
        viewer.findViewById(R.id.Play).performClick();
        assertTrue(viewer.findViewById(R.id.Pause).isEnabled());
        assertFalse(viewer.findViewById(R.id.Play).isEnabled());

        viewer.onBackPressed();
        Host.waitFor("the stop packet", 5000, () -> bodies(0x17).get(bodies(0x17).size() - 1)[0] == 0);
        assertFalse(viewer.elite_client.isConnected());
        assertEquals(SiteList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchOnACameraWhoseViewIdIsNotTwelveCharactersLongShowsAToast() {
        SiteList list = Host.loginToSiteList("park", "2468");
        Host.tapRow((ListView) list.findViewById(R.id.listViewSiteList), 0);
        Host.click(list, "Search");
        assertEquals("지원하지 않는 카메라입니다.", ShadowToast.getTextOfLatestToast());
    }
}
