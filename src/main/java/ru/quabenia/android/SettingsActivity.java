/*
 * Shows and saves the account login and password used for the server. On back press, an empty
 * login clears the saved account, unchanged values just close the screen, and changed values are
 * checked by a background CheckAsyncTask behind a progress dialog. Its result then either commits
 * the values or shows an error or validation dialog. Pending values and the running task live in
 * an ArgsHolder that is retained across configuration changes, so the recreated activity
 * reattaches to the task and gets its result.
 */
package ru.quabenia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.quabenia.android.server.ServerInterface;
import ru.quabenia.android.stuff.StringUtils;

public class SettingsActivity extends MainDependentActivity {
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog.
	 */
	static final int PROGRESS_DIALOG = 1;
	static final int ERROR_DIALOG = 2;
	
	static final int VALIDATE_DIALOG = 3;
	
	EditText emailEditText = null;
	EditText passwordEditText = null;
	
	/**
	 * Static nested class, so it holds no implicit reference to an activity. It reports only to
	 * the activity set through replaceContext, which must happen before onPostExecute runs because
	 * that method dereferences context.
	 */
	static class CheckAsyncTask extends AsyncTask<SettingsActivity, Void, Integer> {

		SettingsActivity context;
		final String	mLogin;
		final String	mPassword;

		/**
		 * Written on the background thread and read in onPostExecute on the UI thread, where it
		 * decides which getUserResult overload runs.
		 */
		Exception mOccuredException;
		
		public CheckAsyncTask(String login, String pass) {
			super();
			mLogin = login;
			mPassword = pass;
		}

		public void replaceContext(SettingsActivity ctx) {
			context = ctx;
		}

		@Override
		protected Integer doInBackground(SettingsActivity... args) {
			Integer result = null;
			// The activity to report to is set on the UI thread before execute, and onCreate may
			// replace it with a recreated instance, so it is not reset here.
			try {
				// args[0] is the activity passed to execute. A non-null result is stored as the
				// user id, and null is treated by getUserResult as rejected credentials.
				result = ServerInterface.getInterface(args[0]).getSiteUser(mLogin, mPassword);
			} catch (Exception ex) {
				mOccuredException = ex;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (mOccuredException != null) {
				context.getUserResult(mOccuredException);
			} else {
				context.getUserResult(result);
			}
		}

	}
	
	/**
	 * State that outlives one activity instance. The id, login and pass here are pending values
	 * and reach Main.cApplication only through close(true).
	 */
	static class ArgsHolder {
		CheckAsyncTask checkTask;
		Integer id;
		String login;
		String pass;
	}

	ArgsHolder settings;
	
	@Override
	protected boolean supportMoving() {
		return false;
	}
	
	/**
	 * Hands the holder, including any running check task, to the next instance. onCreate reads it
	 * back through getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		return settings;
	}
	
	/**
	 * Any exception during the check leads to the error dialog, which offers to save the values
	 * without checking.
	 */
	void getUserResult(Exception ex) {
		dismissDialog(PROGRESS_DIALOG);
		showDialog(ERROR_DIALOG);
	}

	/**
	 * A non-null id is kept and committed, closing the screen. Null keeps the screen open and
	 * shows the validation dialog.
	 */
	void getUserResult(Integer result) {
		dismissDialog(PROGRESS_DIALOG);
		if (result != null) {
			settings.id = result;
			close(true);
		} else {
			showDialog(VALIDATE_DIALOG);
		}
	}
	
