/*
 * Shows traffic cameras on the map and opens a camera's picture when one is tapped. SetDrawCameras
 * loads the camera list from SearchClass the first time drawing is enabled. showCamera collects
 * the cameras under the tap: a single hit is opened directly, and several hits open a picker
 * dialog whose clicks come back through onClick using lastFoundedArray. prepareCamera then starts
 * LoadPictureTask, which downloads the image, stores it in currentCameraBitmap and starts
 * CameraActivity.
 */
package ru.quabenia.android.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.CameraActivity;
import ru.quabenia.android.CustomItems.CameraItem;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.R;
import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteException;

public class CameraController implements DialogInterface.OnClickListener
{
	public static CameraController cam=new CameraController();

	public ArrayList<CameraItem> CameraArray=null;
	public boolean CanDrawCameras=false;
	public String cameraName;
	public ByteBuffer CameraData=null;
	public Drawable currentCameraBitmap;
	public  AlertDialog alert=null;



	public void createAlert() {
    }
	
	private ArrayList<CameraItem> intersectCameras(PointF clickPoint)
	{
		ArrayList<CameraItem> list=new ArrayList<CameraItem>();

		if(CameraArray!=null)
		{
			for(CameraItem item:CameraArray)
			{
				if(item.IsIntersect(clickPoint))
					list.add(item);
			}
		}
		return list;
	}

	/**
	 * Holds the list shown in the picker, so onClick can map a row position back to its camera.
	 */
	private ArrayList<CameraItem> lastFoundedArray=null;
	public void onClick(DialogInterface dialog, int which)
	{
		// which is a position in the adapter built from the same list, so it indexes
		// lastFoundedArray directly.
		prepareCamera(lastFoundedArray.get(which));
		dialog.dismiss();
	};

	
	
	public boolean showCamera(PointF clickPoint)
	{
		boolean result=false;
		ArrayList<CameraItem> list=intersectCameras(clickPoint);

		if(list.size()!=0)
		{
			if(list.size()>1)
			{
				lastFoundedArray=list;
				AlertDialog.Builder builder=new AlertDialog.Builder(Map.mapViewer);
				ListAdapter adapter=new ArrayAdapter<CameraItem>(Map.mapViewer, R.layout.list_dialog_item, R.id.text_item, list);
				builder.setTitle("Выберите камеру");
				builder.setCancelable(true);
				builder.setAdapter(adapter, this);
				builder.show();    
			}
			else
				prepareCamera(list.get(0));

			// Returns true whenever at least one camera was hit, whether the picker was shown or
			// the camera was opened directly.
			result=true;
		
		}
		return result;
	}

	void prepareCamera(CameraItem c)
	{
		cameraName=c.name;
		// The camera's idnum is the only thing that varies in the request.
		new LoadPictureTask().execute("http://cameras.example/live/?c="+c.idnum);
	}



	class LoadPictureTask extends AsyncTask<String, Void, Bitmap>
	{
		AlertDialog alertDialog;

		protected void onPreExecute()
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(Map.mapViewer);
			builder.setTitle("Выберите камеру");
			builder.setCancelable(false);
			builder.setMessage("Подождите, пожалуйста...");

			alertDialog=builder.show();
		}

		protected Bitmap doInBackground(String... urls)
		{
			Bitmap result=null;
			try
			{
				HttpURLConnection conn=(HttpURLConnection) new URL(urls[0]).openConnection();
				conn.setDoInput(true);
				conn.connect();
				// Any connection or decode error leaves result null, which onPostExecute reports
				// as a connection error.
				result=BitmapFactory.decodeStream(conn.getInputStream());
			}
			catch(Throwable t)
			{
				// a null result is reported to the user in onPostExecute
			}
			return result;
		}

		protected final void onPostExecute(Bitmap result)
		{
			alertDialog.dismiss();
			if(result==null)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(Map.mapViewer);
				builder.setTitle("Выберите камеру");
				builder.setCancelable(true);
				builder.setMessage("Ошибка соединения. Попробуйте позднее");
				builder.setPositiveButton("Ok", null);
				builder.show();

				return;
			}
			else
			{
				// The image is stored in the shared field before CameraActivity is started.
				currentCameraBitmap=new BitmapDrawable(result);
				Map.mapViewer.startActivity(new Intent(Main.cApplication, CameraActivity.class));
			}
		}
	}
	
	
	
	public void SetDrawCameras(boolean value)
	{
		if(value)
		{
			// The first enable loads the list and requests a full buffer rebuild. Later enables
			// only request an update.
			if(CameraArray==null)
			{
				SearchClass sc;
				sc=ApplicationContext.getSearchClass();
				try
				{
					CameraArray=(ArrayList) sc.getCameras();
					GLRenderer.MapViewGL.RecreateCameraBuffers=true;
				}
				catch(SQLiteException e)
				{
					// If loading fails, CameraArray stays null, so the next enable tries again.
					// CanDrawCameras is still set below.
					e.printStackTrace();
				}
			}
			else
				GLRenderer.MapViewGL.UpdateCameraBuffers=true;
		}

		CanDrawCameras=value;
	}

	public void Clear()
	{
		// Dropping the list makes the next enable reload it from the database.
		CameraArray=null;
		CanDrawCameras=false;
	}
}
