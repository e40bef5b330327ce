/*
 * Smoke tests that each activity builds with its layout and default values, plus the play screen's
 * speed buttons and its two ways of closing. with() builds its Intent from AnViewer.viewer, so an
 * AnViewer must already exist; both tests build one first.
 */
package galtatra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
    }

    static Intent with(Class<?> cls, String key, String value) {
        return new Intent(AnViewer.viewer, cls).putExtra(key, value);
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        // Built first because with() and later screens read AnViewer.viewer.
        AnViewer viewer = Robolectric.buildActivity(AnViewer.class).setup().get();
        assertTrue(viewer.findViewById(R.id.playsettingbarLayout).isShown());
        assertTrue(Host.open(viewer, SiteList.class).findViewById(R.id.listViewSiteList) instanceof ListView);

        // Passing new as data opens an empty site form whose port defaults to 10430.
        SiteEdit edit = Robolectric.buildActivity(SiteEdit.class, with(SiteEdit.class, "data", "new")).setup().get();
        assertEquals("10430", ((EditText) edit.findViewById(R.id.siteedit_editPortNumber)).getText().toString());
        QuickConnect quick = Robolectric.buildActivity(QuickConnect.class).setup().get();
        assertEquals("ADMIN", ((EditText) quick.findViewById(R.id.EditTextUserId)).getText().toString());
        assertTrue(Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.pwdchang) instanceof EditText);
        // A search screen given a site line but no results yet shows NO DATA.
        Search search = Robolectric.buildActivity(Search.class,
                with(Search.class, "data", "Gate@_@0A1B2C3D4E5F@_@10430@_@admin@_@1")).setup().get();
        assertEquals("NO DATA", ((TextView) search.findViewById(R.id.search_dateView)).getText().toString());
        PlayView play = Robolectric.buildActivity(PlayView.class).setup().get();
        assertTrue(play.m_SingleView.isShown());
        assertEquals(0, ((ListView) Robolectric.buildActivity(PushAlarmList.class).setup().get()
                .findViewById(R.id.pushalarmList)).getCount());
        PushAlarmMsg msg = Robolectric.buildActivity(PushAlarmMsg.class, with(PushAlarmMsg.class, "msg", "Motion on CH1")).setup().get();
        assertEquals("Motion on CH1", ((TextView) msg.findViewById(R.id.textViewPushAlarm)).getText().toString());
        Robolectric.buildActivity(CBtncSearchTimeSelect.class).setup();
    }

    @Test
    public void playViewButtonsChangeItsPlayLabel() {
        Robolectric.buildActivity(AnViewer.class).setup();
        PlayView play = Robolectric.buildActivity(PlayView.class).setup().get();
        // Channel view 1's label shows the current play state.
        TextView label = play.m_SingleView.m_ch[1].findViewById(R.id.textView2);
        assertEquals(">  ", label.getText().toString());
        // The presses run in order and the label is checked after each one. Fast forward shows 2
        // and then 4. Fast back keeps 4 with reversed arrows. Pause shows ||. Back and play show
        // single arrows without a number.
        Object[][] presses = {{R.id.play_buttonPlayFast, ">>2  "}, {R.id.play_buttonPlayFast, ">>4  "},
                {R.id.play_buttonBackFast, "<<4  "}, {R.id.play_buttonPause, "||  "}, {R.id.play_buttonBack, "<  "},
                {R.id.play_buttonPlay, ">  "}};
        for (Object[] press : presses) {
            play.findViewById((Integer) press[0]).performClick();
            assertEquals(press[1], label.getText().toString());
        }
        // Close does not finish the activity at once; it finishes only after 600 ms of idle time.
        Host.click(play, "Close");
        assertFalse(play.isFinishing());
        Host.idle(600);
        assertTrue(play.isFinishing());

        // the back key ends the decode loops too
        ActivityController<PlayView> back = Robolectric.buildActivity(PlayView.class).setup();
        // PlayStop must read 0 while this PlayView runs. It must read 1 after the back press and
        // full teardown.
        Host.idle(200);
        assertEquals(0, AnViewer.PlayStop);
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertEquals(1, AnViewer.PlayStop);
    }
}
