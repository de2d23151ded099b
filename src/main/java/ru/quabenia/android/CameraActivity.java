/*
 * Shows the image and name of the current camera held by the shared CameraController.cam. onCreate
 * sets up the layout and finds the two views only when continueStart reports the environment
 * ready. onStart then fills them from the controller each time the activity comes to the front, so
 * a restart shows the controller's latest image.
 */
package ru.quabenia.android;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ru.quabenia.android.Controllers.CameraController;

public class CameraActivity extends MainDependentActivity {

	public TextView TitleTextView;
	public ImageView CameraImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean env_ready = continueStart(); 
		if (env_ready) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.camera);
		    
			
			CameraImageView = (ImageView) findViewById(R.id.CameraImageView);
			TitleTextView = (TextView) findViewById(R.id.TitleTextView);
		}

		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
		// Reached only past the readiness check: otherwise super.onCreate has finished the activity
		// and onStart does not run.
		CameraImageView.setImageDrawable(CameraController.cam.currentCameraBitmap);
		TitleTextView.setText(CameraController.cam.cameraName);
		
	}

			
}
