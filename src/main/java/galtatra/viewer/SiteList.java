/*
 * Shows a list of camera sites, each held as a record string whose fields are joined by "@_@",
 * with the display name first and the camera id second. The user picks a row to connect, search,
 * edit or delete it. On creation the list is filled from stored preferences or from a web request
 * answered with JSON. Adds, edits and deletions are written to a private file through
 * SaveSiteList. The selected record goes back to the calling activity as a result intent with a
 * "cmd" extra, after site_buttonConnectClick has queried the modem for it.
 */
package galtatra.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteList extends Activity {
	/**
	 * Full record strings, one per row, kept at the same index as the matching display name in
	 * items.
	 */
	ArrayList<String> SiteListStr;
	ArrayAdapter<String> adapter;
	/**
	 * Display names shown by adapter; each is field 0 of the record at the same index in
	 * SiteListStr.
	 */
	ArrayList<String> items;
	AnViewer mViewer;
	/**
	 * Last reply from Modem_Request for the selected site. It starts as an empty string, so Live
	 * and Search pass their null check until a connect attempt returns null.
	 */
	String res_str = "";


	/**
	 * Time of the last back press in milliseconds, used by onBackPressed for the two-second
	 * double-press exit.
	 */
	private long time = 0;
	String userId = "";
	/**
	 * Overwritten by GetSiteListNew, GetDayApplyTime and NetworkTask.doInBackground, so it always
	 * holds the latest response text.
	 */
	String result;
	/**
	 * Set in GetSiteListNew to the "limit" preference multiplied by 60; for example a stored "5"
	 * gives 300.
	 */
	Integer limitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.sitelist);

		SiteListStr = new ArrayList<String>();
		items = new ArrayList<String>();

		// Every getView call restyles its row, recycled ones included, so all rows get the same
		// fixed height, black centred text and padding.
		adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, items) {
			public View getView(int pos, View convert, ViewGroup parent) {
				View convertView = super.getView(pos, convert, parent);
				ViewGroup.LayoutParams lp = 
						convertView.getLayoutParams();
				lp.height = 200;
				convertView.setLayoutParams(lp);

				TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(25.0f);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(0, 25, 0, 25);
				return convertView;
			}
		};

		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setSelector(new PaintDrawable(Color.parseColor("#DCDCDC")));
		lv.setAdapter(adapter);

		// Fills the lists before the click listener is attached; the request inside waits until
		// the response arrives.
		GetSiteListNew();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index,
					long arg3) {
				Log.d("long", "LongClickEvent : " + index + "," + arg3);
				AnViewer.viewer.setString("연결중입니다.", 3);
				ListView lv = (ListView) findViewById(R.id.listViewSiteList);
				// Marks the tapped row as checked so that site_buttonConnectClick, which reads
				// getCheckedItemPosition, sees this index.
				lv.setItemChecked(index, true);
				site_buttonConnectClick(v);
			}
		});

	}



	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent != null && intent.getExtras() != null) {
			if (intent.getExtras().getString("SearchTimeInfo") != null) {
				String strData = intent.getExtras().getString("data");
				String timeStr = intent.getExtras().getString("SearchTimeInfo");

				Intent intentSendData = new Intent();
				intentSendData.putExtra("cmd", "connect");
				intentSendData.putExtra("data", strData);
				intentSendData.putExtra("SearchTimeInfo", timeStr);
				Log.d("TEST", "site_buttonConnectClick msg : " + timeStr);

				setResult(RESULT_OK, intentSendData);
				finish();
			}
		}


		if (resultCode != RESULT_OK)
			return;

		String data = intent.getExtras().getString("data");
		String[] split = data.split("@_@");
		if (requestCode == 1) {
			SiteListStr.add(data);
			items.add(split[0]);
		} else if (requestCode == 2) {
			ListView lv = (ListView) findViewById(R.id.listViewSiteList);
			int index = lv.getCheckedItemPosition();
			// The record is replaced only while a row is still checked; the unchanged list is
			// still saved.
			if (index != ListView.INVALID_POSITION) {

				SiteListStr.set(index, data);
				items.set(index, split[0]);
			}
		}

		adapter.notifyDataSetChanged();
		SaveSiteList();
	}

	public void SettingClick(View v) {
		Intent intent = new Intent(this, Setting.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Returns the selected record with cmd "connect" and isSearch true, after setting the viewer's
	 * limit from GetDayApplyTime. A null res_str means the last connect attempt failed, so an
	 * error dialog is shown instead.
	 */
	public void LiveButtonClick(View v) {
		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		int index = lv.getCheckedItemPosition();
		if (index == ListView.INVALID_POSITION) {
			Context context = getApplicationContext();
			CharSequence text = "장비를 먼저 선택해 주세요";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else if (res_str == null) {
			Log.d("TEST", "Modem_Request return Value : NULL");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle("네트워크 오류");
			alert.setMessage("ViewID 값이 정확하지 않거나 네트워크가 동작하지 않습니다.");

			alert.setNegativeButton("확인", null);
			alert.show();
		} else {
			AnViewer.viewer.SetLimit(GetDayApplyTime());
			Intent intentSendData = new Intent();
			intentSendData.putExtra("cmd", "connect");
			intentSendData.putExtra("data", SiteListStr.get(index));
			intentSendData.putExtra("isSearch", true);
			Log.d("TEST", "site_buttonConnectClick msg : " + SiteListStr.get(index));

			setResult(RESULT_OK, intentSendData);

			finish();
		}
	}

	public void SearchButtonClick(View v){
		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		int index = lv.getCheckedItemPosition();
		if (index == ListView.INVALID_POSITION) {
			Context context = getApplicationContext();
			CharSequence text = "장비를 먼저 선택해 주세요";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else if (SiteListStr.get(index).split("@_@")[1].length() != 12){
			Context context = getApplicationContext();
			CharSequence text = "지원하지 않는 카메라입니다.";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else if (res_str == null) {
			Log.d("TEST", "Modem_Request return Value : NULL");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle("네트워크 오류");
			alert.setMessage("ViewID 값이 정확하지 않거나 네트워크가 동작하지 않습니다.");

			alert.setNegativeButton("확인", null);
			alert.show();
		} else {
			AnViewer.viewer.setString("연결중입니다.", 3);
			AnViewer.viewer.SetLimit(GetDayApplyTime());
			// Opens Search with request code 3; its reply returns through onActivityResult, which
			// forwards it when SearchTimeInfo is present.
			Intent intentSendData = new Intent(this, Search.class);
			intentSendData.putExtra("cmd", "connect");
			intentSendData.putExtra("data", SiteListStr.get(index));
			intentSendData.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setResult(RESULT_OK, intentSendData);

			startActivityForResult(intentSendData, 3);
		}
	}

	/**
	 * Passes the selected record back with cmd "menu"; does nothing when no row is checked.
	 */
	public void site_buttonMenuClick(View v) {
		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		int index = lv.getCheckedItemPosition();
		if (index != ListView.INVALID_POSITION) {
			Intent intentSendData = new Intent();
			intentSendData.putExtra("cmd", "menu");
			intentSendData.putExtra("data", SiteListStr.get(index));

			setResult(RESULT_OK, intentSendData);

			finish();
		}
	}

	/**
	 * Sends the camera id, the second field of the checked row, to the viewer's Modem_Request and
	 * keeps the reply in res_str, which LiveButtonClick and SearchButtonClick test before they
	 * proceed.
	 */
	public void site_buttonConnectClick(View v) {
		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		int index = lv.getCheckedItemPosition();
		if (index != ListView.INVALID_POSITION) {
			String[] split = SiteListStr.get(index).split("@_@");
			res_str = AnViewer.viewer.Modem_Request(split[1]);

			if (res_str == null) {
				Log.d("TEST", "Modem_Request return Value : NULL");
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle("네트워크 오류");
				alert.setMessage("ViewID 값이 정확하지 않거나 네트워크가 동작하지 않습니다.");

				alert.setNegativeButton("확인", null);
				alert.show();
			} else {
				Log.d("TEST", "Modem_Request return Value : " + res_str);
			}
		}
	}

	/**
	 * Request code 1 tells onActivityResult to append the returned record; the data extra here is
	 * the literal "new" rather than a record.
	 */
	public void site_buttonAddClick(View v) {
		Intent intent = new Intent(this, SiteEdit.class);
		intent.putExtra("data", "new");
		startActivityForResult(intent, 1);
	}

	/**
	 * Request code 2 tells onActivityResult to overwrite the record at the checked position.
	 */
	public void site_buttonEditClick(View v) {
		ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		int index = lv.getCheckedItemPosition();
		if (index != ListView.INVALID_POSITION) {
			Intent intent = new Intent(this, SiteEdit.class);
			intent.putExtra("data", SiteListStr.get(index));
			startActivityForResult(intent, 2);
		}
	}

	public void site_buttonDeleteClick(View v) {
		final ListView lv = (ListView) findViewById(R.id.listViewSiteList);
		// Captured as final so the dialog listener removes the row that was checked when the
		// dialog opened.
		final int idx = lv.getCheckedItemPosition();
		Log.d("tt", "Select : " + String.valueOf(idx));
		if (idx != ListView.INVALID_POSITION) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle("삭제");
			alert.setMessage("이 리스트를 삭제하시겠습니까?");

			alert.setPositiveButton("예",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both parallel lists drop the same index to stay aligned, then
							// clearChoices keeps the check from landing on the row that shifts
							// into this position.
							SiteListStr.remove(idx);
							items.remove(idx);
							lv.clearChoices();
							adapter.notifyDataSetChanged();
							SaveSiteList();
						}
					});

			alert.setNegativeButton("아니오", null);
			alert.show();
		}
	}

	/**
	 * Rebuilds the lists from the file SaveSiteList writes, one record per line, with field 0 as
	 * the display name. Any exception, such as a missing file, is swallowed, and the lines read so
	 * far stay in the lists.
	 */
	public void GetSiteList() {
		try {
			FileInputStream fis = openFileInput("AnViewer.lst");
			FileReader fileReader = new FileReader(fis.getFD());

			// 버퍼를 통해서 읽어 IO 를 높인다
			BufferedReader bufReader = new BufferedReader(fileReader);
			String str = null;

			// 마지막 라인까지 읽어들인다
			while ((str = bufReader.readLine()) != null) {
				SiteListStr.add(str);
				String[] split = str.split("@_@");
				items.add(split[0]);
				Log.d("file", str);
			}
			bufReader.close();
			fileReader.close();
			fis.close();
		} catch (Exception e) {
			// 예외발생
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads sites for the user stored in UserData preferences. When the stored type is "mac", the
	 * stored data string is parsed as the JSON. Otherwise the camera list is fetched by userId,
	 * and get() waits for the response. Each body entry becomes a record made of "[jobsite]
	 * camera", the camera id and three fixed trailing fields.
	 */
	public void GetSiteListNew() {
		try {
			SharedPreferences pref = getSharedPreferences("UserData",MODE_PRIVATE);
			userId=pref.getString("userId", "");
			String userName=pref.getString("userName", "");
			String telNo=pref.getString("telNo", "");
			String userType = pref.getString("type", "N");
			String userData = pref.getString("data", "N");
			Integer applyTime = Integer.valueOf(pref.getString("limit", "0"));
			limitTime = applyTime * 60;
			if(userType.equals("mac")){
				// mac
				result = userData;
			} else {
				String url = "http://www.camview.example/api/getUserCameraList.php?userId=" + userId;
				NetworkTask networkTask = new NetworkTask(url, null); // URL, values
				result =  networkTask.execute().get();
			}

			Integer cnt = 0;
			try{
				JSONObject reader = new JSONObject(result);
				cnt = Integer.valueOf(reader.getInt("count"));
				// A count of zero or less skips the body and adds nothing; malformed JSON is
				// caught and logged.
				if(cnt>0) {
					JSONArray results=reader.getJSONArray("body");
					for(int i=0; i < results.length(); i++) {
						JSONObject obj = results.getJSONObject(i);
						String resSiteItem = "[" + obj.getString("jobsite_nm") + "] " + obj.getString("camera_nm");
						resSiteItem += "@_@";
						resSiteItem += obj.getString("camera_id") + "@_@";
						resSiteItem += "10430@_@admin@_@1";
						SiteListStr.add(resSiteItem);
						items.add("[" + obj.getString("jobsite_nm") + "] " + obj.getString("camera_nm"));
						Log.d("resSiteItem", resSiteItem);
					}
				}
			} catch (JSONException e){
				cnt = Integer.valueOf(0);
				e.printStackTrace();
			}

		} catch (Exception e) {
			// 예외발생
		}
		// Runs after failures too, so the list view is always refreshed.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches today's used amount for userId and returns limitTime minus it; for example limitTime
	 * 300 and cnt 120 give 180. A count of 0, or a "cnt" of JSON null, returns the whole
	 * limitTime. Interrupted, failed or malformed requests return 0.
	 */
	public Integer GetDayApplyTime(){

		String url = "http://camview.example/api/getTodayExhaustedTime.php?userId=" + userId;
		NetworkTask networkTask = new NetworkTask(url, null); // URL, values
		try{
			result =  networkTask.execute().get();
			JSONObject reader = new JSONObject(result);
			Integer cnt = Integer.valueOf(reader.getInt("count"));
			if(cnt.equals(0)){
				return limitTime;
			}
			JSONArray results=reader.getJSONArray("body");
			JSONObject obj = results.getJSONObject(0);
			// getString gives the text "null" for a JSON null, so that case maps to -1 and is
			// treated as no usage.
			if (obj.getString("cnt").equals("null")){
				cnt = -1;
			}else{
				cnt = obj.getInt("cnt");
			}
			if(cnt.equals(-1)){
				return limitTime;
			}
			return limitTime - cnt;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Overwrites the file with one record per line, each ending in CRLF, which readLine in
	 * GetSiteList accepts. Write errors are ignored.
	 */
	public void SaveSiteList() {
		try {
			FileOutputStream fos = openFileOutput("AnViewer.lst",
					Context.MODE_PRIVATE);
			FileWriter fw = new FileWriter(fos.getFD());

			for (int i = 0; i < SiteListStr.size(); i++) {
				fw.write(SiteListStr.get(i) + "\r\n");
			}
			fw.close();
			fos.close();
		} catch (Exception e) {
			// 예외처리
		}
	}

	/**
	 * doInBackground runs a GET through RequestHttpURLConnection. Callers use execute().get(),
	 * which blocks until the body or null is returned. The body is also stored in the outer result
	 * field.
	 */
	public class NetworkTask extends AsyncTask<Void, Void, String> {
		/**
		 * Always replaced by the value passed to the constructor.
		 */
		private String url = "http://www.camview.example/api/getCamera.php?phoneId=";
		private ContentValues values;
	
		public NetworkTask(String url, ContentValues values) {
	
			this.url = url;
			this.values = values;
		}
	
	
		@Override
		protected String doInBackground(Void... params) {
	
			RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
			result = requestHttpURLConnection.request(url, values);
	
			return result;
	
		}
	
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
	
		}
	}

	public class RequestHttpURLConnection {
		/**
		 * Builds "key=value" pairs from _params, joined by "&", then opens _url. It returns the
		 * whole UTF-8 response body on HTTP 200; any other status, a malformed URL or an I/O error
		 * gives null.
		 */
		public String request(String _url, ContentValues _params) {
	
			// HttpURLConnection 참조 변수.
			HttpURLConnection urlConn = null;
	
			// 파라미터 문자열.
		    	StringBuffer sbParams = new StringBuffer();
	
			/**
			 * 1. StringBuffer에 파라미터 연결
			 * */
			// 보낼 데이터가 없으면 파라미터를 비운다.
			if (_params == null)
				sbParams.append("");
				// 보낼 데이터가 있으면 파라미터를 채운다.
			else {
				// 파라미터가 2개 이상이면 파라미터 연결에 &가 필요하므로 스위칭할 변수 생성.
			    	boolean isAnd = false;
				// 파라미터 키와 값.
			    	String key;
			    	String value;
	
				for (Map.Entry<String, Object> parameter : _params.valueSet()) {
					key = parameter.getKey();
					value = parameter.getValue().toString();
	
					// 파라미터가 두개 이상일때, 파라미터 사이에 &를 붙인다.
					if (isAnd)
						sbParams.append("&");
	
					sbParams.append(key).append("=").append(value);
	
					// 파라미터가 2개 이상이면 isAnd를 true로 바꾸고 다음 루프부터 &를 붙인다.
					if (!isAnd)
						if (_params.size() >= 2)
						    	isAnd = true;
				}
			}
	
			/**
			 * 2. HttpURLConnection을 통해 web의 데이터를 가져온다.
			 * */
			try {
			    	URL url = new URL(_url);
				urlConn = (HttpURLConnection) url.openConnection();
	
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 서버로 부터 넘어온 데이터를 한 문자열로 이어 붙인다.
				    	
				    	String line;
				    	String resultContent = "";
	
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
					while ((line = reader.readLine()) != null) {
						// readLine strips line terminators, so the lines are joined with no
						// separator.
						resultContent += line;
					}
	
					return resultContent;
				}
	
			} catch (MalformedURLException e) { // for URL.
				e.printStackTrace();
			} catch (IOException e) { // for openConnection().
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return of the body.
				if (urlConn != null)
					urlConn.disconnect();
			}
			return null;
		}
		
	}
	/**
	 * A first press, or one more than two seconds after the previous, only records the time and
	 * shows a toast. A second press within two seconds finishes every activity in the task and
	 * exits the process.
	 */
	@Override
	public void onBackPressed() {
		if(System.currentTimeMillis()-time>=2000){
			time=System.currentTimeMillis();
			Toast.makeText(getApplicationContext(),"뒤로 버튼을 한번 더 누르면 종료합니다.",Toast.LENGTH_SHORT).show();
		}else if(System.currentTimeMillis()-time<2000){
			ActivityCompat.finishAffinity(this);
			System.exit(0);
		}
	}

}
