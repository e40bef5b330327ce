package galtatra.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in at the login service, stores the user's data and opens the viewer.
 */
public class Login extends Activity {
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
			return new Setting.RequestHttpURLConnection().request(Setting.url1 + Setting.encodeParam(id)
					+ Setting.url2 + Setting.encodeParam(password) + Setting.url3 + "N", null);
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
}
