/*
 * Lets the user write a rated review of a firm whose id comes from the launching intent, validates
 * it locally, and then sends it to the server on a background AsyncTask while a progress dialog
 * blocks the screen. The task is handed over through onRetainNonConfigurationInstance and
 * reattached in onCreate, so a rotation doesn't lose it. When the task finishes, the activity
 * either closes with RESULT_OK or routes the exception to showError, which passes its text to the
 * shared alert through validateMsg.
 */
package ru.quabenia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import ru.quabenia.android.server.MessageTooLongException;
import ru.quabenia.android.server.MessageTooShortException;
import ru.quabenia.android.server.ServerInterface;
import ru.quabenia.android.server.ServerValidateException;
import ru.quabenia.android.stuff.RatingSelectorView;

public class AddResponseActivity extends MainDependentActivity {

	int mResponseFirmId;

	static final int PROGRESS_DIALOG = 1;
	static final int ERROR_DIALOG = 2;
	static final int VALIDATE_DIALOG = 3;
	
	static final String VALIDATE_TOO_SHORT = "Сообщение не может быть короче 70 символов";
	static final String VALIDATE_TOO_LONG = "Сообщение не может быть длиннее 4000 символов";
	static final String VALIDATE_NO_RATING = "Необходимо указать рейтинг";
	
	/**
	 * Length is checked before rating, so the first failing rule wins: 69 characters gives the
	 * too-short message whatever the rating, while 70 characters with rating 0 gives the no-rating
	 * message. A null result means the text may be sent.
	 */
	static String validate(CharSequence text, int rating) {
		
		int l = text.length();
		
		if (l < 70) {
			return VALIDATE_TOO_SHORT;
		}
		else if (l > 4000) {
			return VALIDATE_TOO_LONG;
		}			
		else if (rating < 1 || rating > 5) {
			return VALIDATE_NO_RATING;
		}
		else {
			return null;
		}
		
	}
	
	/**
	 * Also runs from the error dialog's Retry button. The progress dialog is shown before the task
	 * starts because onPostExecute dismisses it.
	 */
	void trySend() {
		EditText te = (EditText) findViewById(R.id.messageEdit);		
		RatingSelectorView ratingView = (RatingSelectorView)findViewById(R.id.ratingSelector);
		int rating = ratingView.getRating();
		
		
		String validate = validate(te.getText(), rating);
		if (validate != null) {
			showError(validate);
		}
		else {
			showDialog(PROGRESS_DIALOG);
			
			currentTask = new AddAsyncTask(te.getText().toString(), mResponseFirmId, rating);
			currentTask.execute(this);
		}		
	}

	String validateMsg;
	
	/**
	 * Returns the running task, or null once onPostExecute has cleared it, so the next instance
	 * can reattach it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentTask;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
 		if (!continueStart()) {
			return;
 		} 
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// A missing extra yields -1, which fails the positive-id check and closes the activity.
		mResponseFirmId = intent.getIntExtra(FirmResponsesActivity.FIRM_ID_EXTRA, -1);
		if (mResponseFirmId > 0) {
			setContentView(R.layout.add_response);

			View v = findViewById(R.id.cancelButton);
			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			v = findViewById(R.id.addButton);
			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					trySend();
				}
			});
		} else {
			finish();
		}
		
		// Reattach a task that survived a configuration change
		Object lastObj = getLastNonConfigurationInstance(); 
		if (lastObj != null) {
			currentTask = (AddAsyncTask)lastObj;
			// The task's context must point at the new activity, or onPostExecute would act on the
			// destroyed one.
			currentTask.replaceContext(this);
		}
	}

	/**
	 * Server-side validation failures reuse the local validation messages. Any other exception
	 * shows the generic error dialog and is logged.
	 */
	void showError(Exception ex) {
		if (ex instanceof ServerValidateException) {
			if (ex instanceof MessageTooLongException) {
				showError(VALIDATE_TOO_LONG);
			}
			
			if (ex instanceof MessageTooShortException){
				showError(VALIDATE_TOO_SHORT);
			}
		}
		else {
			showDialog(ERROR_DIALOG);
			
			Log.e("quabenia", ex.getMessage(), ex);
		}
	}
	
	void showError(String msg) {
		validateMsg = msg;
		showDialog(VALIDATE_DIALOG);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// The validate dialog is created once per id and then reused by showDialog, so the current
		// message must be set here on every show, replacing the builder's fixed text.
		if (id == VALIDATE_DIALOG) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(validateMsg);
		}
	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if (id == PROGRESS_DIALOG) {
			
			 ProgressDialog progressDialog = new ProgressDialog(this);
			 dialog = progressDialog;
			 progressDialog.setMessage("Добавление...");
			 progressDialog.setIndeterminate(true);
			 progressDialog.setCancelable(false);			
		}
		else if (id == ERROR_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
			builder.setMessage("Не удалось добавить отзыв");
			  
			builder.setTitle(R.string.app_name);
			  
			builder.setCancelable(true);
			  
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				trySend();
			}
			});
			   
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
			});
						
			dialog = builder.create();
		}
		else if (id == VALIDATE_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.app_name);
			  
			builder.setCancelable(true);
			
			builder.setMessage("Не удалось добавить отзыв");
			
			builder.setPositiveButton("OK", null);

			dialog = builder.create();
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Static, so it holds no implicit reference to an activity; the activity comes in through
	 * execute and can be swapped with replaceContext.
	 */
	static class AddAsyncTask extends AsyncTask<AddResponseActivity, Void, Exception> {
		
		final String mMessageText;
		final int mFirmId;
		final int mRating;
		AddResponseActivity mContext;
		
		public AddAsyncTask(String msg, int id, int rating){
			mMessageText = msg;
			mFirmId = id;
			mRating = rating;
		}
		
		public void replaceContext(AddResponseActivity context) {
			mContext = context;
		}
		
		@Override
		protected Exception doInBackground(AddResponseActivity...params) {
			mContext = params[0];
			
			try {
				ServerInterface.getInterface(mContext)
					.addFirmResponse(Main.cApplication.APILogin, Main.cApplication.APIPass, 
							mFirmId, mMessageText, mRating, null);
			}
			catch (Exception ex) {
				// Failures are returned as the result rather than thrown, so onPostExecute can
				// report them on the UI thread.
				return ex;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			mContext.dismissDialog(PROGRESS_DIALOG);
			
			if (ex == null) {
				mContext.setResult(RESULT_OK);
		
				mContext.finish();
			}			
			else {
				mContext.showError(ex);
			}
			
			// Clearing the field stops onRetainNonConfigurationInstance from handing this finished
			// task on.
			mContext.currentTask = null;
		}
	}
	
	AddAsyncTask currentTask;
 }
