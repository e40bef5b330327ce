/*
 * A LinearLayout tile that shows one channel's video inside an AnViewer activity. init inflates
 * the layout, adds an ImgViewTouch to it and wires touches so that a tap selects this channel and
 * a double tap asks the viewer for page 0. Callers hand frames to draw_image, which posts work to
 * the UI thread. One task shows a copy of the frame or clears the view; another updates the time
 * text and, in playing mode, steps the time bar by speed. The fields wait, started, num_Temp, flag
 * and play_timebar carry state between those posted tasks.
 */
package galtatra.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class ChFrame extends LinearLayout {
	/**
	 * Set by startDrawing and cleared whenever draw_image falls back to an empty view.
	 */
	private boolean started = false;
	ImgViewTouch m_MyView;
	LinearLayout l1;
	RelativeLayout ptz;
	TextView m_TextView;
	ProgressBar m_ProgressBar;
	AnViewer m_viewer;
	MyClientWh mclient;
	Bitmap bitm, bit2, bit;
	View.OnClickListener preset_click_listener;
	View.OnClickListener ptz_click_listener;
	View.OnTouchListener ptz_touch_listener;
	/**
	 * Zero-based: it is passed to AnViewer.SelectChannel as is and is logged plus one.
	 */
	int m_channel = 0;
	String m_FileName = "";
	int m_PtzFlag = 0;
	int m_preset = 0;
	int m_zoom = 0;
	int m_width = 200;
	int m_height = 100;
	private GestureDetector mGestureDetector;

	/**
	 * The seconds value of the time stamp that opened the current time-bar step in playing mode.
	 */
	int frame_cnt = 0;

	/**
	 * The value passed to SetTimeBar; it moves with the playback speed and is reset to 0 in live
	 * mode.
	 */
	int play_timebar = 0;
	/**
	 * Set to 1 when draw_image posts an image task and back to 0 once that task has run.
	 */
	int wait = 0;
	int num_Temp = 0;
	int temp = 59;
	/**
	 * While this is 1, the next playing-mode time stamp reseeds frame_cnt.
	 */
	int flag = 1;
	int data_flag = 1;

	public void SetPtzFlag(int iFlag) {
		m_PtzFlag = iFlag;
	}

	public void SetChannel(int ch) {
		m_channel = ch;
	}

	/**
	 * Colours change only when app_name is OnCueViewer; for any other name this does nothing.
	 */
	public void SelectChannel(boolean bSelect) {
		if (AnViewer.app_name.equals("OnCueViewer")) {
			if (bSelect)
				m_TextView.setBackgroundColor(0xff58853d);
			else
				m_TextView.setBackgroundColor(0xff214f16);
			TextView tv = ((TextView) findViewById(R.id.textView2));
			if (bSelect)
				tv.setBackgroundColor(0xff58853d);
			else
				tv.setBackgroundColor(0xff214f16);
		}
	}

	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;

		// chframe_wh is inflated only when model_type is wh, and every findViewById below looks
		// inside that layout.
		li = (LayoutInflater) getContext().getSystemService(infService);
		if (AnViewer.model_type.equals("wh")) {
			li.inflate(R.layout.chframe_wh, this, true);
		}
		l1 = ((LinearLayout) findViewById(R.id.ch_linearLayout1));
		ptz = ((RelativeLayout) findViewById(R.id.relativeLayout2));

		mGestureDetector = new GestureDetector(
				new SimpleGestureListener());

		m_MyView = new ImgViewTouch(m_viewer);
		m_MyView.init();
		m_MyView.setDrawingCacheEnabled(true);
		m_MyView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);

		LinearLayout l2 = ((LinearLayout) findViewById(R.id.ch_linearLayout1));
		l2.addView(m_MyView);

		m_ProgressBar = ((ProgressBar) findViewById(R.id.playTimeBar));

		m_MyView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		// Each touch marks this tile as the selected channel before the gesture detector sees it,
		// and the detector's result decides whether the touch is consumed.
		m_MyView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    m_viewer.SelectChannel(m_channel);
				return mGestureDetector.onTouchEvent(event);
			}
		});

		if (AnViewer.app_name.equals("OnCueViewer")) {
			m_TextView.setBackgroundColor(0xff214f16);
			((TextView) findViewById(R.id.textView2))
					.setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.textView2))
					.setBackgroundColor(0xff214f16);
		}

		ClearImage(0);
	}

	/*****************************************************************
	 * Double Tap Event
	 *****************************************************************/
	private final class SimpleGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			Log.d("TT", "Double Tap");

			m_viewer.SetPage(0);

			return true;
		}
	}

	/*****************************************************************
	 * Initialize
	 *****************************************************************/
	public ChFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an AnViewer; any other context makes this cast throw.
		m_viewer = (AnViewer) context;
		init();
	}

	public ChFrame(Context context) {
		super(context);
		m_viewer = (AnViewer) context;
		init();
	}

	/*****************************************************************
	 * Resize
	 *****************************************************************/
	public void Resize(int width, int height) {
		ViewGroup.LayoutParams Pa;

		Pa = m_MyView.getLayoutParams();

		Log.d("AA", " test1  Width" + width + " Height = " + height);
		// For anx, a frame narrower than 3:2 fits the width, so 200x400 gives 200x133. Otherwise
		// it fits the height minus 14, so 600x300 gives 429x286, but the landscape rule below then
		// turns that back into 600x300.
		if (AnViewer.model_type.equals("anx")) {
			if (width * 3 < height * 2) {
				Pa.width = width;
				Pa.height = Pa.width * 2 / 3;
			} else {
				Pa.height = height - 14;
				Pa.width = Pa.height * 3 / 2;
			}
		} else {
			Pa.width = width;
			Pa.height = height;
			Log.d("AA", " test = " + Pa.width + " Height = " + Pa.height);
		}
		if (width > height) {
			Pa.width = width;
			Pa.height = height;
		}
		m_width = Pa.width;
		m_height = Pa.height;

		Log.d("AA", " ChFrame Resize Pa1 Width = " + Pa.width + " Height = "
				+ Pa.height);

		m_MyView.setLayoutParams(Pa);
		m_MyView.init();

	}

	public void ClearImage(int iZoom) {
		m_MyView.setScaleType(ImageView.ScaleType.FIT_START);
		Log.d("AA", "ClearImage : " + (m_channel + 1));
		m_zoom = iZoom;
	}

	public void startDrawing() {
		started = true;
	}

	/**
	 * Returns at once, since both updates run later on the UI thread; the view shows an RGB_565
	 * copy rather than the passed bitmap.
	 */
	public void draw_image(final Bitmap bitmap, int iNum, final int dt[]) {
		wait = 1;
		m_viewer.runOnUiThread(new Runnable() {

			public void run() {
				boolean startF = m_viewer.getVideoStarted();
				if (startF) {

					// In DVR mode 1 with playback stopped, and likewise when video has not
					// started, the view ends with no bitmap. The viewer's clear number is set to 0
					// and drawing is marked as stopped.
					if (m_viewer.m_DvrMode == 1 && AnViewer.PlayStop == 1) {
						Log.d("ADFDFDSFDF", "AAAAAAAAAAAA");
						bit = null;
						m_MyView.setImageBitmap(((BitmapDrawable) getResources()
								.getDrawable(R.drawable.no_video_anx)).getBitmap());

						m_MyView.setImageBitmap(bit);
						m_viewer.setClearNumber(0);
						num_Temp = 0;
						started = false;
					} else {
						Log.d("TEST", "play");

						num_Temp = 1;
						bit2 = bitmap.copy(Bitmap.Config.RGB_565, true);

						m_MyView.setImageBitmap(bit2);
					}
				} else {
					Log.d("ADFDFDSFDF", "AAAAAAAAAAAA");
					bit = null;
					m_MyView.setImageBitmap(((BitmapDrawable) getResources()
							.getDrawable(R.drawable.no_video_anx)).getBitmap());
					m_MyView.setImageBitmap(bit);
					m_viewer.setClearNumber(0);
					num_Temp = 0;
					started = false;
				}
				wait = 0;
			}

		});

		// dt holds year, month, day, hour, minute and second; null skips the clock text and the
		// time bar.
		if (dt != null) {
			m_viewer.runOnUiThread(new Runnable() {

				public void run() {
					if (m_viewer.m_connected == true
							&& m_viewer.mode.equals("live") == true) {
						String sCapText = String.format(
								"%04d/%02d/%02d %02d:%02d:%02d", dt[0], dt[1],
								dt[2], dt[3], dt[4], dt[5]);
						m_viewer.setString(sCapText, 1);
						flag = 1;
						m_viewer.SetTimeBar(0);
						play_timebar = 0;
					}

					// With seconds 10 then 11, the first stamp stores 10. The change to 11 calls
					// SetTimeBar with the old value and steps by speed (play +1, fast +2, fastfast
					// +4, back and backfast -1, pause 0), and the next stamp stores 11.
					if (m_viewer.m_connected == true
							&& m_viewer.mode.equals("playing") == true) {
						if (flag == 1) {
							frame_cnt = dt[5];
							flag = 0;
						}
						// advance the time bar once the seconds value changes
						if (frame_cnt != dt[5]) {
							flag = 1;
							if (m_viewer.PlayingButoons.equals("play")) {
								m_viewer.SetTimeBar(play_timebar);
								play_timebar += 1;
							}
							if (m_viewer.PlayingButoons.equals("pause")) {
								m_viewer.SetTimeBar(play_timebar);
							}
							if (m_viewer.PlayingButoons.equals("fast")) {
								m_viewer.SetTimeBar(play_timebar);
								play_timebar += 2;
							}
							if (m_viewer.PlayingButoons.equals("fastfast")) {
								m_viewer.SetTimeBar(play_timebar);
								play_timebar += 4;
							}
							if (m_viewer.PlayingButoons.equals("back")) {
								m_viewer.SetTimeBar(play_timebar);
								play_timebar -= 1;
							}
							if (m_viewer.PlayingButoons.equals("backfast")) {
								m_viewer.SetTimeBar(play_timebar);
								play_timebar -= 1;
							}
						}
						String sCapText = String.format(
								"%04d/%02d/%02d %02d:%02d:%02d", dt[0], dt[1],
								dt[2], dt[3], dt[4], dt[5]);
						m_viewer.setString(sCapText, 1);
					}

				}

			});
		}
	}

	/**
	 * Saves the view's current bitmap as JPEG at quality 90 and asks the viewer to refresh the
	 * folder. Any exception, including a drawable that is not a BitmapDrawable, is printed and
	 * ends the method.
	 */
	public void SaveToFile(String strFile) {
		File f1 = new File(strFile);
		FileOutputStream fo;

		try {
			f1.createNewFile();
			fo = new FileOutputStream(f1);
			Bitmap bm = ((BitmapDrawable) m_MyView.getDrawable()).getBitmap();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
			fo.close();
			m_viewer.RefreshFolder(strFile);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Shown only when the capture was saved.
		Toast.makeText(m_viewer.getApplicationContext(),
				"Capture file is saved.-->[Device Storage/Pictures/Pocketviewer]", Toast.LENGTH_SHORT)
				.show();
	}

	public void SetPlayInfo(String temp) {
		((TextView) findViewById(R.id.textView2)).setText(temp);
	}
}
