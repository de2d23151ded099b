/*
 * Collects the registration form, sends it through ServerInterface.register on a background task
 * and shows a progress dialog that cannot be cancelled while it runs. When the task returns, the
 * screen either closes or shows the matching error text in the view R.id.text. The running task
 * outlives a configuration change: onRetainNonConfigurationInstance hands it over, and onCreate of
 * the new activity points it at itself. As a result, onPostExecute always acts on the live
 * activity.
 */
package ru.quabenia.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.quabenia.android.server.MessageToAlreadyUsedMail;
import ru.quabenia.android.server.MessageToIncorrectMail;
import ru.quabenia.android.server.ServerInterface;
import ru.quabenia.android.server.ServerValidateException;

/**
 * Registration of a site account. The form goes to the service; a refusal is shown above the form,
 * and the screen closes once the account is made.
 */
public class RegisterActivity extends MainDependentActivity {

	/**
	 * Id shared by showDialog in trySend, dismissDialog in onPostExecute and onCreateDialog.
	 */
	static final int PROGRESS_DIALOG = 1;

	static final String REG_INCORRECT_MAIL = "Некорректный E-mail";
	static final String REG_ALREADY_USED_MAIL = "Пользователь с таким E-mail уже зарегистрирован";
	static final String REG_ERROR = "Регистрация не удалась. Проверьте, что заполнены пароль и имя";
	static final String REG_NO_CONNECTION = "Не удалось связаться с сервером. Убедитесь, что соединение с интернетом доступно";

	/** Spinner positions are the sex codes the service takes. */
	static final String[] SEX_NAMES = { "Пол не указан", "Мужской", "Женский" };

	/**
	 * Static, so it holds no hidden reference to the activity that made it; the activity it
	 * reports to is mContext, which replaceContext swaps after a rotation.
	 */
	static class RegisterAsyncTask extends AsyncTask<RegisterActivity, Void, Exception> {
		final String[] mFields;
		final int mSex;
		RegisterActivity mContext;

		/**
		 * fields: e-mail, password, first name, second name, town, address, work place.
		 */
		public RegisterAsyncTask(String[] fields, int sex) {
			mFields = fields;
			mSex = sex;
		}

		public void replaceContext(RegisterActivity context) {
			mContext = context;
		}

		@Override
		protected Exception doInBackground(RegisterActivity... params) {
			mContext = params[0];
			try {
				ServerInterface.getInterface(mContext).register(mFields[0], mFields[1], mFields[2],
						mFields[3], mSex, mFields[4], mFields[5], mFields[6]);
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception ex) {
			// The dialog was opened with showDialog under this id, so the same id closes it before
			// the screen finishes or shows the error.
			mContext.dismissDialog(PROGRESS_DIALOG);
			// Cleared so that a later rotation does not hand an already finished task to the next
			// activity.
			mContext.currentTask = null;
			if (ex == null) {
				mContext.finish();
			} else {
				mContext.showError(ex);
			}
		}
	}

	RegisterAsyncTask currentTask;

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The running task, or null when none is running.
		return currentTask;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When continueStart returns false, onCreate stops before building the screen.
		if (!continueStart())
			return;

		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SEX_NAMES);
		sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.sex)).setAdapter(sexAdapter);

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trySend();
			}
		});

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// A task retained from the previous instance is reattached so its result reaches this
		// activity.
		Object lastObj = getLastNonConfigurationInstance();
		if (lastObj != null) {
			currentTask = (RegisterAsyncTask) lastObj;
			currentTask.replaceContext(this);
		}
	}

	String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	void trySend() {
		// The order must match RegisterAsyncTask's fields: e-mail, password, first name, second
		// name, town, address, work place. Only the password is left untrimmed, so its spaces
		// count.
		String[] fields = { fieldText(R.id.EmailEditText),
				((EditText) findViewById(R.id.PasswordEditText)).getText().toString(),
				fieldText(R.id.FirstName), fieldText(R.id.SecondName), fieldText(R.id.town),
				fieldText(R.id.address), fieldText(R.id.work_place) };
		// Position 0, 1 or 2 is sent as the sex code, as SEX_NAMES is laid out.
		int sex = ((Spinner) findViewById(R.id.sex)).getSelectedItemPosition();

		// Hides the error of an earlier attempt before the new one starts.
		findViewById(R.id.text).setVisibility(View.GONE);
		showDialog(PROGRESS_DIALOG);
		currentTask = new RegisterAsyncTask(fields, sex);
		currentTask.execute(this);
	}

	void showError(Exception ex) {
		String msg;
		// The two mail refusals are tested first and get their own texts. Any other
		// ServerValidateException gets the general form error. Everything else, including the
		// plain ServerException of an unreachable service, gets the no-connection text and is
		// logged.
		if (ex instanceof MessageToIncorrectMail) {
			msg = REG_INCORRECT_MAIL;
		} else if (ex instanceof MessageToAlreadyUsedMail) {
			msg = REG_ALREADY_USED_MAIL;
		} else if (ex instanceof ServerValidateException) {
			msg = REG_ERROR;
		} else {
			msg = REG_NO_CONNECTION;
			Log.e("quabenia", ex.getMessage(), ex);
		}
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(msg);
		textView.setVisibility(View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == PROGRESS_DIALOG) {
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage("Регистрация...");
			d.setIndeterminate(true);
			// Not cancelable, so the back key cannot dismiss it while the request runs.
			d.setCancelable(false);
			return d;
		}
		return super.onCreateDialog(id);
	}
}
