/*
 * Lists stored push alarm messages and, on Connect, looks up the site whose MAC address matches
 * the chosen alarm. ReadPushAlarmList fills two parallel lists from JSON lines in two private
 * files, last line read first. The checked position then indexes the raw JSON, whose MACAddress is
 * matched against the eighth comma field of each line in AnViewer.lst. The found line is handed on
 * as the "data" extra, either as this activity's result or by starting AnViewer, and the activity
 * stays in AnViewer.pushalarmlist until closed.
 */
package galtatra.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAlarmList extends Activity {

	ArrayAdapter<String> adapter;
 	ArrayList<String> items;
 	/**
 	 * Raw JSON line for each shown message, at the same index as in items.
 	 */
 	ArrayList<String> SiteListStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_push_alarm_list);
	
		SiteListStr = new ArrayList<String>();
		items = new ArrayList<String>();
		// The adapter wraps items itself, so changes to the list show after notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, items);
		
		ListView lv = (ListView) findViewById(R.id.pushalarmList);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ReadPushAlarmList();
		// Preselects the top entry, which is the last line read.
		lv.setItemChecked(0, true);
		AnViewer.pushalarmlist = this;

	}

	public void ReadPushAlarmList()
 	{
		// file에서 Push Alarm List 읽어오기
		String[] files = new String[2];
 		// PushAlarm2.lst is read first; because every line is inserted at the top, lines from
 		// PushAlarm.lst end up above its entries.
 		files[0] = "PushAlarm2.lst";
 		files[1] = "PushAlarm.lst";
        	
		for (int i = 0; i < files.length; i++) {
			try {
				
				// A missing or unreadable file throws and is skipped, and entries read so far stay
				// in the lists.
				FileInputStream fIn = openFileInput(files[i]);
				FileReader fileReader = new FileReader(fIn.getFD()); 
	            BufferedReader bufferedReader = new BufferedReader(fileReader);
	            String readString;
	            while ((readString = bufferedReader.readLine())!= null) {
	            	
	            	// SiteListStr and items share indices, so a checked position maps back to its
	            	// raw JSON line; a line without a message is skipped.
					String message;
					try {
						message = new JSONObject(readString).getString("Message");
					} catch (JSONException e) {
						continue;
					}
	            	SiteListStr.add(0, readString);

					items.add(0, message);
					// Keeps at most 100 entries by dropping the bottom one, the earliest inserted;
					// the 101st line pushes out the first one kept.
					if( items.size() > 100 )
					{
						SiteListStr.remove(SiteListStr.size()-1);
						items.remove(items.size()-1);
					}
	            }
	            bufferedReader.close();
	            fileReader.close();
	            fIn.close();
			}catch (Exception e){ 
	        }
		}

	       adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void pushalarm_buttonConnectClick(View v) 
	{
		ListView SiteList = (ListView) findViewById(R.id.pushalarmList);
		
		// getCheckedItemPosition returns -1 when nothing is checked, and then nothing happens.
		int checkindex = SiteList.getCheckedItemPosition();     
		if (checkindex >= 0)
		{
			String json_site_val = "";
			String strmac = "";
			
			JSONObject jsonObj;

			try {
				// Get Json String
				jsonObj = new JSONObject(SiteListStr.get(checkindex));

				// Parsing the json
				strmac = jsonObj.getString("MACAddress");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
		 		FileInputStream fIn = openFileInput("AnViewer.lst");
				FileReader fileReader = new FileReader(fIn.getFD()); 
			
				BufferedReader bufferedReader = new BufferedReader(fileReader);
	            	String readString;
	            	// The loop does not stop at a match, so the last matching line wins.
	            	while ((readString = bufferedReader.readLine())!= null) {
	            	
					// split the site line into comma-separated fields
		 			String str[] = readString.split(",");
	            	
					// keep the site whose MAC address (8th field) matches
		 			if( str.length > 7 && strmac.equalsIgnoreCase(str[7]))
		 				json_site_val = readString;
				}
	            	bufferedReader.close();
	            	fileReader.close();
	            	fIn.close();
			}catch (Exception e){ 
	        }
			// When AnViewer.viewer is set, the line goes back as this activity's result; otherwise
			// a new AnViewer is started with it and this list stays open.
			if( json_site_val != "" ) {
				if (AnViewer.viewer != null)
				{
					Intent intent = new Intent();
					intent.putExtra("data", json_site_val);
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					Intent intent = new Intent(PushAlarmList.this, AnViewer.class);
				
					intent.putExtra("data", json_site_val);
					startActivity(intent);
				}		
			} else {
				// No site matched, so an alert shows the MAC address that was searched.
				String msg = "No DVR List - MacAddres("+strmac+")";
		    	new AlertDialog.Builder(PushAlarmList.this).setIcon(
		                android.R.drawable.ic_dialog_alert).setTitle(
		                AnViewer.app_name.subSequence(0, AnViewer.app_name.length())).setMessage(
		                msg).setPositiveButton("OK", null).show();
			}
		}
	}
	
	public void pushalarm_buttonCloseClick(View v) 
	{	
		Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
		// Clears the static reference set in onCreate.
		AnViewer.pushalarmlist = null;
     	finish();	
	}

}
