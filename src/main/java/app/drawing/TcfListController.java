/*
 * Keeps a list view in step with the .tcf files in the TCF directory and offers share, copy,
 * rename and delete on a long-pressed row. refreshList first checks whether the example files must
 * be copied from assets: this is needed when the directory holds no matching files or the stored
 * example version is older than the app's version code, and in that case it hides the list and
 * shows the release button. The button starts ReleaseThread, which copies assets off the UI thread
 * and sends progress messages to TcfHandler; the handler drives the progress bar, stores the
 * version and calls refreshList again. A long press stores selectedName and selectedPosition,
 * which the four actions then read.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final public class TcfListController implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * Holds the controller weakly, so a queued message does not keep it alive; messages that
	 * arrive after it has been collected are dropped. Codes: 0 sets the bar's max, 1 sets its
	 * progress, 2 means success and 3 means failure with the error in obj.
	 */
	final static class TcfHandler extends Handler {
		private final WeakReference<TcfListController> listControllerReference;
		public TcfHandler(TcfListController controller) {
			listControllerReference = new WeakReference<TcfListController>(controller);
		}
		public final void handleMessage(Message msg) {
			TcfListController listController = listControllerReference.get();
			if (listController == null) {
				return;
			}
			switch (msg.what) {
			case 0:	listController.progressBar.setMax(msg.arg1); return;
			case 1:	listController.progressBar.setProgress(msg.arg1); return;
			case 2:	break;
			case 3:	GlobalData.getInstance().showError(R.string.ErrorOccursWhenReleasingExampleTCFs_fragment_showing_tcfs, (Exception)msg.obj);
			break;
			default:
				return;
			}
			//Release finished (successfully or not)
			int currentVersionCode = AppVersion.getVersionCode();
			// Codes 2 and 3 both reach here, so the version is stored even after a failed release.
			// A code of 0 means the version is unknown: nothing is stored, and refreshList will
			// keep asking for a release.
			if (currentVersionCode != 0) {
				SharedPreferences.Editor editor = GlobalData.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE).edit();
				editor.putInt("USING_EXAMPLE_TCFS_VERSION", currentVersionCode).apply();
			}
			// Resets and hides the bar before refreshList shows either the list or the release
			// button again.
			listController.progressBar.setProgress(0);
			listController.progressBar.setVisibility(View.GONE);
			listController.refreshList();
		}
	}

	public interface TcfSelectionListener {
		public void onTcfSelected(String tcfFileName);
	}

	/**
	 * Copies every non-empty asset under exampleTCFs into the TCF directory. For 3 files it sends
	 * 0(arg1=3), then 1(1), 1(2), 1(3), then 2; any Throwable stops the loop and sends 3 instead.
	 */
	final class ReleaseThread extends Thread {
		public final void run() {
			Message m;
			Throwable error = null;
			try {
				AssetManager assetManager = activity.getResources().getAssets();
				String [] fileList = MiscUtils.listNonEmptyAssets(assetManager, "exampleTCFs");
				//Reset progress bar
				m = Message.obtain();
				m.what = 0;
				m.arg1 = fileList.length;
				handler.sendMessage(m);

				// The localized prefix is joined to each asset name with no separator, so it
				// becomes part of every copied file's name.
				String desPath = globalData.pathProvider.getTcfDir() + "/" + activity.getResources().getString(R.string.PreStringForExampleTCFs_common_string);
				// One buffer is reused for every file; only the n bytes actually read are written.
				byte[] buffer = new byte[4096];
				for (int i = 0; i < fileList.length; i++){
					InputStream in = null;
					FileOutputStream out = null;	
					try {
						in = assetManager.open("exampleTCFs/" + fileList[i]);
						out = new FileOutputStream(desPath + fileList[i]);
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					}
					finally {
						MiscUtils.closeQuietly(in);
						MiscUtils.closeQuietly(out);
					}

					//Update progress bar
					m = Message.obtain();
					m.what = 1;
					m.arg1 = i+1;
					handler.sendMessage(m);
				}//end for

				m = Message.obtain();
				m.what = 2;
				handler.sendMessage(m);
				// Returning here keeps the failure message below from being sent after a success.
				return;
			} catch (Throwable throwable) {
				error = throwable;
			}
			m = Message.obtain();
			m.what = 3;
			m.obj = error;
			handler.sendMessage(m);
		}
	}

	private final Activity activity;
	private GlobalData globalData;
	/**
	 * Backing data of the adapter; each map holds a file name without ".tcf" under the key
	 * "id_name_TCFFI".
	 */
	private List<Map<String, Object>>  tcfList;
	private SimpleAdapter adapter;
	private ListView listView; 
	private Button releaseButton;
	private ProgressBar progressBar;
	private Handler handler = new TcfHandler(this);
	private ReleaseThread releaseThread;

	/**
	 * Set by a long press and read by the share, copy, rename and delete actions; it is the row's
	 * text, without the extension.
	 */
	private String selectedName;
	/**
	 * Adapter position of the long-pressed row; copyTcf inserts the copy just after it.
	 */
	private int selectedPosition;

	public TcfSelectionListener listener=null;

	public TcfListController(Activity activity, ViewGroup layout) {
		this.activity=activity;
		globalData = GlobalData.getInstance();	
		tcfList = new ArrayList<Map<String, Object>>();
		// Binds the "id_name_TCFFI" value of each map to the text view in each row.
		adapter = new SimpleAdapter(activity, tcfList, R.layout.tcf_filename_item, new String[] {"id_name_TCFFI"}, new int[] {R.id.id_name_TCFFI});

		listView = (ListView) layout.findViewById(R.id.id_listview_fragment_showing_tcfs);
		listView.setAdapter(adapter);
		releaseButton = (Button)layout.findViewById(R.id.id_btn_ReleaseExampleTCFs_fragment_showing_tcfs);
		progressBar = (ProgressBar)layout.findViewById(R.id.id_progressbar_fragment_showing_tcfs);

		listView.setDivider(activity.getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		listView.setFooterDividersEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Hiding the button stops a second click from starting another copy thread while one runs.
		releaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {		
				//Gone releaseButton
				releaseButton.setVisibility(View.GONE);
				//Show progressBar and start thread to release
				progressBar.setVisibility(View.VISIBLE);
				releaseThread = new ReleaseThread();
				releaseThread.start();				
			}
		});		

		progressBar.setVisibility(View.GONE);	//it will be set to visible when releasing examples.
	}

	//Refresh examples tcf list and user created tcf list
	public final void refreshList() {
		boolean listChanged = false;
		File file = new File(globalData.pathProvider.getTcfDir());
		String [] fileList = file.list(new MinLengthSuffixFilter(".tcf"));
		// File.list returns null when the directory is missing or cannot be read, and that is
		// treated like an empty directory.
		boolean releaseExamples = (fileList == null || fileList.length == 0);
		if (!releaseExamples) {
			int currentVersionCode = AppVersion.getVersionCode();
			//If can not get current version code we can not use utmost --- then release example tcf files --- solution
			if (currentVersionCode == 0) {
				releaseExamples = true;
			}
			else {
				SharedPreferences sp = globalData.getSharedPreferences("preference", Context.MODE_PRIVATE);
				// The default of -1 is below any real version code, so a release is asked for when
				// none has ever been stored.
				int currentExampleVersionCode = sp.getInt("USING_EXAMPLE_TCFS_VERSION", -1);	//can be -1 (first time release example tcf files, or HAS NEVER DO IT)
				if (currentExampleVersionCode < currentVersionCode) {
					releaseExamples = true;
				}
			}
		}

		if (releaseExamples) {
			// While a release is pending the rows are dropped and the list is hidden behind the
			// release button.
			tcfList.clear();
			listView.setVisibility(View.INVISIBLE);
			releaseButton.setVisibility(View.VISIBLE);
		}
		else {
			//For each tcf file, if it is not in list then add it to list. and vice-versa
			List<String> fileNameList = new ArrayList<String>();
			for (String fn : fileList) {
				fileNameList.add(fn);	//It will create a copy of fileList
			}

			for (int i = 0; i < tcfList.size(); i++) {
				String tcfFileNameWithoutExt = (String)(tcfList.get(i).get("id_name_TCFFI"));
				String tcfFileName = tcfFileNameWithoutExt + ".tcf";
				int fileNameIndex = -1;
				for (int j = 0; j < fileNameList.size(); j++) {
					if (tcfFileName.contentEquals(fileNameList.get(j))) {
						fileNameIndex = j;
						break;
					}
				}//end for
				if (fileNameIndex != -1) {
					fileNameList.remove(fileNameIndex);
				}
				else {
					listChanged = true;
					tcfList.remove(i);
					// Steps back because the removal moved the next row into index i.
					i--;
				}
			}//end for
			if (!fileNameList.isEmpty()) {
				listChanged = true;
				Map<String, Object> item;
				for (String fn : fileNameList) {
					// Drops the last four characters, which the ".tcf" filter guarantees are the
					// extension.
					fn = fn.substring(0, fn.length() - 4);	//remove ".tcf"
					item = new HashMap<String, Object>();
					item.put("id_name_TCFFI", fn);
					tcfList.add(item);
				}
			}
			// The adapter is notified only when a row was added or removed.
			if (listChanged) {
				adapter.notifyDataSetChanged();
			}
			listView.setVisibility(View.VISIBLE);
			releaseButton.setVisibility(View.GONE);
		}//end if

	}//end refreshList

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		// The name comes from the row's own text view, not from tcfList.
		TextView textView = (TextView)view.findViewById(R.id.id_name_TCFFI);
		selectedName = textView.getText().toString();
		selectedPosition = position;

		// PopupMenu needs Honeycomb, so older devices get a list dialog; its item order matches
		// the indexes that onClick handles.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			String [] menuTitles = {	activity.getResources().getString(R.string.ShareTheTCFFile_fragment_showing_tcfs),
					activity.getResources().getString(R.string.MakeACopyTCFFile_fragment_showing_tcfs),
					activity.getResources().getString(R.string.RenameTheTCFFile_fragment_showing_tcfs),
					activity.getResources().getString(R.string.DeleteTheTCFFile_fragment_showing_tcfs),
			};
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setItems(menuTitles, this);
			dialog.show();
		} else {
			PopupMenu popupMenu = new PopupMenu(activity, view);
			popupMenu.getMenuInflater().inflate(R.menu.popupmenu_fragment_showing_tcfs, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(
					new PopupMenu.OnMenuItemClickListener() {
						@Override
						public final boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.id_menu_share_tcf_fragment_showing_tcfs:
								shareTcf();
								break;
							case R.id.id_menu_makeacopy_tcf_fragment_showing_tcfs:
								copyTcf();
								break;
							case R.id.id_menu_rename_tcf_fragment_showing_tcfs:
								renameTcf();
								break;
							case R.id.id_menu_delete_tcf_fragment_showing_tcfs:
								deleteTcf();
								break;
							default:
								break;
							}//end switch
							return true;
						}
					}
					);
			popupMenu.show();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is the index into the dialog's titles: 0 share, 1 copy, 2 rename, 3 delete.
		switch (which) {
		case 0:
			shareTcf();
			break;
		case 1:
			copyTcf();
			break;
		case 2:
			renameTcf();
			break;
		case 3:
			deleteTcf();
			break;
		default:			
		}
	}//end onClick

	final void shareTcf() {
		MiscUtils.shareFile(activity, "application/octet-stream", globalData.pathProvider.getTcfDir() + "/" + selectedName + ".tcf");
	}//end shareTcf

	/**
	 * Copies the selected file to the first free "name(n).tcf" and inserts a row for it just below
	 * the original.
	 */
	final void copyTcf() {
		FileInputStream ins = null;
		FileOutputStream outs = null;
		FileChannel infc = null;
		FileChannel outfc = null;

		try {
			File file = new File(globalData.pathProvider.getTcfDir());
			String [] fileList = file.list(new SuffixFilter(".tcf"));
			Vector<String> fileNames = new Vector<String>(); 

			for (String fn : fileList) {
				fileNames.add(fn.substring(0, fn.length() - 4));
			}

			String desFileName = selectedName;
			// Caps the base at 210 characters before "(n)" and ".tcf" are added.
			if (desFileName.length() > 210) {
				desFileName = desFileName.substring(0, 210);
			}
			int i;
			// Finds the smallest n whose "name(n)" is not taken: copying "a" when "a(1)" exists
			// gives "a(2)". Copying "a(1)" gives "a(1)(1)".
			for (i = 1; MiscUtils.containsString(fileNames, (desFileName + "(" + i + ")")) ; i++) {
			}
			desFileName += "(" + i + ")";
			String src = globalData.pathProvider.getTcfDir() + "/" + selectedName + ".tcf";
			String des = globalData.pathProvider.getTcfDir() + "/" + desFileName + ".tcf";
			ins = new FileInputStream(src);  
			outs = new FileOutputStream(des);  

			infc = ins.getChannel();  
			outfc = outs.getChannel();

			// Sends the whole source, from offset 0 to its size, through the channels in one call.
			infc.transferTo(0, infc.size(), outfc);  	

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id_name_TCFFI", desFileName);
			// The row is added directly, so no refreshList is needed; a later refresh keeps it
			// because its file exists.
			this.tcfList.add(selectedPosition + 1, item);
			adapter.notifyDataSetChanged();

		} catch (IOException e) {
			// Only IOException is caught here; the finally block below still closes all four
			// resources.
			globalData.showError(R.string.FailedMakeACopyTCFFile_fragment_showing_tcfs, e);			
		}finally{
			MiscUtils.closeQuietly(ins);
			MiscUtils.closeQuietly(infc);
			MiscUtils.closeQuietly(outs);
			MiscUtils.closeQuietly(outfc);
		}
	}//end copyTcf

	final void renameTcf() {
		// Asks for a new name in a dialog, prefilled with the current name and all of it selected.
		AlertDialog.Builder inputDialog = new AlertDialog.Builder(activity);
		inputDialog.setTitle(R.string.RenameTo_fragment_showing_tcfs);
		final EditText inputEditText = new EditText(activity);
		inputEditText.addTextChangedListener(MiscUtils.createFileNameWatcher());
		inputEditText.setText(selectedName);
		inputEditText.selectAll();
		inputDialog.setView(inputEditText);
		inputDialog.setNegativeButton(R.string.Cancle_common_string, null);
		inputDialog.setPositiveButton(R.string.Ok_common_string,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				String inputString = inputEditText.getText().toString();
				// An empty name is refused with a message and nothing is renamed.
				if (inputString.length() == 0) {
					globalData.showMessage(R.string.TCFFilenameCannotBeEmptySoRenameTCFFileFailed_fragment_showing_tcfs);
				}	
				else {
					File selectedFile = new File(globalData.pathProvider.getTcfDir() + "/" + selectedName + ".tcf");
					File newFile = new File(globalData.pathProvider.getTcfDir() + "/" + inputEditText.getText().toString() + ".tcf");
					// An existing file with the new name is never replaced; the rename is refused.
					if (newFile.exists()) {
						globalData.showMessage(R.string.SamenameTCFFileExistsSoRenameTCFFileFailed_fragment_showing_tcfs);	
					} else {
						if (selectedFile.renameTo(newFile)) {
							// Renames the first row holding the old name in place, so it keeps its
							// position.
							for (Map<String, Object> item : tcfList) {
								if (((String) item.get("id_name_TCFFI")).contentEquals(selectedName)) {
									item.put("id_name_TCFFI", inputEditText.getText().toString());
									break;
								}
							}//end for
							adapter.notifyDataSetChanged();
						}
						else {
							globalData.showMessage(R.string.FailedRenameTCFFile_fragment_showing_tcfs);
						}
					}//end if
				}//end if
			}//end onClick		
		});
		inputDialog.show();		
	}//end renameTcf

	final void deleteTcf() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity);
		confirmDialog.setMessage(R.string.AreYouSureToDeleteTheTCFFile_fragment_showing_tcfs);
		confirmDialog.setNegativeButton(R.string.Cancle_common_string, null);
		confirmDialog.setPositiveButton(R.string.Ok_common_string, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// On confirm, the file is deleted and refreshList runs whether or not the delete
				// worked. The row goes only if the file is gone, and deleting the last .tcf file
				// brings back the release button.
				File selectedFile = new File(globalData.pathProvider.getTcfDir() + "/" + selectedName + ".tcf");
				boolean deleteSucceed = selectedFile.delete();
				if (!deleteSucceed) {
					globalData.showMessage(R.string.FailedDeleteTCFFile_fragment_showing_tcfs);
				}
				refreshList();
			}
		});
		confirmDialog.show();		
	}//end deleteTcf

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView textView = (TextView)view.findViewById(R.id.id_name_TCFFI);
		// The listener receives the name with ".tcf" added back; with no listener set, a click
		// does nothing.
		String selectedTcf = textView.getText().toString() + ".tcf";
		if (listener != null) {
			listener.onTcfSelected(selectedTcf);
		}
	}

}//end class
