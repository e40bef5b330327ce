package galtatra.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in at the login service, stores the user's data and opens the viewer.
 */
public class Login extends Activity {
	String url1 = "http://login-service.example/api/login.php?loginID=";
	String url2 = "&loginPWD=";
	String url3 = "&loginTYPE=";
	LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}

	public void LoginClick(View v) {
		String id = ((EditText) findViewById(R.id.login_id)).getText().toString();
		String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		((TextView) findViewById(R.id.login_message)).setText("");
		loginTask = new LoginTask(id, password);
		loginTask.execute();
	}

	//asks the login service off the main thread
	public class LoginTask extends AsyncTask<Void, Void, String> {
		private String id;
		private String password;

		public LoginTask(String id, String password) {
			this.id = id;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			return request(url1 + encodeParam(id) + url2 + encodeParam(password) + url3 + "N");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result == null || result.equals("Fail"))
					throw new JSONException(result);
				JSONObject reply = new JSONObject(result);
				String type = reply.optString("type", "N");
				getSharedPreferences("UserData", MODE_PRIVATE).edit()
						.putString("userId", id)
						.putString("userName", reply.optString("userName"))
						.putString("telNo", reply.optString("telNo"))
						.putString("type", type)
						.putString("data", reply.optString("data", "N"))
						.putString("limit", reply.optString("limit", "10"))
						.commit();
				FileOutputStream stream = openFileOutput("AnViewer.login", Context.MODE_PRIVATE);
				FileWriter fw = new FileWriter(stream.getFD());
				fw.write(id + "," + password + "," + "Type" + type);
				fw.close();
				stream.close();
			} catch (JSONException | IOException e) {
				((TextView) findViewById(R.id.login_message)).setText("아이디 또는 비밀번호를 확인해 주세요.");
				return;
			}
			startActivity(new Intent(Login.this, AnViewer.class));
			finish();
		}
	}

	private String request(String _url) {
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(_url).openConnection();
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			String line;
			String page = "";
			while ((line = reader.readLine()) != null) {
				page += line;
			}
			return page;
		} catch (IOException e) {
			return null;
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}
	}

	//escape a value for use in the query string
	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