	/**
	 * With commit true, the holder's three values replace the application's account fields and are
	 * persisted by SaveConfig. With false, the screen only finishes.
	 */
	void close(boolean commit) {
		if (commit) {
			Main.cApplication.APIId = settings.id;
			Main.cApplication.APILogin = settings.login;
			Main.cApplication.APIPass = settings.pass;
			
			Main.cApplication.SaveConfig();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// When continueStart returns false nothing is set up, so the holder and edit fields stay
		// null.
		if (continueStart()){

			settings = (ArgsHolder) getLastNonConfigurationInstance();
			if (settings == null) {
				settings = new ArgsHolder();
				settings.id = Main.cApplication.APIId;
				settings.login = Main.cApplication.APILogin;
				settings.pass = Main.cApplication.APIPass;
			} else {
				if (settings.checkTask != null) {
					// Repoints the surviving task at this instance so its result dismisses and
					// shows dialogs on the visible activity.
					settings.checkTask.replaceContext(this);
				}
			}
					
			// Must precede setContentView, because Android rejects window features requested after
			// content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings);
						
			TextView textView = (TextView)findViewById(R.id.MessageTextView);
			textView.setText(Html.fromHtml("Вы сможете оставлять отзывы, добавлять фотографии прямо из приложения. " +
					"Для регистрации пользователя перейдите на сайт <a href=\"http://citymap.example\">citymap.example</a>"));
			textView.setMovementMethod(new LinkMovementMethod());
			
			emailEditText = (EditText)findViewById(R.id.EmailEditText);
			passwordEditText = (EditText)findViewById(R.id.PasswordEditText);
			
			ImageView b = (ImageView)findViewById(R.id.ClearSearchCacheButton); 
			b.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					clearCache();				
				}
			});
			
			b = (ImageView)findViewById(R.id.register_button);
			b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					goToRegister();
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {		
		// Compared against the saved application values, not the holder, so edits made before a
		// rotation still count as changes.
		String oldLogin = Main.cApplication.APILogin;
		String oldPass = Main.cApplication.APIPass;
		
		settings.login = emailEditText.getText().toString();
		settings.pass = passwordEditText.getText().toString();
		
		// Only the login is tested. For example, an empty login with a typed password still clears
		// the password and id and saves the empty account.
		boolean isNothingEntered = (emailEditText.getText().length() == 0);
		
		boolean isLoginSame = StringUtils.equals(oldLogin, settings.login);
		boolean isPasswordSame = StringUtils.equals(oldPass,settings.pass);
		
		if (isNothingEntered) {
			settings.pass = "";
			settings.id = null;
			close(true);
		} else if (isLoginSame && isPasswordSame) {
			// Nothing changed, so no check is run and nothing is saved.
			finish();
		} else {
			// The progress dialog cannot be cancelled, so it closes only when the task calls one
			// of the getUserResult methods.
			showDialog(PROGRESS_DIALOG);
			settings.checkTask = new CheckAsyncTask(settings.login, settings.pass);
			settings.checkTask.replaceContext(this);
			settings.checkTask.execute(this);						
		}
	}
	
	void clearCache() {
		// Deletes every row of search_log. The database is closed in finally, even if execSQL
		// throws.
		SQLiteDatabase db = Main.cApplication.DBHelper.getWritableDatabase();
		try {
			db.execSQL("DELETE FROM search_log");						
		} finally {
			db.close();
		}
	}

	void goToRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);		
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart restores the fields from the holder and onStop copies them back. Because the
		// holder is retained, typed text survives recreation.
		emailEditText.setText(settings.login);
		passwordEditText.setText(settings.pass);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		settings.login = emailEditText.getText().toString();
		settings.pass = passwordEditText.getText().toString();
	}

	//====== Dialogs
		
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog id on request. The error dialog's positive button commits the typed
		// login and password with whatever id the holder already has. Its negative button only
		// dismisses.
		Dialog result;

		if (id == PROGRESS_DIALOG) {
			ProgressDialog d = new ProgressDialog(this);
			result = d;

			d.setMessage("Проверка...");
			d.setIndeterminate(true);
			d.setCancelable(false);
		} else if (id == ERROR_DIALOG) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage("Не удалось проверить ваш логин и пароль. Убедитесь, что соединение с интернетом доступно");
			bld.setTitle(R.string.app_name);
			bld.setCancelable(true);
			bld.setPositiveButton("Сохранить без проверки", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					close(true);
				}
			});
			bld.setNegativeButton("Отмена", null);
			
			result = bld.create();
		} else if (id == VALIDATE_DIALOG) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.app_name);
			bld.setCancelable(true);
			bld.setMessage("Введенные логин и пароль некорректны");
			bld.setPositiveButton("OK", null);

			result = bld.create();
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}	
}
