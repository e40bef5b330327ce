/*
 * Shows one push alarm text, taken from the "msg" extra, in a small box that can appear over the
 * lock screen and turn the screen on; touching the box clears AnViewer.pushalarm_msg and closes
 * the activity.
 */
package galtatra.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PushAlarmMsg extends Activity {

	private static final int hh = 400;
	private final int ww = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnViewer.pushalarm_msg = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_push_alarm_msg);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.LayoutPushAlarm);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)layout.getLayoutParams();
		// The box is 400 px wide and 400*4/10 = 160 px tall.
		params.width = hh;
		params.height = hh*4/10;
		layout.setLayoutParams(params);
		
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String msg = bundle.getString("msg");
		TextView f = (TextView) findViewById(R.id.textViewPushAlarm);
		f.setText(msg);
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AnViewer.pushalarm_msg = null;
               	finish();
				// Returns false after finishing, so the touch is not consumed.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	

}
