/*
 * Edits one site entry: a name and a view ID, plus port, user and password fields that stay hidden
 * and hold fixed defaults. The caller passes "new" or an existing entry joined by "@_@". Save
 * joins the fields back with the same separator and returns them as the data extra with RESULT_OK.
 * When the checkbox is ticked, save first asks the device at the view ID and port for its MAC
 * address over a socket and appends it as a sixth field. If that lookup fails, an alert is shown
 * and the screen stays open.
 */
package galtatra.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SiteEdit extends Activity{
	String model_type = "";
	int m_ConnectType = 0;			// ConnectType => 0 : IPADDR, 1:MacAddr
	String m_OldDvrAddress = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model_type =  this.getString(R.string.model_type);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//set the content view
		if (model_type.equals("wh"))
			setContentView(R.layout.siteedit_wh);
		  

		Log.d("tt", "aaa" );
		Intent intent = getIntent();

		Bundle extras = intent.getExtras(); 
		String data = extras.getString("data"); 
		Log.d("tt", data);
		// An existing entry supplies only its name and view ID; port, user and password are reset
		// to the defaults whatever the entry held.
		if (data.equals("new")) {
			((EditText) findViewById(R.id.siteedit_editDvrName)).setText("");
			((EditText) findViewById(R.id.siteedit_editViewID)).setText("");
			((EditText) findViewById(R.id.siteedit_editPortNumber)).setText("10430");
			((EditText) findViewById(R.id.siteedit_editUserId)).setText("admin");
			((EditText) findViewById(R.id.siteedit_editPassword)).setText("1");
			((EditText) findViewById(R.id.siteedit_editPassword)).setVisibility(View.INVISIBLE);
			((EditText) findViewById(R.id.siteedit_editPortNumber)).setVisibility(View.INVISIBLE);
			((EditText) findViewById(R.id.siteedit_editUserId)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.failtextView1)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.textView3)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.textView4)).setVisibility(View.INVISIBLE);
		} else {
			// Example: "Home@_@cam1@_@10430@_@admin@_@1" splits into five parts, of which indexes
			// 0 and 1 are used. With no separator, index 1 throws after the name is set, and the
			// catch skips the remaining setup.
			String[] webcamId = data.split("@_@");
		
			try {
				((EditText) findViewById(R.id.siteedit_editDvrName)).setText(webcamId[0]);
				((EditText) findViewById(R.id.siteedit_editViewID)).setText(webcamId[1]);
				((EditText) findViewById(R.id.siteedit_editPortNumber)).setText("10430");
				((EditText) findViewById(R.id.siteedit_editUserId)).setText("admin");
				((EditText) findViewById(R.id.siteedit_editPassword)).setText("1");
				((EditText) findViewById(R.id.siteedit_editPassword)).setVisibility(View.INVISIBLE);
				((EditText) findViewById(R.id.siteedit_editPortNumber)).setVisibility(View.INVISIBLE);
				((EditText) findViewById(R.id.siteedit_editUserId)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.failtextView1)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.textView3)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.textView4)).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Any touch that no child consumes hides the soft keyboard and is reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent ev){
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		//close soft keyboard
		return true;
	}

	public void SetRadioCheck(int idx) { m_ConnectType = idx; }

	//
	public void siteedit_buttonSaveClick(View v){

		Intent i = new Intent();

		//build the site line from the entered fields
		String Line = ((EditText) findViewById(R.id.siteedit_editDvrName)).getText().toString() +
						"@_@"+ ((EditText) findViewById(R.id.siteedit_editViewID)).getText().toString();
		// Field order is name, view ID, port, user, password, matching the split done in onCreate.
		Line = Line+"@_@"+((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString();
		Line = Line+"@_@"+((EditText) findViewById(R.id.siteedit_editUserId)).getText().toString();
		Line = Line+"@_@"+((EditText) findViewById(R.id.siteedit_editPassword)).getText().toString();
		String ViewID = ((EditText) findViewById(R.id.siteedit_editViewID)).getText().toString();
		// parseInt throws on a non-numeric port; the hidden field normally keeps 10430.
		int PortNumber = Integer.parseInt(((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString());
	
		Boolean IsOn = ((CheckBox) findViewById(R.id.checkBox1)).isChecked();
		
		if (IsOn) {  // check mac
			InetSocketAddress inetAddr = new InetSocketAddress(ViewID, PortNumber);

			int fail = 0;

			String MacAddr = "";
			Socket s = new Socket();
			// The MACA exchange is a short blocking network call; the UI thread allows it for
			// this save only.
			StrictMode.ThreadPolicy uiPolicy = StrictMode.getThreadPolicy();
			// The builder starts from the current policy so only the network rule changes, and
			// uiPolicy is restored after the try on both paths.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(uiPolicy).permitNetwork().build());
		    try {
				// Waits at most 3000 ms; a timeout or refusal throws into the IOException branch
				// as fail 2.
				s.connect(inetAddr, 3000);
            	if (s.isConnected() == false) {
            		Log.d("tt", "Connect Fail");
            		fail = 2;
            		
				} else {
	            	// The device receives the four ASCII bytes MACA and is expected to reply with
	            	// the six address bytes.
	            	s.getOutputStream().write("MACA".getBytes(), 0, 4);

	    			byte data[] = new byte[6];
				  
					// Only one read is taken, so a reply split across reads, or -1 at end of
					// stream, counts as fail 1.
					int recv_len = s.getInputStream().read(data, 0, data.length);
					if (recv_len != 6){
						Log.d("tt", "Recv Len Error : "+recv_len);
						fail = 1;
					} else {
						// %02X prints negative bytes unsigned, so byte -1 becomes FF, and six
						// bytes give a string like 00:1A:FF:03:B4:7C.
						MacAddr = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data[0], data[1], data[2], data[3], data[4], data[5]);
		            	Log.d("IDX", "recv : " + recv_len + "-" + MacAddr);
		            	Line = Line+"@_@"+MacAddr;	
		            	Log.d("tt", Line );
					}
				}
				s.close();
			} catch (IOException e) {
				fail = 2;
            	MacAddr = "";
				try { s.close(); } catch (IOException closeError) { }
			}	
			StrictMode.setThreadPolicy(uiPolicy);

			// An empty MacAddr covers both failures: fail 1 adds a firmware hint and fail 2 a
			// connection hint. Unticking the checkbox lets the next save skip the lookup.
			if (MacAddr.equals("") ) {	// get mac address fail
				String msg = "Failed to Get MacAddress";
				if (fail == 1) msg += " - Check FW Version";
				else if (fail == 2) msg += " - Connect Fail";

				new AlertDialog.Builder(SiteEdit.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(AnViewer.app_name.subSequence(0, AnViewer.app_name.length()))
					.setMessage(msg)
					.setPositiveButton("OK", null).show();

				((CheckBox) findViewById(R.id.checkBox1)).setChecked(false);
			} else {
				// On success the returned line has six fields, ending in the MAC address.
				i.putExtra("data", Line);
				setResult(RESULT_OK, i);
				finish();		
			}
		} else {
			i.putExtra("data", Line);
			setResult(RESULT_OK, i);
			finish();		
		}
	}

	public void siteedit_buttonCloseClick(View v) {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
