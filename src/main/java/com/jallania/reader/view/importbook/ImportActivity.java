/*
 * Scans external storage for .epub files, lists them, and lets the user copy any of them into the
 * app's library. onCreate shows a wait dialog and starts an AsyncTask. On its worker thread, the
 * task first collects the stems of library files, then walks the storage tree with
 * generateEpubList. The walk reads each book's metadata through a Readium Container and keeps the
 * newest file per unique ID. It skips books whose library copy is as new or newer. onPostExecute
 * then builds one row per book on the UI thread. Each row's button copies that file in a separate
 * thread and removes the row when the copy is done.
 */
package com.jallania.reader.view.importbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.reader.bookutils.importation.ImportInfo;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.readium.sdk.android.Container;

public class ImportActivity extends Activity
{	
	/**
	 * Set to this activity in onCreate; the background task, UI runnables and click listeners all
	 * use it.
	 */
	private Context context;
	
	/**
	 * Wait dialog from onCreate; the scan's UI-thread runnable updates its message only while it
	 * is still showing.
	 */
	private ProgressDialog dialog = null;
	private LinearLayout epubList;
	
	/**
	 * Name stems of library files starting with copy_, so copy_x.epub gives copy_x. Filled in
	 * doInBackground before the storage walk, which reads it to find books the library already
	 * holds.
	 */
	private ArrayList<String> libraryIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		
		context = this;
		
		this.epubList = (LinearLayout)findViewById(R.id.epublist);
		
		this.dialog = IMSManager.showWaitDialog(this);
		
