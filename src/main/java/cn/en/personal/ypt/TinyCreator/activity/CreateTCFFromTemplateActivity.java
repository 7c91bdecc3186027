/*
 * Merges the template's front and back project files into one new project on a worker thread. A
 * UI-thread poller shows progress meanwhile and closes the activity with result 35 once the thread
 * has ended. The worker loads every path, then folds the front projects, then trailCount new
 * layers, then the back projects into one layer set. It stores the built project and the merged
 * author names in launchState.source. The worker writes the static counters on Constants and
 * ProjectFile, and the poller only reads them.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.drawing.BaseActivity;
import app.drawing.CanvasSize;
import app.drawing.Channel;
import app.drawing.Constants;
import app.drawing.AuthorHistory;
import app.drawing.LayerSet;
import app.drawing.PointList;
import app.drawing.PointListHandle;
import app.drawing.ProjectFile;
import app.drawing.ProjectStorage;
import app.drawing.SoundInfo;
import app.drawing.TraceProject;

public class CreateTCFFromTemplateActivity extends BaseActivity {
	
	/**
	 * Unused in the code shown.
	 */
	private static final String TAG = CreateTCFFromTemplateActivity.class.getName();
	
    private GlobalData globalData;
    /**
     * Front plus back path count, fixed in onCreate before the worker starts; the poller's percent
     * formulas divide by it plus one.
     */
    private int totalItemCount;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView progressRateView;
    
    /***
     * 将模板的全部工程合并为一个工程，声音信息取第一个有声音信息的工程，
     * 画布深度取最大值且不超过上限，没有工程时画布为240*240
     */
    private Thread workerThread = new Thread() {
		@Override
    	public final void run() {
        	List<String> frontPaths = globalData.launchState.frontPaths;
        	int trailCount = globalData.launchState.layer;
        	List<String> backPaths = globalData.launchState.backPaths;
        	
            // The progress counters read by progressUpdater are zeroed here and again when the
            // merge ends.
            Constants.templatePathsTried = 0;
            Constants.templateProjectsMerged = 0;
        	
        	// The sort is in place, so the lists held by launchState are reordered too. Path order
        	// decides which project supplies the first canvas size, the base layer set and the
        	// sound info.
        	Collections.sort(frontPaths);
        	Collections.sort(backPaths);
			
            // One result object is reused for every load; its project and authors are read right
            // after a successful load, before the next load overwrites them.
            ProjectStorage.ProjectLoadResult loadResult = new ProjectStorage.ProjectLoadResult();
            LayerSet layers = null;
            CanvasSize canvasSize = null;
            SoundInfo soundInfo = null;
            
            // A set, so an author named in several templates appears once in the merged list.
            Set<String> allNames = new HashSet<String>();
            
            List<TraceProject> frontProjects = new ArrayList<TraceProject>(frontPaths.size());
            for (String path : frontPaths) {
            	if (ProjectStorage.load(path, loadResult)) {
            		frontProjects.add(loadResult.project);
            		allNames.addAll(loadResult.authors.names);
            	}
            	// Cleared after every path, loaded or not. The poller's load-phase branch runs
            	// only while loadInProgress is true, so it pauses between files.
            	ProjectFile.loadInProgress = false;
            	ProjectFile.loadSucceeded = false;
                Constants.templatePathsTried++;
            }
            
            List<TraceProject> backProjects = new ArrayList<TraceProject>(backPaths.size());
            for (String path : backPaths) {
            	if (ProjectStorage.load(path, loadResult)) {
            		backProjects.add(loadResult.project);
            		allNames.addAll(loadResult.authors.names);
            	}
            	ProjectFile.loadInProgress = false;
            	ProjectFile.loadSucceeded = false;
                Constants.templatePathsTried++;
            }
            
            for (TraceProject p : frontProjects) {
            	// canvasSize takes the first project's own CanvasSize object, so raising depth
            	// here also changes that object.
            	if (canvasSize == null) { canvasSize = p.canvasSize; }
            	else {
            		if (canvasSize.depth < p.canvasSize.depth) { canvasSize.depth = p.canvasSize.depth; }
            	}
                // The first front project's layer set becomes the base that later layers are
                // merged into.
                if (layers == null) { layers = p.layers; }
                else {
                	// The count is checked before merging, so a merge that starts at 9 layers can
                	// leave more than 10.
                	if (layers.layers.size() < 10) {
                		layers.merge(p.layers);
                	}
                }
                // A project without sound info leaves soundInfo null, so the next project is tried.
                if (soundInfo == null) {
                	soundInfo = p.soundInfo;
                }
                Constants.templateProjectsMerged++;
            }
            
            // The trailCount new layers go after all front layers and before any back layers. When
            // there were no front projects, they form the whole base.
            LayerSet layerSet = new LayerSet(trailCount);
            if(layers == null) {
            	layers = layerSet;
            }
            else {
            	layers.merge(layerSet);
            }
			// Taken before the back projects are merged, so their layers do not change it. For
			// example, 5 layers in all with trailCount 2 give 4.
			int firstTrailLayer = layers.layers.size() - trailCount + 1;
            
            for (TraceProject p : backProjects) {
            	if (canvasSize == null) { canvasSize = p.canvasSize; }
            	else {
            		if (canvasSize.depth < p.canvasSize.depth) { canvasSize.depth = p.canvasSize.depth; }
            	}
                // The same check-before-merge limit as for front projects; here layers is never
                // null.
                if (layers.layers.size() < 10) {
                	layers.merge(p.layers);
                }
                if (soundInfo == null) {
                	soundInfo = p.soundInfo;
                }
                Constants.templateProjectsMerged++;
            }
            
            // The background colour comes from the last valid back project. Without one, a new
            // channel over a single point list is made.
            if(backProjects.size() > 0) {
            	layers.backgroundColor = backProjects.get(backProjects.size() - 1).layers.backgroundColor;
            }
            else {
            	// 需要新建一个pOint
            	layers.backgroundColor = new Channel(new PointListHandle(new PointList(0xFFFFFF, 0)));
            }
            
            GlobalData gd = GlobalData.getInstance();
            // Reached only when no path loaded.
            if (canvasSize == null) {
            	canvasSize = new CanvasSize(240, 240, gd.serviceBinder.currentDuration);
            }
            // For example, a merged depth of 8000 with currentDuration 5000 becomes 5000.
            if (canvasSize.depth > gd.serviceBinder.currentDuration) {
            	canvasSize.depth = gd.serviceBinder.currentDuration;
            }
            
            // 新建工程
            TraceProject dest = new TraceProject(canvasSize, soundInfo);
            dest.layers = layers;
            
            // A fresh result object, so nothing from the last load carries into the handed-back
            // result.
            loadResult = new ProjectStorage.ProjectLoadResult();
            loadResult.project = dest;
            loadResult.layer = firstTrailLayer;
            
            // The saved author record is kept, but its name list is replaced by the union from all
            // loaded templates, in the set's iteration order.
            loadResult.authors = AuthorHistory.loadSavedAuthor();
            loadResult.authors.names = new ArrayList<String>(allNames);
            
            // Counters are zeroed again so that later reads start from 0.
            Constants.templatePathsTried = 0;
            Constants.templateProjectsMerged = 0;
            
            // Assigned as the worker's last step; the poller finishes the activity only after the
            // thread has ended, so the result is in place by then.
            globalData.launchState.source = loadResult;
        }
    };
    
    private Handler handler = new Handler();
    /**
     * Cycles 0 to 3 and sets how many dots follow the processing message.
     */
    private int dotsPhase = 0;
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			// Thread death is the only end signal, and result 35 is set whether or not any path
			// loaded.
			if (!workerThread.isAlive()) {
				handler.removeCallbacks(progressUpdater);
				setResult(35);
                finish();
			}
			else {
				dotsPhase++;
		        dotsPhase = dotsPhase % 4;
		        String s = globalData.getString(R.string.Processing_common_string);
		        for (int i = 0; i < dotsPhase; i++) {
		        	s = s + ".";
		        }
		        messageView.setText(s);
		        // Load phase; the per-file fraction comes from ProjectFile's counters for the file
		        // now loading.
		        if (Constants.templatePathsTried < totalItemCount) {
		        	if (ProjectFile.loadInProgress) {
		        		int filePercent = 50 * (ProjectFile.loadedCount + ProjectFile.repairedCount) / ProjectFile.loadCount;
			        	// 前半阶段
			        	int pathsPercent = Constants.templatePathsTried * 100 / (totalItemCount + 1);
			        	// For example, totalItemCount 3, templatePathsTried 1 and filePercent 25 give
			        	// 25/4 + 100/4 = 6 + 25 = 31.
			        	int percent = filePercent / (totalItemCount + 1) + pathsPercent;
			        	progressBar.setProgress(percent);
			        	progressRateView.setText(String.valueOf(percent) + "%");
		        	}
		        }
		        else if (totalItemCount > 0) {
		        	// 后半阶段
		        	int loadPhasePercent = 100 * totalItemCount / (totalItemCount + 1);
		        	// Skipped when totalItemCount is 0. For example, totalItemCount 3 and
		        	// templateProjectsMerged 2 give 75 + 200/3/4 = 75 + 16 = 91; with all 3 merged it
		        	// reaches 100.
		        	int percent = Constants.templateProjectsMerged * 100 / totalItemCount / (totalItemCount + 1) + loadPhasePercent;
		        	progressBar.setProgress(percent);
		        	progressRateView.setText(String.valueOf(percent) + "%");
		        }
		        // Polls every 500 ms until the worker is seen dead.
		        handler.postDelayed(progressUpdater, 500);
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When BaseActivity's shouldFinish is set, nothing is set up and the worker never starts.
        if (shouldFinish) {
            finish();
            return;
        }
        setContentView(R.layout.activity_create_tcf_from_template);
        
        globalData = GlobalData.getInstance();
        // Result 36 marks that no GlobalData was available, and the worker is not started.
        if (globalData == null) {
        	setResult(36);
            finish();
        }
        else {
        	// Read before the worker is started, so the worker's sort cannot change the count.
        	totalItemCount = globalData.launchState.frontPaths.size() + globalData.launchState.backPaths.size();
	        messageView = (TextView) findViewById(R.id.id_textview_Msg_activity_create_tcf_from_template);
	        progressBar = (ProgressBar) findViewById(R.id.id_Progressbar_activity_create_tcf_from_template);
	        progressRateView = (TextView) findViewById(R.id.id_textview_ProgressRate_activity_create_tcf_from_template);
	        progressBar.setMax(100);
	        workerThread.start();
	        handler.post(progressUpdater);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored for the whole life of this activity, so it closes only through the
        // poller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        if (shouldFinish) {
            super.onDestroy();
            return;
        }
        // Stops the poller, so it does not touch views after the activity is gone.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }
}
