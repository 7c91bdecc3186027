/*
 * Exports the current project's animation as a GIF. A dialog takes the file name and frame rate,
 * unless the intent asks for direct sharing, in which case the defaults are used. exportThread
 * renders watermarked frames into the file, and progressUpdater polls on the UI thread every 300
 * ms, updating the bar, the percent text and notification 1. When the thread ends, a successful
 * export is counted for the rating prompt. Then the file is either shared at once or the Completed
 * and Share buttons are enabled. The back key is ignored while exporting is true.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;

import app.drawing.BaseActivity;
import app.drawing.BitmapLabeler;
import app.drawing.ConfigManager;
import app.drawing.MiscUtils;
import app.drawing.RatePrompt;
import app.drawing.TileWriter;

public class ExportAGifActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Unused in the code shown.
	 */
	private static final String TAG = ExportAGifActivity.class.getName();
	GlobalData globalData;
	private EditText fileNameEdit;
	private EditText fpsEdit;
	
	// 当前正在绘制的帧的动画时间（毫秒）
	private volatile int frameTime;
	private TextView infoView;
	private ProgressBar progressBar;
	private TextView progressText;
	private Button completedButton;
	private Button shareButton;
	private boolean rateDialogShown;
	private NotificationCompat.Builder notifBuilder;
	private NotificationManager notifManager;
	
	/**
	 * Stays null on the direct-share path, where the dialog is never shown.
	 */
	private AlertDialog inputDialog = null;
	private String fileName;
	private Handler handler = new Handler();
	private int fps;
	/**
	 * Read from the launching intent in onCreate.
	 */
	private boolean ifDirectShareGif;
	
	private Thread exportThread = new Thread() {

		@Override
		public final void run() {
			// The labeler is sized to the canvas, and each rendered frame is watermarked with the
			// author name and a caption string before it is added.
			BitmapLabeler labeler = new BitmapLabeler(globalData.authorHistory.authorName,
					getString(R.string.WaterMarkBelowString_common_string),
					globalData.project.canvasSize.width,
					globalData.project.canvasSize.height);
			TileWriter writer = new TileWriter();
			// The same path is built again by the Share button, so both must use the same
			// directory, name and extension.
			writer.open(globalData.pathProvider.getGifDir() + "/" + fileName + ".gif");
			writer.init();
	        // Frame delay in ms: 20 fps gives 50, and 30 fps gives 33. frameTime is animation
	        // time in ms and is also read by progressUpdater.
	        int frameDelay = Math.round(1000.0f / fps);
	        writer.setDelay(frameDelay);
	        frameTime = 0;
	        // Adds frames only while a whole delay fits in the duration. For example, duration
	        // 1020 at 50 ms gives 20 frames at 0..950 and leaves frameTime at 1000.
	        while (frameTime + frameDelay <= globalData.project.canvasSize.depth) {
	        	Bitmap b = globalData.project.renderer.render(frameTime);
	            labeler.drawOn(b);
	            writer.addFrame(b);
	            frameTime += frameDelay;
	        }
	        
	        // The tail is written as one extra frame with its own delay, so the GIF's total time
	        // equals the duration. In the 1020 example, a frame at 1000 lasts 20 ms; when the loop
	        // ends exactly on the duration, no extra frame is added.
	        int leftover = globalData.project.canvasSize.depth - frameTime;
	        if (leftover > 0) {
	            writer.setDelay(leftover);
	            Bitmap b = globalData.project.renderer.render(frameTime);
	            labeler.drawOn(b);
	            writer.addFrame(b);
	        }
	        
	        writer.finish();
	        globalData.showMessage(R.string.ExportAGifSuccess_common_string);
			
		}
	};
	
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (!exportThread.isAlive()) {
				// The bar's max is the duration, so setting it to the duration fills it.
				progressBar.setProgress(globalData.project.canvasSize.depth);
				progressText.setText("100%");
				notifBuilder.setContentTitle(getString(R.string.ExportAGifSuccess_common_string))
	    		.setContentText(fileName)
	    		.setOngoing(false)
	    		.setAutoCancel(true);
				notifManager.notify(1, notifBuilder.build());
				// Clears the flag that makes onKeyDown ignore back.
				exporting = false;
				
				// 记录一次成功导出
				RatePrompt userRatePrompt = globalData.ratePrompt;
	        	// The count is saved at once; the Completed button's check for a count of 1 means
	        	// this was the first counted export.
	        	userRatePrompt.eventCount = userRatePrompt.eventCount + 1;
	        	userRatePrompt.save();
	        	
				if (ifDirectShareGif) {
					// On the direct-share path, the Share button's handler runs right away,
					// sharing the file and finishing the activity. The buttons are never shown.
					shareButton.performClick();
				}
				else {
					completedButton.setEnabled(true);
					shareButton.setEnabled(true);
				}
			}
			else {
				// frameTime is volatile and is written by the export thread; the bar's max is the
				// duration, so the value goes in unchanged.
				progressBar.setProgress(frameTime);
				// frameTime over duration, capped at 100.
				int percentage = frameTime * 100 / globalData.project.canvasSize.depth;
				if (percentage > 100) { percentage = 100; }
				progressText.setText(String.valueOf(percentage) + "%");
				notifBuilder.setContentText(percentage + "%");
	    		notifManager.notify(1, notifBuilder.build());
	    		
				// Keeps polling until the export thread is seen dead.
				handler.postDelayed(progressUpdater, 300);
			}
		}
	};

	private boolean exporting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (shouldFinish) {
			finish();
			return;
		}
		setContentView(R.layout.activity_export_a_gif);
		
		globalData = GlobalData.getInstance();
		// The launch state's listener is notified before finishing. Any Throwable raised there is
		// ignored, so the activity still finishes.
		if (globalData == null || (!globalData.isReady())) {
			try {
				globalData.launchState.notifyListener();
			}
			catch (Throwable throwable) {
				
			}
			// No banner was shown, so onDestroy skips its teardown.
			shouldFinish = true;
			finish();
			return;
		}
		// When true, the name dialog is skipped and export starts with the default name and 20
		// fps. The notification's intent carries no extra, so it opens the dialog.
		ifDirectShareGif = getIntent().getBooleanExtra("ifDirectShareGif", false);
		infoView = (TextView) findViewById(R.id.id_tv_Gif_Info_activity_export_a_gif);
		progressBar = (ProgressBar) findViewById(R.id.id_progressbar_activity_export_a_gif);
		progressText = (TextView) findViewById(R.id.id_textview_ShowingExportingProgress_activity_export_a_gif);
		completedButton = (Button) findViewById(R.id.id_btn_Completed_activity_export_a_gif);
		shareButton = (Button) findViewById(R.id.id_btn_ShareGif_activity_export_a_gif);
		rateDialogShown = false;
		
		// The bar counts animation milliseconds, matching frameTime.
		progressBar.setMax(globalData.project.canvasSize.depth);
		progressText.setText("");
		
		completedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once a rating dialog was shown, the next press notifies the launch state's listener and finishes.
				if (!rateDialogShown) {
					// 导出成功后
					// 首先看这个消息提示的次数
					// 如果只有一次就直接显示
					if (globalData.ratePrompt.shouldShow && globalData.ratePrompt.eventCount == 1) {
						// On the first counted export, when the prompt is enabled, the dialog is
						// shown directly. Otherwise shouldShowDialog decides. Either way the
						// activity stays open until the next press.
						rateDialogShown = true;
	    				globalData.ratePrompt.showDialog(ExportAGifActivity.this, false);
	    			}
	    			else if (globalData.ratePrompt.shouldShowDialog()) {
	    				rateDialogShown = true;
	    				globalData.ratePrompt.showIfNeeded(ExportAGifActivity.this);
	    			}
					else {
						globalData.launchState.notifyListener();
						finish();
					}
				}
				else {
					globalData.launchState.notifyListener();
					finish();
				}
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shares the file just written, then notifies the launch state's listener and
				// closes.
				MiscUtils.shareFile(
						ExportAGifActivity.this,
						"image/gif",
						globalData.pathProvider.getGifDir() + "/" + fileName + ".gif");
				globalData.launchState.notifyListener();
				finish();
			}
		});
		
		// Both stay disabled until progressUpdater sees the export thread end.
		completedButton.setEnabled(false);
		shareButton.setEnabled(false);
		
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View frame = factory.inflate(R.layout.export_a_gif_dialog_view, null);
		MiscUtils.applyLegacyTheme(frame);
		
        fileNameEdit = (EditText) frame.findViewById(R.id.id_edittext_ExportedGifFileName_export_a_gif_dialog_view);
        fpsEdit = (EditText) frame.findViewById(R.id.id_edittext_FPSOfExportedGif_export_a_gif_dialog_view);
        
        fileNameEdit.addTextChangedListener(MiscUtils.createFileNameWatcher());
        fpsEdit.setText("20");
        
        // The default name is projectName, then projectName[1], projectName[2] and so on, until no gif of
        // that name exists in the export dir.
        String defaultName = globalData.projectName;
        int tempIndex = 1;
        while ((new File(globalData.pathProvider.getGifDir(), defaultName + ".gif")).isFile()) {
        	defaultName = globalData.projectName + "[" + tempIndex +"]";
        	tempIndex++;
        }
        fileNameEdit.setText(defaultName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(frame);
        // No listener here. After show, this activity's onClick is set on the button instead, so
        // input that fails validation leaves the dialog open.
        builder.setPositiveButton(R.string.Ok_common_string, null);
        builder.setNegativeButton(R.string.Cancle_common_string, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				globalData.launchState.notifyListener();
				finish();
			}
		});
        if (ifDirectShareGif) {
        	// Posted so that it runs after onCreate has returned; it reads the default name and
        	// the 20 from the edit texts.
        	handler.post(new Runnable() {
				
				@Override
				public void run() {
					onClick(null);
				}
			});
        }
        else {
        	inputDialog = builder.show();
        	inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        }
        
        // Hidden until a valid name and frame rate are given; onClick shows the bar and text.
        progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		completedButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		
        // 设置底部广告
		globalData.adBanners.showInActivity(this, 
				R.id.id_LinearLayout_AdBanner_activity_export_a_gif,
    			ConfigManager.ModeIds.MODE_E);
	}
	
	@Override
	public void onDestroy() {
		if (shouldFinish) {
			super.onDestroy();
			return;
		}
		// Stops the progress polls, which would post notification 1 again after the cancel below.
		handler.removeCallbacks(progressUpdater);
		try {
			// Null when no export was started, since the manager is fetched in onClick.
			if (notifManager != null) {
				notifManager.cancel(1);
			}
		}
		catch (Throwable t) {
			
		}
		super.onDestroy();
		// Only reached when onCreate got as far as showing the banner.
		globalData.adBanners.dismiss();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		fileName = fileNameEdit.getText().toString();
		if (fileName.length() == 0) {
			globalData.showMessage(R.string.PleaseTypeInFileName);
			return;
		}
		String sFPS = fpsEdit.getText().toString();
		if (sFPS.length() == 0) {
			globalData.showMessage(R.string.PleaseTypeInContent_common_string);
			return;
		}
		fps = MiscUtils.parseIntOrDefault(sFPS);
		// A result of -1 returns without any message.
		if (fps == -1) {
			return;
		}
		else if (fps > 50) {
			globalData.showMessage(R.string.TheFPSOfGifIsTooLargePleaseTypeAnotherOne);
			return;
		}
		else if (fps <= 0) {
			globalData.showMessage(R.string.TheFPSOfGifIsTooSmallPleaseTypeAnotherOne);
			return;
		}
		// Null on the direct-share path; otherwise the dialog closes only after every check has
		// passed.
		if (inputDialog != null) { inputDialog.dismiss(); }
		infoView.setText(fileName + ".gif");
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);

		if (ifDirectShareGif) {
			// INVISIBLE keeps the buttons' space in the layout while hiding them.
			completedButton.setVisibility(Button.INVISIBLE);
			shareButton.setVisibility(Button.INVISIBLE);
		}
		else {
			completedButton.setVisibility(Button.VISIBLE);
			shareButton.setVisibility(Button.VISIBLE);
		}
		
    	notifBuilder = new NotificationCompat.Builder(this);
    	notifBuilder.setSmallIcon(R.drawable.exporting)
    		.setContentTitle(getString(R.string.Exporting_common_string))
    		.setContentText("0%")
    		.setWhen(System.currentTimeMillis())
    		.setOngoing(true)
    		.setAutoCancel(false);
    	// Tapping the notification starts this activity again with no extra. FLAG_CANCEL_CURRENT
    	// replaces any earlier pending intent with this one.
    	notifBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ExportAGifActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));
    	notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Shown as ongoing and not auto-cancelled until progressUpdater posts the finished state
    	// under the same id 1.
    	notifManager.notify(1, notifBuilder.build());
    	
		exporting = true;
		// A Thread can be started only once, and the dialog has been dismissed above, so it cannot
		// be pressed again.
		exportThread.start();
		handler.post(progressUpdater);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back is ignored only during an export; before the dialog is answered and after the
        	// export ends, it works as usual.
        	if (exporting) {
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }

	
}