		new LongRunningGetEpubFiles().execute();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		IMSManager.closeAllIdAlertDialog();
	}
	
	/**
	 * List epub files in folder and sub folders
	 * 
	 * @param epubList
	 * @param root
	 */
	private void generateEpubList(final HashMap<String, ImportInfo> epubList, final File root)
	{
		// Walks depth first: a directory recurses into each child, and a file counts only when its
		// name ends in .epub, case sensitive. A null listFiles result, as for an unreadable
		// folder, simply ends that branch.
		if(root.exists())
		{
			if(root.isDirectory())
			{
				File[] files = root.listFiles();
				if(files != null)
				{
					for(int i = 0; i < files.length; i++)
					{
						generateEpubList(epubList,files[i]);
					}
				}
			}
			else if(root.isFile()
					&& root.getName().endsWith(".epub"))
			{
				// The walk runs on the AsyncTask thread, so the dialog text showing the file being
				// examined must be set through runOnUiThread.
				runOnUiThread(new Runnable()
				{
					@Override
		            public void run() 
				    {
		                if(dialog != null
		                		&& dialog.isShowing() == true)
		                {
		                	dialog.setMessage(RessourcesManager.getStringFromName(context, "ims.wait.title")+"\n" + 
				            			"\n" +
				            			root.getPath());
		                }
		            }
				});
				String currentPath = root.getAbsolutePath();
				
				// Files already under the app's own epub folder are the library itself and are not
				// offered again.
				if(!currentPath.startsWith(EpubManager.getEpubPath(context)))
				{
					try 
					{
						// Any exception while opening or reading the container is caught below;
						// the file is logged and skipped, and the walk goes on.
						Container fbContainerObject = EpubManager.openEpub(currentPath);

						if(fbContainerObject != null
								&& fbContainerObject.getDefaultPackage() != null )
						{
							String title = fbContainerObject.getDefaultPackage().getTitle();
							String author = fbContainerObject.getDefaultPackage().getAuthors();
							String copyright = fbContainerObject.getDefaultPackage().getCopyrightOwner();
							String uuid = fbContainerObject.getDefaultPackage().getUniqueID();
							String modificationDate = fbContainerObject.getDefaultPackage().getModificationDate();
							
							String copyID = EpubManager.getCopyId(uuid);
							boolean addItem = true;
							
							// The library copy wins when its modification date is equal or later
							// in plain string order. With library date b and file date a,
							// b.compareTo(a) is positive, so the file is left out.
							if(libraryIds.contains(copyID))
							{
								Container libraryContainerObject = EpubManager.openEpub(EpubManager.getEpubPath(context)+copyID+".epub");
								if(libraryContainerObject != null
										&& libraryContainerObject.getDefaultPackage().getModificationDate().compareTo(modificationDate) >= 0)
								{
									addItem = false;
								}
							}
							
							// Keyed by unique ID, so copies of one book in several folders give
							// one row. A later-found file replaces the entry only when its date
							// compares greater, so on equal dates the first one found stays.
							if((!epubList.containsKey(uuid)
									|| epubList.get(uuid).getModificationDate().compareTo(modificationDate) < 0)
									&& addItem == true)
							{
								epubList.put(uuid, new ImportInfo(title,currentPath,author,copyright,uuid,modificationDate));
							}
						}
					}
					catch(Exception e)
					{						
						//error: can't opening file
						PubliLog.d("jallaniaReader","Import fail - file: "+currentPath);
					}
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// The broadcast is posted 500 ms later rather than sent now; the handler was created on
		// the main thread and still runs it after super.onBackPressed finishes the screen.
		this.handlerReloadView.postDelayed(realoadView, 500);
		
		super.onBackPressed();
	}
	
	/**
	 * Sends an empty broadcast with the downloadfinish action; onBackPressed runs it after its
	 * delay.
	 */
	private Runnable realoadView = new Runnable(){
		
        @Override
        public void run() 
	    {
        	Intent intentBroadcat = new Intent("com.jallania.reader.downloadfinish");
    		context.sendBroadcast(intentBroadcat);
        }
	};
	
	/** 
	 * Handler: is used to refresh the view.
	 */
	private Handler handlerReloadView = new Handler();
	
	/**
	 * Runs the storage scan off the UI thread and hands the found books to onPostExecute in
	 * HashMap order, unsorted.
	 */
	private class LongRunningGetEpubFiles extends AsyncTask<Void,Void,ArrayList<ImportInfo>>
	{
		protected ArrayList<ImportInfo> doInBackground(final Void... params) 
		{
			// Built before the walk because generateEpubList reads it; replace drops every .epub
			// occurrence in the name.
			libraryIds = new ArrayList<String>();
			for(String fileName : EpubManager.getInnerBooks(context))
			{
				if(fileName.startsWith("copy_") && fileName.contains(".epub"))
				{
					libraryIds.add(fileName.replace(".epub", ""));
				}
			}
			
			File root = Environment.getExternalStorageDirectory();
			
			HashMap<String,ImportInfo> epubList = new HashMap<String,ImportInfo>();
			
			EpubManager.setCachePath(context);
			
			generateEpubList(epubList,root);
			return new ArrayList<ImportInfo>(epubList.values());
		}
		
		protected void onPostExecute(final ArrayList<ImportInfo> importList)
		{
			// A null list fails instanceof, so no rows are built and closeAllIdAlertDialog is not
			// called.
			if(importList instanceof ArrayList)
			{
				for(ImportInfo importInfo : importList)
				{
					LinearLayout llImportLineLayout = new LinearLayout(context);
					llImportLineLayout.setBackgroundColor(getResources().getColor(R.color.white));
					llImportLineLayout.setOrientation(LinearLayout.HORIZONTAL);
					llImportLineLayout.setPadding(5, 5, 5, 5);
					// Weight sum 5 splits each row: the info column takes weight 4 and the button
					// weight 1, so 80% and 20% of the width.
					llImportLineLayout.setWeightSum(5);
					
					LinearLayout llBookInfoLayout = new LinearLayout(context);
					llBookInfoLayout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvTitle = new TextView(context);
					tvTitle.setPadding(5, 5, 5, 5);
					tvTitle.setTextColor(getResources().getColor(R.color.black));
					tvTitle.setText(importInfo.getTitle());
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
					tvTitle.setGravity(Gravity.TOP | Gravity.LEFT);
					LinearLayout.LayoutParams paramsTv0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llBookInfoLayout.addView(tvTitle,paramsTv0);
					
					TextView tvPath = new TextView(context);
					tvPath.setText(importInfo.getPath());
					tvPath.setTextColor(getResources().getColor(R.color.jallania_blue));
					tvPath.setPadding(5, 5, 5, 5);
					tvPath.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					tvPath.setGravity(Gravity.BOTTOM | Gravity.LEFT);
					LinearLayout.LayoutParams paramsTv1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llBookInfoLayout.addView(tvPath,paramsTv1);
					
					LinearLayout.LayoutParams paramsLlBook = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,4);
					llImportLineLayout.addView(llBookInfoLayout,paramsLlBook);
					
					ImageView nvOpenButton = new ImageView(context);

					// The button carries its own file path as tag, so the listener reads which
					// file to copy from the clicked view.
					nvOpenButton.setTag(importInfo.getPath());
					
					nvOpenButton.setOnClickListener(new View.OnClickListener() 
					{	 
		 
					   @Override
					   public void onClick(View v) 
					   {
						   RessourcesManager.shakeView(context,v);
						   
						   final String path = (String)v.getTag();
						   
						   final int dialogId = IMSManager.showWaitDialogWithId(context);
						   // The button's parent is the row, and the row's parent is epubList; the
						   // row is removed from there after the copy.
						   final LinearLayout llBook = (LinearLayout)v.getParent();
						   // The copy runs off the UI thread, so the wait dialog shows meanwhile.
						   new Thread(new Runnable()
						   {
							   @Override
							   public void run()
							   {
								   // The copy runs on this worker thread; removing the row,
								   // closing the dialog and showing the toast must happen on the
								   // UI thread, hence runOnUiThread.
								   EpubManager.copyEpub(context,path);
								   runOnUiThread(new Runnable()
								   {
									   @Override
									   public void run()
									   {
										   ((LinearLayout)llBook.getParent()).removeView(llBook);
										   IMSManager.closeAlertDialog(dialogId);
										   IMSManager.showToastMessage(context, "internal_message_system:toast:ims.toast.book_copy");
									   }
								   });
							   }
						   }).start();
					   }
					});
					nvOpenButton.setContentDescription(getResources().getString(R.string.open));
					nvOpenButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					nvOpenButton.setImageResource(R.drawable.read);
					
					LinearLayout.LayoutParams paramsIv0 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1);
					llImportLineLayout.addView(nvOpenButton,paramsIv0);
					
					LinearLayout.LayoutParams paramsLlLine = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					paramsLlLine.bottomMargin = 2;
					
					epubList.addView(llImportLineLayout,paramsLlLine);
				}
				
				// Called after all rows are added, also when the list is empty.
				IMSManager.closeAllIdAlertDialog();
			}
		}
	}
}
