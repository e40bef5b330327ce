/*
 * Hosts a settings screen that opens the live view, site list and search screens, and changes the
 * stored password. Saving takes the user ID from the private file AnViewer.login and rewrites that
 * file with the new password and a type marker. It then builds a login query URL and hands it to a
 * background NetworkTask. The task fetches the reply through RequestHttpURLConnection and closes
 * the screen when a non-null reply other than "Fail" arrives. onDestroy cancels a task that is
 * still running.
 */
package galtatra.viewer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Setting extends Activity{

	String userId;
	String password;
	String loginData;
    String temp;
    
	HttpsURLConnection urlconn = null;
	StringBuffer sbparams = new StringBuffer();
	
	/**
	 * The login query is these three prefixes in order, each followed by its value, as joined in
	 * SettingSaveClick.
	 */
	static String url1 = "http://login-service.example/api/login.php?loginID=";
	static String url2 = "&loginPWD=";
	static String url3 = "&loginTYPE=";
	String checkStr;
	String limit;
	
	/**
	 * Written by the background task in doInBackground and read again in onPostExecute, which runs
	 * afterwards on the UI thread.
	 */
	String result;
	NetworkTask networkTask;
	//tap to hide the soft keyboard
	LinearLayout keyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setting);
		keyboard = (LinearLayout)findViewById(R.id.settingLayout);	
		keyboard.setOnClickListener(new View.OnClickListener()
		{
		// Tapping the layout background hides the soft keyboard for the focused view.
		@Override public void onClick(View v) {	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); }});
	}
	
	//open live view
	public void LiveButtonClick(View v){
		Intent intent = new Intent(this, AnViewer.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task by closing
		// the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 1);
	}
	
	//open site list
	public void ListButtonClick(View v){
		Intent intent = new Intent(this, SiteList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 2);
	}
	
	//open search
	public void SearchButtonClick(View v){
		Intent intent = new Intent(this, Search.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Started without a request code, so no result comes back from search.
		startActivity(intent);
	}

	/**
	 * Fetches one URL off the UI thread and finishes the enclosing activity when the reply counts
	 * as success.
	 */
	public class NetworkTask extends AsyncTask<Void, Void, String> {
        private String url;
        private ContentValues values;

        public NetworkTask(String url, ContentValues values){

            this.url = url;
            this.values = values;
        }

        @Override
        protected String doInBackground(Void... params) {
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            result = requestHttpURLConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means a non-200 status or an I/O error, and "Fail" is the rejection
            // reply; in both cases the screen stays open.
            if(result != null && !result.equals("Fail"))
            	Setting.this.finish();

            
        }
    }

	/**
	 * Returns the whole response body as one string, or null when the status is not 200 or the
	 * request throws.
	 */
	public static class RequestHttpURLConnection {
		public String request(String _url, ContentValues _params) {
			// HttpURLConnection 참조 변수.
			HttpURLConnection urlConn = null;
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

				// Joins entries as key=value pairs with & between them: entries a=1 and b=2 give
				// a=1&b=2. With a single entry, isAnd stays false and no separator is needed.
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

				// [2-3]. 연결 요청 확인.
				// 실패 시 null을 리턴하고 메서드를 종료.
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				// [2-4]. 읽어온 결과물 리턴.
				// 요청한 URL의 출력물을 BufferedReader로 받는다.

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));

				// 출력물의 라인과 그 합에 대한 변수.
				String line;
				String page = "";
				// 라인을 받아와 합친다.
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so a body of "OK" then "yes" on two lines
					// comes back as "OKyes".
					page += line;
				}
				return page;

			} catch (MalformedURLException e) { // for URL.
				e.printStackTrace();
			} catch (IOException e) { // for openConnection().
				e.printStackTrace();
			} finally {
				// Runs on every exit, including the early null return and the normal return.
				if (urlConn != null)
					urlConn.disconnect();
			}

			return null;
		}
	}

	//escape a value for use in the query string
	static String encodeParam(String value) {
		// Percent-encodes in UTF-8 so that characters such as & or = in an ID or password stay
		// inside their own parameter; if the encoding is reported unsupported, the raw value is
		// used.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
    
	//Connect to server and check id, pwd
	public void SettingSaveClick(View v){
			
		try {
			
			FileInputStream stream = openFileInput("AnViewer.login"); 
			FileReader fr = new FileReader(stream.getFD());
			
			BufferedReader buffer = new BufferedReader(fr);
		
			// Only the first line is read, and its first comma field becomes the user ID below.
			loginData = buffer.readLine();

			fr.close();
			stream.close();
		
		} catch (Exception e) { } 
		
		userId = loginData.split(",")[0];
		password = ((EditText) findViewById(R.id.pwdchang)).getText().toString();
		// loginData is reused as the type code U, which is saved after the literal Type and sent
		// as the login type.
		loginData = "U";
		
		try { 
				FileOutputStream stream = openFileOutput("AnViewer.login", Context.MODE_PRIVATE); 
				FileWriter fw = new FileWriter(stream.getFD());
				// Example: user id1 and new password pw2 are stored as "id1,pw2,TypeU".
				String str = userId+","+password+","+"Type"+loginData;
				fw.write(str);	
			
				fw.close();
				stream.close();
			
				
		} catch (Exception e) { } 
		// All values are already in the URL, so the task gets null parameters.
		checkStr= url1 + encodeParam(userId) + url2 + encodeParam(password) + url3 + loginData ;
        networkTask = new NetworkTask(checkStr, null);
        networkTask.execute();		
		
		
	}	
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	    try {
			    // cancel(true) interrupts the thread running the request. If save was never
			    // pressed, networkTask is null and the catch absorbs that case.
			    if(networkTask.getStatus() == AsyncTask.Status.RUNNING)
			    {
			    	networkTask.cancel(true); // 강제종료
			    }
		}catch(Exception e) { } 
		
	}
	
	public void SettingCancleClick(View v) { finish(); }
    
}
