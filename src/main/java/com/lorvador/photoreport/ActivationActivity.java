/*
 * Screen where a user enters a name and password to activate the terminal. The activation button
 * sends an ActivationRequest through BumpActivateAPI with this activity as the listener. On
 * success it stores the credentials, terminal key and group flag, starts fetching the mode and
 * observation item lists, and closes the screen. On failure it shows the message with the error
 * detail. The button is disabled once a terminal id is stored.
 */
package com.lorvador.photoreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvador.http.ActivationRequest;
import com.lorvador.http.ActivationResult;
import com.lorvador.http.BumpActivateAPI;
import com.lorvador.http.OnActivateResultListener;
import com.lorvador.http.OnResult;
import com.lorvador.http.WebApiWrapper;
import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import org.json.JSONObject;

public class ActivationActivity extends Activity implements OnActivateResultListener,
		View.OnClickListener {

	private TextView textMessage;
	private EditText editUserName;
	private EditText editPassword;
	private Uri uri = null;
	private ProgressDialog waitDialog;

	/**
	 * Created on the UI thread, so text updates posted from callbacks run on the UI thread.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_activation);
		Button btnActivate = (Button) findViewById(R.id.btnActivation);
		btnActivate.setOnClickListener(this);
		findViewById(R.id.btnLater).setOnClickListener(this);
		textMessage = (TextView) findViewById(R.id.textMessage);
		View vLogin = findViewById(R.id.login);
		editUserName = (EditText) vLogin.findViewById(R.id.editUserName);
		editPassword = (EditText) vLogin.findViewById(R.id.editPassword);
		editUserName.setText(PreferenceUtil.getUserName(this));
		editPassword.setText(PreferenceUtil.getPassword(this));
		// A terminal id above zero marks the terminal as already activated.
		if (PreferenceUtil.getTerminalId() > 0){
			//アクティベーション済み
			btnActivate.setEnabled(false);
		}
		Intent intent = this.getIntent();
	    if(Intent.ACTION_VIEW.equals(intent.getAction())){
	    	uri = intent.getData();
	    }
	}

	@Override
	public void raise(Exception ex) {
		dismissProgress();
		// Shows the failure text followed by the exception message in parentheses.
		setMessage(R.string.message_fail, ex.getMessage());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnActivation:
			setMessage(R.string.message_processing);
			BumpActivateAPI api = new BumpActivateAPI();
			String userName = editUserName.getText().toString();
			String passWord = editPassword.getText().toString();
			ActivationRequest req = new ActivationRequest(userName, passWord);
			showProgress();
			// The result comes back through success(ActivationResult) or raise.
			api.activate(req, this);
			break;
        case R.id.btnLater:
			//アクティベートせずに画面を閉じる
			finish();
        	break;
        default:
			break;
		}
	}

	@Override
	public void success(ActivationResult result) {
		PreferenceUtil.setUserName(this, result.getRequest().getUserName());
		PreferenceUtil.setPassword(this, result.getRequest().getPassWord());
		PreferenceUtil.setTerminalKey(result.getTerminalKey());
		PreferenceUtil.setHasGroupId(result.hasGroupId());
		// Each fetch is asynchronous and reports later, after finish() has run. Replies are saved
		// through PreferenceUtil; on error nothing is saved, so the lists stored earlier stay.
		setItems(Config.URL_MODE, R.string.pref_key_mode_items);	// モード選択
		setItems(Config.URL_OBSERVATION, R.string.pref_key_observations);	// 状況項目選択
		dismissProgress();
		finish();
	}

	/**
	 * The activation reply arrives through the ActivationResult overload, so this one has nothing
	 * to do.
	 */
	@Override
	public void success(JSONObject result) {
		// do nothing
	}
	
	private void setItems(String url, final int resID) {
		WebApiWrapper api = new WebApiWrapper();
		api.getItems(url, PreferenceUtil.getTerminalKey(),
			new OnResult() {

				@Override
				public void success(Object result) {
					// This is the JSON text of the data array that getItems passes on.
					String items = (String)result;
					PreferenceUtil.setItems(
							ActivationActivity.this, items, resID);
				}
	
				@Override
				public void error(Exception ex) {
					// do nothing
				}
			}
		);
	}	
	
	private void setMessage(int resId) {
		setMessage(resId, null);
	}

	private void setMessage(final int resId, final String detail) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				String message = getString(resId);
				// For example, detail "timeout" gives "<message text>(timeout)".
				if(detail != null)
					message += String.format("(%s)", detail);
				textMessage.setText(message);
			}});
	}
	
	private void showProgress() {
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage("ネットワーク接続中...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
	}
	
	private void dismissProgress() {
		// With no dialog showing, this does nothing, so repeated calls are harmless.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		waitDialog = null;
	}
}
