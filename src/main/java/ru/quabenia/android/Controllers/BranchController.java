/*
 * Handles map taps on branch markers. showBranches gathers the renderer's SelectedBranches items
 * that intersect the tap into the map controller's AdressArray, tags them as branches and removes
 * duplicate idnums. It then shows an address list when several remain or presents the single one
 * directly. SetDrawBranches refills SelectedBranches from cloneAdressArray and flags the renderer
 * to rebuild its branch buffers. The shared instance is the static field bran.
 */
package ru.quabenia.android.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.Map;
import ru.quabenia.android.MapRender.GLRenderer;

public class BranchController implements DialogInterface.OnClickListener {
	public static BranchController bran=new BranchController();
	public String branchName;
	public boolean CanDrawBranches=false;	
    public int currentGroupID=1;
	public ByteBuffer BranchData=null;
    public  AlertDialog alert=null;
	public Drawable currentBranchBitmap;
	
	
	public void createAlert() {
    }
	
	
	public void onClick(DialogInterface dialog, int which)
	{
	};
	
	
	/**
	 * Downloads a bitmap on a background thread while a non-cancelable wait dialog is shown. On
	 * failure it shows an error dialog; on success it stores the image in currentBranchBitmap.
	 */
	class LoadPictureTask extends AsyncTask<String, Void, Bitmap>
	{
		AlertDialog alertDialog;

		protected void onPreExecute()
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(Map.mapViewer);
			builder.setTitle("Выберите организацию");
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
				InputStream is=conn.getInputStream();
				// Any network or decode error leaves result null, and onPostExecute turns that
				// into the error dialog.
				result=BitmapFactory.decodeStream(is);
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
				builder.setTitle("Выберите организацию");
				builder.setCancelable(true);
				builder.setMessage("Ошибка соединения. Попробуйте позднее");
				builder.setPositiveButton("Ok", null);
				builder.show();

				return;
			}
			else
			{
				currentBranchBitmap=new BitmapDrawable(result);
			}
		}
	}
	
	public boolean showBranches(PointF clickPoint)
	{ 
		boolean result=false;
		ArrayList<SearchItem> b =GLRenderer.MapViewGL.SelectedBranches;
		// AdressArray is cleared on every tap, even when there are no selected branches, so
		// earlier results never remain.
		MapController.map.AdressArray.clear();

		if(b!=null)
		{
			for(SearchItem item:b)
			{
				if(item.IsIntersect(clickPoint))
				{	
					item.Type="branch";
					MapController.map.AdressArray.add(item);
				}
			}
		}
		if(MapController.map.AdressArray.size()==0) { 	}
		else
		{	
			
			CleanRepeat(MapController.map.AdressArray);
			
			if(MapController.map.AdressArray.size()>1) { 
				
				Map.mapViewer.AdressResult.setAdapter(Map.mapViewer);
				Map.mapViewer.ShowAdressTable();
				Map.mapViewer.AdressResult.setOnItemClickListener(Map.mapViewer.mOnClickListener);
				// Returns true when at least one branch lay under the tap point.
				result=true;  
				
			} else {
				Map.mapViewer.PresentFirm(MapController.map.AdressArray.get(0));
				result=true;}
			}
		
		
		return result;
	}

	/**
	 * Keeps the first item for each idnum. The i-- rechecks the element that shifted into the
	 * removed slot, so ids [5, 7, 5, 5] become [5, 7].
	 */
	public void CleanRepeat(ArrayList<SearchItem> list) {
     
		for (int j=0;j<list.size();j++)
		{ 
			for (int i=j+1;i<list.size();i++)
			{ 
				
				if(list.get(j).idnum==list.get(i).idnum) {list.remove(i);i--;}
			}
		}
	}


	
	/**
	 * Enabling refreshes the selected branches and asks the renderer to rebuild; disabling only
	 * clears the flag.
	 */
	public void SetDrawBranches(boolean value)
	{	
		if(value)
		{
			CheckGroupingIcons();
			GLRenderer.MapViewGL.UpdateBranchBuffers=true;
		}

		CanDrawBranches=value;
	}
	
	
	
	
	/**
	 * Copies the first AdressArray.size() entries of cloneAdressArray into SelectedBranches, so
	 * cloneAdressArray must be at least as long as AdressArray.
	 */
	public void CheckGroupingIcons()
	{
	    GLRenderer.MapViewGL.SelectedBranches.clear();
			for(int j=0;j<MapController.map.AdressArray.size();j++)
			{ 
				 GLRenderer.MapViewGL.SelectedBranches.add(MapController.map.cloneAdressArray.get(j));
			}
	}
	
	
	void ClearGroupId(ArrayList<SearchItem> list)
	{
		for (int j=0;j<list.size();j++)
		{
			(list.get(j)).groupID=0;
		}
	
	}
	
	
	
	
	public void Clear()
	{
		CanDrawBranches=false;
	}
}
