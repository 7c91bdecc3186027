/*
 * Shows the template list, or a release button when the templates must first be copied from
 * assets: none present, the version code is unknown, or the stored USING_TEMPLATES_VERSION is
 * older. A click starts LoadThread, which counts and then copies files through AssetCopier, and
 * posts ProgressPoller to the handler. Every 300 ms the poller reads the copier's counters, which
 * LoadThread writes from its own thread, and sends a percentage. TemplateHandler draws it with
 * cycling dots, and at 100 stores the version, shows the list and refreshes TemplateList.
 */
package app.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.ref.WeakReference;

public final class TemplateListController {
	//Handler
	final static class TemplateHandler extends Handler {
		private final WeakReference<TemplateListController> listControllerReference;
		public TemplateHandler(TemplateListController controller) {
			listControllerReference = new WeakReference<TemplateListController>(controller);
		}
		public final void handleMessage(Message msg) {
			TemplateListController listController = listControllerReference.get();
			if (listController == null) {
				return;
			}

			// Every message sets the bar from arg1; while counting, the poller's obtainMessage(0)
			// leaves arg1 at 0.
			listController.progressBar.setProgress(msg.arg1);

			String text = listController.globalData.getString(R.string.Processing_common_string);
			// Cycles the dot count 1, 2, 3, 0, so the status text grows by one dot per message and
			// then resets.
			listController.dotCount++;
			listController.dotCount %= 4;
			for (int i = 0; i < listController.dotCount; i++) {
				text += ".";
			}
			listController.statusText.setText(text);

			// Only the poller's final message carries 100, and it is sent after the copy thread
			// has ended.
			if(msg.arg1 >= 100){
				int currentVersionCode = AppVersion.getVersionCode();
				if (currentVersionCode != 0) {
					SharedPreferences.Editor editor = GlobalData.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE).edit();
					editor.putInt("USING_TEMPLATES_VERSION", currentVersionCode).apply();
				}
				listController.progressBar.setVisibility(View.GONE);
				listController.statusText.setVisibility(View.GONE);				
				listController.listView.setVisibility(View.VISIBLE);

				listController.templateList.refresh();
			}
		}
	}

	final class LoadThread extends Thread {
		public final void run() {
			// Work happens only while totalCount is still -1, so a thread started after counting
			// is done does nothing.
			if (extractor.totalCount == -1) {
				extractor.totalCount = extractor.countFiles(extractor.rootPath);
				extractor.copyFiles(extractor.rootPath, extractor.destPath);
			}
		}
	}

	final class ProgressPoller implements Runnable {
		@Override
		public final void run() {
			// A totalCount of -1 means counting is still going on: send 0 and poll again in 300
			// ms.
			if (extractor.totalCount == -1) {
				handler.obtainMessage(0).sendToTarget();
				handler.postDelayed(pollTask, 300);
			} else {	//Counting has been finished
				// Once the thread has ended, pending polls are removed and the final 100 is sent.
				if (!loadThread.isAlive()) {
					handler.removeCallbacks(pollTask);
					Message m = Message.obtain();
					m.arg1 = 100;
					handler.sendMessage(m);
				} else {
					// Integer percent: 30 copied of 120 gives 25.
					int p = extractor.copiedFiles * 100 / extractor.totalCount;
					Message m = Message.obtain();
					m.arg1 = p;
					handler.sendMessage(m);
					handler.postDelayed(pollTask, 300);
				}
			}
		}
	}

	private GlobalData globalData;
	private final Activity activity;
	/**
	 * Asset folder that the copier reads from.
	 */
	private final String releaseDir = "templates/Release";
	private LoadThread loadThread;

	Button releaseButton;
	ProgressBar progressBar;
	TextView statusText;
	ListView listView;

	/**
	 * Number of dots after the status text, from 0 to 3.
	 */
	int dotCount = 0;
	TemplateHandler handler = new TemplateHandler(this);
	Runnable pollTask;
	AssetCopier extractor;
	public TemplateList templateList;

	public TemplateListController(Fragment fragment, ViewGroup layout) {
		activity = fragment.getActivity();
		globalData = GlobalData.getInstance();

		//widgets
		releaseButton = (Button)layout.findViewById(R.id.id_btn_ReleaseTemplates_fragment_showing_templates);
		progressBar = (ProgressBar)layout.findViewById(R.id.id_progressbar_fragment_showing_templates);
		statusText = (TextView)layout.findViewById(R.id.id_tv_fragment_showing_templates);
		listView = (ListView)layout.findViewById(R.id.id_listview_fragment_showing_templates);		

		// All four widgets start hidden; the end of the constructor shows either the button or the
		// list.
		releaseButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		//add listeners to releaseButton
		releaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {		
				//Gone releaseButton
				releaseButton.setVisibility(View.GONE);
				//Show progressBar, statusText and star release thread
				progressBar.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);	
				// A new thread and a new polling chain start only when no load thread is running.
				if (loadThread == null || !loadThread.isAlive()) {
					loadThread = new LoadThread();
					loadThread.start();
					//progress bar poll
					handler.post(pollTask);
				}
			}
		});			


		progressBar.setMax(100);

		// Set before any click can post it, because the click listener reads this field.
		pollTask = new ProgressPoller();
		// for extract template
		extractor = new AssetCopier(activity.getAssets(), releaseDir, globalData.pathProvider.getTemplatesDir());

		templateList = new TemplateList(fragment,listView);

		//release example templates if there is no template OR we have example templates, but its version code is NOT most
		boolean releaseExampleTemplates = (templateList.items.size() == 0);
		if (!releaseExampleTemplates) {
			int currentVersionCode = AppVersion.getVersionCode();
			//If can not get current version code we can not use utmost --- then release example template files --- solution
			if (currentVersionCode == 0) {
				releaseExampleTemplates = true;
			}
			else {
				SharedPreferences sp = globalData.getSharedPreferences("preference", Context.MODE_PRIVATE);
				// The default of -1 is below any real version code, so a release is asked for when
				// none has ever been stored.
				int currentExampleVersionCode = sp.getInt("USING_TEMPLATES_VERSION", -1);	//can be -1 (first time release example templates, or HAS NEVER DO IT)
				if (currentExampleVersionCode < currentVersionCode) {
					releaseExampleTemplates = true;
				}
			}
		}

		if (releaseExampleTemplates) {
			//not showing progress bar temporarily (it will showing in the releaseButton on click)
			releaseButton.setVisibility(View.VISIBLE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
