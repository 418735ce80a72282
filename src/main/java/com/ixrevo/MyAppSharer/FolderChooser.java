/*
 * Shows a dialog for picking a folder on external storage and moves the selected files into it.
 * show builds the dialog, starts at the external storage directory and lists that folder's visible
 * subfolders. Tapping a subfolder enters it, the up-level entry at the top moves to the parent,
 * and the back key returns to the previously shown folder through the history stack. Pressing OK
 * renames each selected file into the folder being shown and reports failures and success with
 * toasts. currentFolder, history and folderNames are shared state: browsing updates them, and the
 * list, click and button handlers read them.
 */
package com.ixrevo.MyAppSharer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class FolderChooser implements AdapterView.OnItemClickListener {
	private static final String TAG = "FastFileSharer";

	private List<Uri> selectedUris;
	private Context context;
	private AlertDialog dialog;
	private File currentFolder;
	private File rootFolder;
	/**
	 * Holds the absolute paths of folders shown before the current one. Entering a subfolder and
	 * going up both push onto it, and the back key pops it.
	 */
	private Stack<String> history;
	private ArrayAdapter<String> adapter;

	// UI stuff
	private View dialogView;
	private LayoutInflater inflater;
	private ListView folderList;
	private TextView emptyView;
	/**
	 * Backs the list adapter. Index 0 may hold the up-level label instead of a folder name.
	 */
	private List<String> folderNames;

	public FolderChooser(Context context) {
		this.rootFolder = new File("/");
		this.currentFolder = null;
		this.history = new Stack<String>();
		this.folderNames = new ArrayList<String>();

		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The paths of these URIs are treated as file paths when OK is pressed; if none are set, OK
	 * moves nothing.
	 */
	public void setSelectedUris(List<Uri> uris) {
		this.selectedUris = uris;
	}

	/**
	 * Nothing is shown when storage is unmounted or unreadable; a toast explains why.
	 */
	public void show() {
		if (buildDialog())
			dialog.show();
	}

	private boolean buildDialog() 
	{
		this.inflater = LayoutInflater.from(this.context);
		dialogView = inflater.inflate(R.layout.folder_chooser_dialog, null);
		folderList = (ListView) dialogView.findViewById(R.id.folder_chooser_list);
		emptyView = (TextView) dialogView.findViewById(R.id.folder_chooser_empty);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "Dialog click ok");
						if (currentFolder != null) // should never be
						{
							// Nothing is moved if the folder is not writable.
							if (!currentFolder.canWrite()) 
							{
								String errorMsg = String
										.format(context
												.getString(R.string.can_not_export_to_dir),
												currentFolder.getAbsolutePath());
								Toast.makeText(context, errorMsg, Toast.LENGTH_LONG)
										.show();
							} 
							else 
							{
								Log.d(TAG,
										"Export apk to "
												+ currentFolder.getAbsolutePath());
								if (selectedUris != null) 
								{
									boolean succeed = true;
									for (Uri uri : selectedUris) 
									{
										// renameTo moves each file under its own name. A failure
										// marks the whole export as unsuccessful, but the loop
										// still tries the remaining files.
										File apk = new File(uri.getPath());
										File targetFile = new File(currentFolder,
												apk.getName());
										if (!apk.renameTo(targetFile))
										{
											succeed = false;
											String errorMsg = String
													.format(context
															.getString(R.string.can_not_export_file),
															apk.getName());
											Toast.makeText(context, errorMsg,
													Toast.LENGTH_SHORT).show();
										}
									}
									
									if (succeed)
									{
										String msg = String.format(context.getString(
												R.string.succeed_export_apk), currentFolder.getAbsolutePath());
										Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				});
		dialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "Dialog click cancel");
					}
				});
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						Log.d(TAG, "Dialog reveice back key");
						// With an empty history the event is not consumed, so the dialog's default
						// back handling applies.
						if (!history.empty()) {
							String path = history.pop();
							browseDirectory(new File(path));
							return true;
						}
					}
				}
				return false;
			}
		});

		// The dialog must exist before browsing starts, because browseDirectory sets its title.
		this.dialog = dialogBuilder.create();

		boolean init = true;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, context.getString(R.string.sdcard_not_work),
					Toast.LENGTH_LONG).show();
			init = false;
		} else {
			currentFolder = Environment.getExternalStorageDirectory();
			if (currentFolder.canRead() && currentFolder.isDirectory()) {
				// Each build starts an empty history, rooted at the storage directory.
				history.clear();
				browseDirectory(currentFolder);
			} else {
				Toast.makeText(context, context.getString(R.string.sdcard_not_work),
						Toast.LENGTH_LONG).show();
				init = false;
			}
		}
		return init;
	}

	private void browseDirectory(File dir) 
	{
		// A path that is not a directory leaves currentFolder and the list unchanged and is only
		// logged.
		if (dir.isDirectory()) 
		{
			currentFolder = dir;

			populateList(dir.listFiles());
			dialog.setTitle(currentFolder.getAbsolutePath());
		} else {
			Log.e(TAG, "Error, " + currentFolder + " is not a folder!");
		}
	}

	private void populateList(File[] files) 
	{
		// an unreadable folder lists as empty
		if (files == null)
			files = new File[0];

		folderNames.clear();
		Log.d(TAG, "File count: " + files.length);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Log.d(TAG, "Sleep 10 error!");
			e.printStackTrace();
		}

		Log.d(TAG, "Root folder: " + rootFolder.getAbsolutePath());
		Log.d(TAG, "Current folder: " + currentFolder.getAbsolutePath());

		// Names are shown relative to the current folder. In /sdcard (length 7), the child
		// /sdcard/Music becomes substring(8), which is "Music". At "/", the child "/etc" only
		// loses its leading slash.
		int currentPathLength = currentFolder.getAbsolutePath().length();
		for (int i = 0; i < files.length; i++) {
			// Hidden entries and plain files are skipped, so only visible folders are listed.
			if (files[i].isHidden())
				continue;

			if (files[i].isDirectory()) {
				String name = files[i].getAbsolutePath();
				if (currentFolder.getAbsolutePath().equals("/")) {
					name = name.substring(currentPathLength);
				} else {
					name = name.substring(currentPathLength + 1);
				}
				folderNames.add(name);
			}
		}

		if (!folderNames.isEmpty()) {
			Collections.sort(folderNames, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compareNames((String) o1, (String) o2);
				}

				public int compareNames(String name_a, String name_b) {
					return name_a.compareTo(name_b);
				}
			});
		}

		// The up-level entry is added after sorting so that it stays first. It is left out at the
		// root "/" and when the folder has no parent.
		if (!rootFolder.getAbsolutePath().equals(currentFolder.getAbsolutePath())) 
			if (currentFolder.getParent() != null)
				folderNames.add(0, context.getString(R.string.to_upper_level));

		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_expandable_list_item_1, folderNames) {
			// The up-arrow icon goes only to row 0 when that row holds the up-level label. A
			// folder that happens to have the same name further down still gets the folder icon.
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;

				if (convertView == null)
					row = inflater.inflate(R.layout.folder_item, null);
				else
					row = convertView;

				ImageView iv = (ImageView) row.findViewById(R.id.folder_icon);
				TextView tv = (TextView) row.findViewById(R.id.folder_text);
				String path = getItem(position);
				tv.setText(path);

				if (position == 0
						&& path.equals(context.getString(R.string.to_upper_level))) 
					iv.setImageResource(R.drawable.ic_folder_up);
				else
					iv.setImageResource(R.drawable.ic_folder);

				return row;
			}
		};

		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(this);

		// When the folder has nothing to list, the empty-state text view replaces the list.
		if (adapter.getCount() <= 0)
		{
			folderList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			folderList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id)
	{
		String selectedDir = folderNames.get(position);
		Log.d(TAG, "File list got click position: " + position
				+ ", file name: " + selectedDir);

		// The up-level label is recognized by both its position and its text, the same test
		// getView uses to pick the icon.
		if (position == 0
				&& selectedDir.equals(context.getString(R.string.to_upper_level))) 
		{
			navigateUp();
		} 
		else 
		{
			// The full path is rebuilt from the current folder and the relative name shown in the
			// row.
			File clickedDir = new File(currentFolder.getAbsolutePath() + "/" + selectedDir);
			if (clickedDir.isDirectory()) 
			{
				// A folder whose listing fails cannot be entered. The user gets a toast and stays
				// where they are, and nothing is pushed onto the history.
				if (clickedDir.listFiles() != null) 
				{
					history.push(currentFolder.getAbsolutePath());
					browseDirectory(clickedDir);
				} 
				else 
				{
					String error_msg = String.format(
							context.getString(R.string.can_not_access_dir),
							clickedDir.getAbsolutePath());
					Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void navigateUp() 
	{
		// At a folder with no parent, nothing happens.
		if (currentFolder.getParent() != null) 
		{
			history.push(currentFolder.getAbsolutePath());
			browseDirectory(currentFolder.getParentFile());
		}
	}
}
