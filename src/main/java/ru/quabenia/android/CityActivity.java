/*
 * Lists the cities in the application's CityArray, with a download or update control and a check
 * mark on the current city. Each row looks for the city's database file under DocPath. When the
 * file exists, a tap makes that city current, resets the stored position and zoom to -1, saves the
 * config and returns RESULT_OK. The download button shows the shared Alert and hands the city to
 * CityController. The dialog's button cancels the download.
 */
package ru.quabenia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.quabenia.android.Controllers.CityController;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.stuff.FileUtils;

public class CityActivity extends Activity {

	/**
	 * Holds the most recently created instance; onStart reaches Alert through it.
	 */
	public static CityActivity citySelector = null;

	LinearLayout CitySelector;

	public AlertDialog Alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city);
		CitySelector = (LinearLayout) findViewById(R.id.CitySelector);

		citySelector = this;

		// Rows are added only by updateCitySelector, which every onStart calls.
		CitySelector.removeAllViews();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Загрузка начинается...");
		builder.setTitle("ЯрМап");
		builder.setCancelable(true);
		// The dialog's only button cancels: it stops the download in the controller and then
		// closes. Back also closes the dialog because it is cancelable, but that does not run this
		// listener.
		builder.setPositiveButton("Отменить",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CityController.cityController.cancelDownloading();
				dialog.cancel();
			}
		});

		Alert = builder.create();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Clears any dismiss listener that was set on the shared dialog.
		citySelector.Alert.setOnDismissListener(null);

		updateCitySelector();

		Intent it = getIntent();
		
		// A nonzero "load" extra asks the controller to load the city list. Removing it from the
		// intent keeps a later onStart of the same activity from loading again.
		int loadList = it.getIntExtra("load", 0); 

		if (loadList != 0) {
			
			CityController.cityController.LoadList();
			it.removeExtra("load");
		}

	}

	/**
	 * Rebuilds every row, so the rows reflect file presence and NeedUpdate as they are at the time
	 * of the call.
	 */
	public void updateCitySelector() {

		CitySelector.removeAllViews();

		for (City city : Main.cApplication.CityArray) {
			addCityToSelector(city);
		}

	}

	private void addCityToSelector(City cityToAdd) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final City city = cityToAdd;
		// For example, DocPath "/data" and DBName "city" give "/data/city.db3".
		final String fullPathToCity = Main.cApplication.DocPath + "/"
				+ city.DBName + ".db3";

		View newItem = inflater.inflate(R.xml.city_row, null);

		newItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap does nothing while the database file is absent; the city must be
				// downloaded first.
				if (FileUtils.fileExists(fullPathToCity)) {

					Main.cApplication.DefaultPositionX = -1;
					Main.cApplication.DefaultPositionY = -1;
					Main.cApplication.DefaultZoom = -1;
					Main.cApplication.SetCity(city);
					Main.cApplication.SaveConfig();
					setResult(RESULT_OK);

					finish();

				}
			}
		});

		ImageView downloadButton = (ImageView) newItem
				.findViewById(R.id.DownLoadButton);

		final TextView downloadButtonText = (TextView) newItem.findViewById(R.id.up_text);

		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Message and title are set again before each show because every row reuses the
				// same dialog.
				Alert.setMessage("Загрузка начинается...");
				Alert.setTitle("ЯрМап");
				Alert.show();

				CityController.cityController.DownloadCity(city);
			}
		});

		TextView cityName = (TextView) newItem.findViewById(R.id.CityName);
		cityName.setText(city.name);

		TextView statusLabel = (TextView) newItem.findViewById(R.id.StatusLabel);

		// There are three states. File present and NeedUpdate gives the red update button. File
		// present and current hides the button and shows the version, or "-" if it is null. No
		// file gives the blue download button with the status hidden.
		if (FileUtils.fileExists(fullPathToCity)) {
			if (city.NeedUpdate) {
				downloadButtonText.setText("Обновить");
				downloadButton
						.setImageResource(R.drawable.button_update_states);
				downloadButtonText.setTextColor(getResources().getColor(R.color.button_city_title_red));

				downloadButton.setEnabled(true);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButtonText.setVisibility(View.VISIBLE);

				statusLabel.setVisibility(View.INVISIBLE);
				statusLabel.setText("");
			} else {
				if (city.Version == null) {
					statusLabel.setText("-");
				} else {
					statusLabel.setText("от " + city.Version);
				}
				downloadButton.setEnabled(false);
				downloadButton.setVisibility(View.INVISIBLE);
				downloadButtonText.setVisibility(View.INVISIBLE);

				statusLabel.setVisibility(View.VISIBLE);
			}
		} else {
			downloadButtonText.setTextColor(getResources().getColor(R.color.button_city_title_blue));
			downloadButtonText.setText("Скачать");
			downloadButton.setImageResource(R.drawable.simple_button_states);
			downloadButton.setEnabled(true);
			downloadButton.setVisibility(View.VISIBLE);

			statusLabel.setVisibility(View.INVISIBLE);
			statusLabel.setText("");
		}

		ImageView checkImage = (ImageView) newItem
				.findViewById(R.id.CheckImage);
		// Compares references, so the check appears only when CurrentCity is the very City object
		// held in CityArray.
		checkImage
				.setImageResource(((Main.cApplication.CurrentCity == city) ? R.drawable.checkbox_selected
						: R.drawable.checkbox));

		CitySelector.addView(newItem);

	}

}
