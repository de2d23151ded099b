/*
 * Shows one firm's photos in a grid and lets a user who has set a site login upload a new photo
 * for that firm. An ImageAdapter feeds the grid, and its full-image variant feeds a gallery. The
 * firm comes from the intent's firm id extra, and a missing or non-positive id closes the
 * activity. An upload moves through numbered dialogs: choosing a source, entering a title,
 * progress, then success or error with retry. The pending upload is held in sendProcess and handed
 * across configuration changes, while the static lastDataAdapter lets a recreated activity for the
 * same firm reuse its loaded photos.
 */
package ru.quabenia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;

import ru.quabenia.android.imagetaker.DialogAdapter;
import ru.quabenia.android.photo.ImageAdapter;
import ru.quabenia.android.photo.ImageAdapterContext;
import ru.quabenia.android.server.ServerInterface;
import ru.quabenia.android.stuff.StringUtils;

public class FirmVertGalleryActivity extends MainDependentActivity implements ImageAdapterContext{

	/**
	 * Bundle key whose boolean is true when the gallery container was hidden at save time.
	 */
	private static String GALLERY_STATE = "ru.quabenia.android.FirmVertGalleryActivity.galleryState";
	public static String FIRM_ID_EXTRA = "firm_id";

	/**
	 * Adapter shown in both grid and gallery; it is replaced when a different firm arrives or an
	 * upload succeeds, and it is parked in lastDataAdapter on destroy.
	 */
	ImageAdapter currentAdapter;

	/**
	 * Any previous empty view is hidden and the loading view takes its place, so an adapter that
	 * is still filling shows loading; infoListLoaded later swaps that for the empty or error
	 * state.
	 */
	void setAdapter(ImageAdapter adapter) {
		GridView grid = (GridView)findViewById(R.id.grid);
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		View v = grid.getEmptyView();
		if(v!=null)
			grid.getEmptyView().setVisibility(View.GONE);
		grid.setEmptyView(findViewById(R.id.loading));
		currentAdapter = adapter;
		grid.setAdapter(adapter);
		gallery.setAdapter(adapter.getFullImageAdapter());
	}
	
	/**
	 * Called once the adapter's list is loaded. A failure is logged and ERROR_DIALOG is shown,
	 * whose buttons finish the activity. On success the loading view is replaced by the empty
	 * view, which the grid shows only when the list has no items. Expects setAdapter to have
	 * installed an empty view already.
	 */
	@Override
	public void infoListLoaded(Exception ex) {
		if(ex != null){
			Log.e("quabenia", ex.getMessage(), ex);
			showDialog(ERROR_DIALOG);
		}else{
			GridView grid = (GridView)findViewById(R.id.grid);
			grid.getEmptyView().setVisibility(View.GONE);
			grid.setEmptyView(findViewById(R.id.empty));
		}
	}
	
	/**
	 * Opens ZoomActivity with the image URL of the photo at this grid position in currentAdapter's
	 * photo list.
	 */
	void showGallery(int pos){
		
		Intent intent = new Intent(this, ZoomActivity.class);
		
		intent.putExtra("image", currentAdapter.photoInfoList.get(pos).mImageUrl);
		
		startActivity(intent);
	}
	
