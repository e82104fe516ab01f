/*
 * Lets the user walk the folder tree one level at a time and hands the chosen folder back through
 * the static fileName. getDir fills paths and the adapter rows in the same order, so list position
 * i always names paths.get(i). onListItemClick relies on that to move up or down. Select reads
 * currentDir, which getDir keeps in step with the path label.
 */
package selmeno.apps.comics;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Folder chooser. Starts in FileFolder, or in external storage when that is no folder; Select
 * puts the current folder in fileName and ends with RESULT_OK, Quit ends with RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {
	/**
	 * Static so the caller can read it after this activity has finished; it keeps its last value
	 * until Select sets it again.
	 */
	public static String fileName = "";

	private File currentDir;
	private ArrayList<File> paths = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);

		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileName = currentDir.getPath();
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.fdButtonQuit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// With FileFolder empty or naming a plain file, isDirectory is false and the list starts
		// at external storage instead.
		File start = new File(ComicsCameraActivity.FileFolder);
		getDir(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
	}

	/**
	 * Lists ".." (when there is a parent) and the folders of dir, sorted by name.
	 */
	private void getDir(File dir) {
		currentDir = dir;
		((TextView) findViewById(R.id.path)).setText(getText(R.string.location) + ": " + dir.getPath());

		paths.clear();
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		if (dir.getParentFile() != null) {
			paths.add(dir.getParentFile());
			rows.add(row(".."));
		}
		// listFiles gives null for a folder it can't read, which leaves only the .. row; plain
		// files are skipped by the isDirectory test.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					paths.add(file);
					rows.add(row(file.getName()));
				}
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[] {"image", "text"}, new int[] {R.id.fdrowimage, R.id.fdrowtext}));
	}

	private HashMap<String, Object> row(String name) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("image", R.drawable.folder);
		item.put("text", name);
		return item;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = paths.get(position);
		// A folder removed after the list was built also fails canRead, so it gets the alert and
		// the current list stays.
		if (file.canRead()) {
			getDir(file);
		} else {
			new AlertDialog.Builder(this).setIcon(R.drawable.alert)
					.setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
					.setPositiveButton("OK", null).show();
		}
	}
}
