/*
 * Lets the user enter a host, port, user ID and password for a one-off connection. The fields are
 * prefilled from the first line of the private file AnViewer.quick, or with port 9000 and user
 * ADMIN when that file is missing or empty. Connecting writes the entered values plus three fixed
 * fields back to the same file as one comma-separated line. It then returns the values to the
 * calling activity as intent extras with RESULT_OK, while closing returns RESULT_CANCELED.
 */
package galtatra.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class QuickConnect  extends Activity{

	String model_type = "";
	int m_ConnectType = 0;			// ConnectType => 0 : IPADDR, 1:MacAddr
	String m_OldDvrAddress = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model_type =  this.getString(R.string.model_type);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (model_type.equals("wh"))
			setContentView(R.layout.quickconnect_wh);
		
		try { 
			FileInputStream stream = openFileInput("AnViewer.quick"); 
			FileReader fr = new FileReader(stream.getFD());
			BufferedReader buffer = new BufferedReader(fr); 

			String sessionLine = buffer.readLine(); 
			buffer.close();
			// readLine gives null for an empty file; throwing here sends that case to the
			// IOException handler, so the defaults are shown instead of splitting null.
			if (sessionLine == null) throw new IOException("empty AnViewer.quick");
			// Fields are read by position in the order the connect handler writes them:
			// "cam,9000,ADMIN,pw,no,0,0" gives host cam, port 9000, user ADMIN and password pw.
			// Later fields are ignored, and a comma inside any value shifts every field after it.
			String sessionId[] = sessionLine.split(",");

			((EditText) findViewById(R.id.EditTextHostName)).setText(sessionId[0]);
			((EditText) findViewById(R.id.EditTextPortNum)).setText(sessionId[1]);
			((EditText) findViewById(R.id.EditTextUserId)).setText(sessionId[2]);
			((EditText) findViewById(R.id.EditTextPassword)).setText(sessionId[3]);
			
		} catch (FileNotFoundException e) {    	// none file
			((EditText) findViewById(R.id.EditTextHostName)).setText("");
			((EditText) findViewById(R.id.EditTextPortNum)).setText("9000");
			((EditText) findViewById(R.id.EditTextUserId)).setText("ADMIN");
			((EditText) findViewById(R.id.EditTextPassword)).setText("");
		
		} catch (IOException e) {
			((EditText) findViewById(R.id.EditTextHostName)).setText("");
			((EditText) findViewById(R.id.EditTextPortNum)).setText("9000");
			((EditText) findViewById(R.id.EditTextUserId)).setText("ADMIN");
			((EditText) findViewById(R.id.EditTextPassword)).setText("");
		}
	}
	
	//set radio button
	public void SetRadioCheck(int idx){
		// Index 0 labels the address field for IP or DDNS entry; any other index labels it for a
		// MAC address.
		if (idx == 0)	((TextView) findViewById(R.id.quick_textView1)).setText("DVR IP/DDNS");
			else		((TextView) findViewById(R.id.quick_textView1)).setText("DVR MAC");

		
		m_ConnectType = idx;
	}

	//close the screen without connecting
	public void quick_buttonCloseClick(View v) {
		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);
		finish();
	}
	
	//connect to DVR from button
	public void quick_buttonConnectClick(View v) {

		// search_val and IpServer are fixed values that are only stored or passed on. connectmodel
		// is 1 for model "anx" and 0 for "wh" or any other value.
		String search_val = "no";
		int IpServer = 0;
		int connectmodel = 0;

		// check resource
		if (model_type.equals("anx")) {
			connectmodel = 1;
		} else if (model_type.equals("wh")) {

			connectmodel = 0;
		}

		String HostName = ((EditText) findViewById(R.id.EditTextHostName)).getText().toString();
		String PortNum = ((EditText) findViewById(R.id.EditTextPortNum)).getText().toString();
		String UserId = ((EditText) findViewById(R.id.EditTextUserId)).getText().toString();
		String Password = ((EditText) findViewById(R.id.EditTextPassword)).getText().toString();

		// write the quick_connect data to file
        try { 
			FileOutputStream stream = openFileOutput("AnViewer.quick", Context.MODE_PRIVATE); 
			FileWriter fw = new FileWriter(stream.getFD());
			
			// MODE_PRIVATE replaces the file each time, so only the last seven-field line is kept,
			// and onCreate depends on its first four positions.
			String str = HostName+","+PortNum+","+UserId+","+Password+","+search_val+","+connectmodel+","+IpServer;
			fw.write(str);	

			fw.close();
			stream.close();
		} catch (Exception e) {} 
		
		// The result is returned even if saving failed, because any write exception above is
		// swallowed.
		Intent i = new Intent();

		
		i.putExtra("HostName", HostName);
		i.putExtra("PortNum", PortNum);
		i.putExtra("UserId", UserId);
		i.putExtra("Password", Password);

		// The text flag is sent under the key "IpServer" and the model number under "ConnectType",
		// so readers must use these names and types.
		i.putExtra("IpServer", search_val);	
		i.putExtra("ConnectType", connectmodel);		
		
		
		setResult(RESULT_OK, i);
		finish();
	}
}