	void showGrid(){
		findViewById(R.id.gridContainer).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Gallery mode is judged only by the gallery container's visibility; back handling and saved
	 * state both use it.
	 */
	boolean galleryVisible(){
		View galleryContainer = findViewById(R.id.galleryContainer);
		return galleryContainer.getVisibility()==View.VISIBLE;
	}
	
	@Override
	public void onBackPressed(){
		// While the gallery container is visible, back shows the grid container instead of
		// leaving.
		if(galleryVisible()){
			showGrid();
		}else
			super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			boolean gridState = savedInstanceState.getBoolean(GALLERY_STATE);
			// A stored true means the gallery was hidden, so the grid is shown; false takes the
			// gallery branch.
			if(gridState)
				showGrid();
			else
				showGallery(-1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored inverted: true means grid mode.
		outState.putBoolean(GALLERY_STATE, !galleryVisible());
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// A new intent is ignored while an upload is pending, so the adapter the upload reloads is
		// not swapped for another firm's. A taken one is kept, so that recreation reads its firm.
		if(sendProcess == null){
			setIntent(intent);
			int firmId = intent.getIntExtra(FIRM_ID_EXTRA, -1);
			// A missing extra reads as -1 and closes the activity, like a zero or negative id.
			if(firmId<=0) finish();
			else {
				// The same firm keeps its loaded adapter; only a different firm builds a new one.
				// If building it throws, the old adapter stays.
				if(!currentAdapter.sameFirm(firmId)){
					try {
						setAdapter(new ImageAdapter(firmId, this));
					} catch (Throwable e) {
						Log.e("quabenia", e.getMessage(), e);
					}
				}
					
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When continueStart returns false, setup stops here with no layout set.
		if(!continueStart())
			return;
		
		// an upload may be in progress across a configuration change
		Object instance = getLastNonConfigurationInstance();
		if(instance!=null) {
			sendProcess = (SendPhotoProcess)instance;
			// The retained task still points at the destroyed activity; rebinding sends its result
			// to this instance.
			if(sendProcess.sendTask != null)
				sendProcess.sendTask.setContext(this);
		}
			
		// Null means a missing or invalid firm id or a failed adapter build, and the activity
		// closes.
		currentAdapter = getAdapter();
		
		if(currentAdapter == null){
			finish();
			return;
		}

		// A reused adapter had its context cleared in onDestroy, so this instance is attached
		// again.
		currentAdapter.newContext(this);
		
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.firm_vert_gallery);

		// Needs the grid and gallery from the layout, so it follows setContentView.
		setAdapter(currentAdapter);

		findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Uploading needs the site login; with none set, an alert is shown and the source
				// dialog does not open.
				if (StringUtils.isEmpty(Main.cApplication.APILogin)) {
		            Main.cApplication.showAlert(getString(R.string.app_name),
		            		"Для добавления фотографий укажите логин и пароль от сайта в настройках", 
		            		FirmVertGalleryActivity.this);
				} else {	
					showDialog(ADD_DIALOG);
				}
			}
		});
			
		GridView grid = (GridView)findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				showGallery(position);
			}
		});
		
	}

	/**
	 * Reuses lastDataAdapter when it holds the same firm, so recreation skips reloading. Otherwise
	 * it drops that adapter and builds a new one. Returns null for an id of zero or less, or when
	 * reading the intent or building the adapter throws.
	 */
	ImageAdapter getAdapter(){
    	
    	try {

			Intent intent = getIntent();
			
			int firmId = intent.getIntExtra(FIRM_ID_EXTRA, -1);
			
			if(firmId <= 0) return null;
			
			if(lastDataAdapter != null && lastDataAdapter.sameFirm(firmId))
				return lastDataAdapter;
			else {
				lastDataAdapter = null;
				return new ImageAdapter(firmId, this);
			}
		} catch (Throwable e) {
			Log.e("quabenia", e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if(currentAdapter!=null){
			// Loaded bitmaps are freed once the activity is no longer visible.
			currentAdapter.recycleLoadedImages();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(currentAdapter!=null){
			// The adapter is detached from this activity and kept statically for the next
			// onCreate.
			currentAdapter.clearContext(this);
			lastDataAdapter = currentAdapter;
		}
		
	}



	static ImageAdapter lastDataAdapter;
	
	/**
	 * One upload, from picking an image until success or cancel; null means no upload is pending.
	 */
	SendPhotoProcess sendProcess;
	
	/**
	 * imageObject is a file path String or a Bitmap, the two types doInBackground accepts; the
	 * title is set by titleEntered, and a new sendTask is set for each attempt.
	 */
	static class SendPhotoProcess{
		String imageTitle;
		Object imageObject;
		SendPhotoTask sendTask;
	}
	
	/**
	 * One upload attempt, run off the UI thread, whose result goes to whichever activity mContext
	 * currently holds.
	 */
	static class SendPhotoTask extends AsyncTask<String, Void, Exception> {
		
		final int mFirmId;
		final Object mImageObject;
		final String mImageTitle;
		/**
		 * Replaced through setContext after recreation so the result reaches the live activity.
		 */
		FirmVertGalleryActivity mContext;
		
		public SendPhotoTask(int firm, Object image, String title) {
			mFirmId = firm;
			mImageObject = image;
			mImageTitle = title;
		}
		
		public void setContext(FirmVertGalleryActivity context) {
			mContext = context;
		}
		
		// returns the failure, or null when the photo was uploaded
		@Override
		protected Exception doInBackground(String... params) {
			Exception res = null;
			try {
				
				// Order is login then password, as trySend passes them.
				String siteLogin = params[0]; 
				String sitePass = params[1]; 
				
				ByteArrayOutputStream arrayOutput = null;
				Bitmap bmp = null;
				try{

					if (mImageObject instanceof String) {
						bmp = BitmapFactory.decodeFile((String)mImageObject);
					} else if (mImageObject instanceof Bitmap) {
						bmp = (Bitmap)mImageObject;
					} else throw new RuntimeException();
					arrayOutput = new ByteArrayOutputStream();
					// JPEG at quality 70 out of 100.
					bmp.compress(Bitmap.CompressFormat.JPEG, 70, arrayOutput);
										
					// Sends the compressed bytes with the firm id and title.
					ServerInterface.getInterface(mContext).addFirmPhoto(siteLogin, sitePass, mFirmId, 
							arrayOutput.toByteArray(), mImageTitle);
					
				} finally{
					// Runs on both success and failure. Only a bitmap decoded here is recycled; one
					// the caller supplied is kept, so a retry can send it again.
					if(arrayOutput != null)
						arrayOutput.close();
					if(bmp != null && bmp != mImageObject)
						bmp.recycle();
				}
				
			} catch (Exception e) {
				// Every failure, decoding and server call included, becomes the return value, so
				// onPostExecute decides between success and failure.
				res = e;
			}
			return res;
		}
		
	    @Override
	    protected void onPostExecute(Exception ex) {
	    	// Runs on the UI thread.
	    	if(ex != null){
	    		mContext.photoAddFailed(ex);
	    	} else 
	    		mContext.photoAddSuccess();
	    }
		
	}	

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Carries the pending upload, or null, into the next instance's onCreate.
		return sendProcess;
	}

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	static final int ADD_DIALOG = 1, ERROR_DIALOG = 2, ADD_TITLE_REQUEST = 3, ADD_SUCCESS = 4, ADD_ERROR = 5, PROGRESS_DIALOG = 0;
	
	void requestTitle(){
		showDialog(ADD_TITLE_REQUEST);
	}
	
	/**
	 * A null title cancels and drops the pending upload. Any string, even an empty one, is stored
	 * and sent. Expects an image to have been picked first.
	 */
	void titleEntered(String title){
		assert sendProcess != null;
		if(title == null)
			photoAddCanceled();
		else {
			sendProcess.imageTitle = title;
			trySend();	
		}
	}
	
	/**
	 * Each attempt builds a fresh task, since an AsyncTask runs only once; this serves both the
	 * first send and Retry. The progress dialog is closed by photoAddFailed or photoAddSuccess.
	 */
	void trySend(){
		showDialog(PROGRESS_DIALOG);
		
		String siteLogin = Main.cApplication.APILogin;
		String sitePass = Main.cApplication.APIPass;
		
		sendProcess.sendTask = new SendPhotoTask(currentAdapter.getFirmId(), 
				sendProcess.imageObject, sendProcess.imageTitle);
		sendProcess.sendTask.setContext(this);
		
		sendProcess.sendTask.execute(siteLogin, sitePass);
	}
	
	void photoAddFailed(Exception ex){
		dismissDialog(PROGRESS_DIALOG);
		// The image and title stay in sendProcess so Retry can resend; only the spent task is
		// dropped.
		sendProcess.sendTask = null;
		showDialog(ADD_ERROR);
	}
	
	void photoAddCanceled(){
		// Forgets the picked image and title.
		sendProcess = null;
	}
	
	void photoAddSuccess(){
		try {
			sendProcess = null;
			dismissDialog(PROGRESS_DIALOG);
			showDialog(ADD_SUCCESS);
			// A fresh adapter reloads the firm's photos so the new one appears; errors are logged.
			setAdapter(new ImageAdapter(currentAdapter.getFirmId(), this));
		} catch (Throwable e) {
			Log.e("quabenia", e.getMessage(), e);
		}
	}
	
	
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// A non-null result is a picked image and starts a new upload by asking for its title;
    	// null falls through to default handling.
    	Object image = DialogAdapter.getImage(this, requestCode, resultCode, data);
    	
    	if(image == null)
    		super.onActivityResult(requestCode, resultCode, data);
    	else {
    		
    		sendProcess = new SendPhotoProcess();
    		sendProcess.imageObject = image;
    		
    		showDialog(ADD_TITLE_REQUEST);
    		
    	}
    	
    	// Closes the progress dialog shown when the source was chosen, whatever the result.
    	dismissDialog(PROGRESS_DIALOG);

    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	
    	Dialog res;
    	
    	if(id == PROGRESS_DIALOG){
		
			ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage("Подождите...");
	        dialog.setIndeterminate(true);
	        // Not cancelable, so it closes only through dismissDialog.
	        dialog.setCancelable(false);
	        res = dialog;

    	}else if(id == ADD_DIALOG){
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setTitle("Выберите источник фотографии");
    		builder.setCancelable(true);
    		
    		builder.setAdapter(DialogAdapter.getAdapter(this), new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Shown while the chosen source is handled, closed in onActivityResult.
    				showDialog(PROGRESS_DIALOG);
    				DialogAdapter.onClick(FirmVertGalleryActivity.this, which);
    			}
    		});
    		
            res = builder.create();

    	} else if(id == ADD_TITLE_REQUEST) {
    		
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);

    		final EditText input = new EditText(this); 
    		
    		alert.setTitle("Введите заголовок фотографии");
    		alert.setCancelable(true);
    		alert.setView(input);
    		
    		// Back or tapping outside counts as cancel, like the negative button.
    		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					titleEntered(null);
				}
			});
    		
    		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					titleEntered(input.getText().toString());
				}
			});
    		
    		alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				titleEntered(null);
    			}
    		});

    		res = alert.create();

    	}else if(id == ADD_ERROR){

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setMessage("Не удалось добавить фотографию");
    		builder.setTitle(R.string.app_name);
    		builder.setCancelable(true);
    		
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				// Leaving the error dialog drops the pending upload, like the cancel button.
    				photoAddCanceled();
    			}
    		});
    		builder.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				// The error dialog is closed before the new attempt opens the progress dialog.
    				dismissDialog(ADD_ERROR);
    				trySend();
    			}
    		});
    		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				photoAddCanceled();
    			}
    		});

    		res = builder.create();
    		
    	} else if(id == ADD_SUCCESS){

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setMessage("Фотография успешно добавлена");
    		builder.setTitle(R.string.app_name);
    		builder.setCancelable(true);
    		
    		builder.setPositiveButton("Ok", null);

    		res = builder.create();  		
    		
    	} else if(id == ERROR_DIALOG){

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setMessage("Не удалось загрузить фотографии");
    		builder.setTitle(R.string.app_name);
    		builder.setCancelable(true);
    		
    		// A failed photo load closes the activity however the dialog is left.
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		});
    		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				finish();
    			}
    		});

    		res = builder.create();    		

    	} else
    		res = super.onCreateDialog(id);
    	
    	return res;
    	
	}

	@Override
	public Activity getActivity() {
		// Gives the adapter this activity through ImageAdapterContext.
		return this;
	}


}
