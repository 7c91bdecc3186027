/*
 * Hosts a three-page ViewPager with templates, saved arts and help, plus a row of tab bars that
 * mirror and drive the current page. Tab clicks call setCurrentItem, and onPageSelected then
 * recolours the TabHolder entries. Child activities report back through onActivityResult with
 * result codes 22, 29 or 35. Each of those paths writes project state into the GlobalData
 * singleton, mostly through its launchState, before DrawingActivity is started. The shouldFinish
 * flag from BaseActivity is checked first in both onCreate and onDestroy.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.util.ArrayList;
import java.util.List;

import app.drawing.BaseActivity;
import app.drawing.ConfigManager;
import app.drawing.CanvasSize;
import app.drawing.ClipItem;
import app.drawing.DrawSettings;
import app.drawing.HelpFragment;
import app.drawing.MiscUtils;
import app.drawing.MyArtsFragment;
import app.drawing.NoOpToolFactory;
import app.drawing.ProjectStorage;
import app.drawing.ShowingTemplatesFragment;
import app.drawing.SoundInfo;
import app.drawing.TutorialDialog;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private static final String TAG=MainActivity.class.getName();
    private List<TabHolder> tabs;
    private ViewPager viewPager;
    private GlobalData globalData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When shouldFinish is set, control passes to FirstActivity and this instance closes
        // before any layout or listener setup, so tabs and viewPager stay null.
        if(shouldFinish)
    	{
    		FirstActivity.startFromApd(MainActivity.this);
    		finish();
    		return;
    	}        
        
        setContentView(R.layout.activity_main);
        globalData=GlobalData.getInstance();
        
        viewPager=(ViewPager)findViewById(R.id.id_viewpager_activity_main);
        // With three pages, a limit of two on each side keeps all three fragments alive whichever
        // page is showing.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        
        findViewById(R.id.id_RL_new_art_activity_main).setOnClickListener(this);
        findViewById(R.id.id_RL_my_arts_activity_main).setOnClickListener(this);
        findViewById(R.id.id_RL_help_activity_main).setOnClickListener(this);
        
        // List order must match page indexes 0 to 2 used by MainPagerAdapter and onClick, because
        // onPageSelected compares list position with the page index.
        tabs=new ArrayList<MainActivity.TabHolder>();
        tabs.add(new MainActivity.TabHolder(R.id.id_imageview_new_art, R.id.id_imageview_s_new_art, R.id.id_textview_new_art));
        tabs.add(new MainActivity.TabHolder(R.id.id_imageview_my_arts, R.id.id_imageview_s_my_arts, R.id.id_textview_my_arts));
        tabs.add(new MainActivity.TabHolder(R.id.id_imageview_help, R.id.id_imageview_s_help, R.id.id_textview_help));
        // The page-change listener is only registered on the next line, so the first page's
        // highlight is set here by hand.
        tabs.get(0).setSelected(true);
        viewPager.addOnPageChangeListener(this);        
        
        final ConfigManager adBanners=this.globalData.adBanners;
        if(!adBanners.enabled)
        {
        	// Only when banners are disabled and maxDepth is exactly 4 are both maxDepth and mode
        	// reset to 0.
        	if(adBanners.maxDepth==4){
        		adBanners.maxDepth=adBanners.mode=0;
        		GlobalData.getInstance();
        	}
        }
      new Z(globalData, globalData.uiHandler, null, 0).z();        
        
       try
        {
			// Clears notifications with ids 2 and 1; any failure getting the service or cancelling
			// is swallowed by the catch.
			final NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        nm.cancel(2);
	        nm.cancel(1);
	        
        }
        catch(Throwable t){}
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

		// The rate prompt runs only when showTutorial returns false.
		if(!TutorialDialog.showTutorial(this))
			this.globalData.ratePrompt.showIfNeeded(this);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    	// Dispatch depends on resultCode alone; requestCode is not consulted.
    	if(resultCode==22)
    	{
    		// The chosen width and height are stored as WIDTH_DEF and HEIGHT_DEF with a
    		// synchronous commit before the project is started.
    		final SharedPreferences.Editor editor=this.globalData.getSharedPreferences("preference", Context.MODE_PRIVATE).edit();
    		editor.putInt("WIDTH_DEF", this.globalData.launchState.width);
			editor.putInt("HEIGHT_DEF", this.globalData.launchState.height);
			editor.commit();       		
    		
    		// CanvasSize receives height first, then width, then duration.
    		final CanvasSize canvasConfig=new CanvasSize(this.globalData.launchState.height, this.globalData.launchState.width, this.globalData.launchState.duration);
    		
    		// An empty musicName starts the project with no sound; otherwise a SoundInfo is built
    		// from the name plus its start and end positions.
    		if(this.globalData.launchState.musicName.length()==0)
    			this.globalData.startProject(canvasConfig, null);
    		else
    		{
    			this.globalData.startProject(canvasConfig, new SoundInfo(this.globalData.launchState.musicName, this.globalData.launchState.musicStart, this.globalData.launchState.musicEnd));
    		}
    		
    		
    		final Intent intent=new Intent(MainActivity.this, DrawingActivity.class);
    		intent.putExtra("ifDirectInPreviewMode", false);

    		// A fresh NoOpToolFactory bound to the current settings is installed before
    		// DrawingActivity starts, as in the result 29 path.
    		this.globalData.launchState.drawingTool=new NoOpToolFactory();
    		this.globalData.launchState.drawingTool.applySettings(this.globalData.settings);
    		
    		startActivity(intent);
    	}
    	else if(resultCode==29)
    	{
    		// Example: a canvas depth of 5000 against a currentDuration of 3000 shows the dialog;
    		// a depth of 3000 or less opens DrawingActivity with ifDirectInPreviewMode true.
    		if(this.globalData.project.canvasSize.depth>this.globalData.serviceBinder.currentDuration)
    		{
    			final AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(MainActivity.this);        		
    			alertDialogBuilder.setMessage(R.string.OpeningBDFileDurationIsLargerThanYourAnimationMaxDurationDoYouAddedYourAnimationMaxDurationNow_common_string);        		

    			alertDialogBuilder.setPositiveButton(R.string.Yes_common_string, new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface arg0, int arg1)
    				{
    					final Intent intent=new Intent(MainActivity.this, SelectingMethodToAddAnimationMaxDurationActivity.class);
    					startActivity(intent);
    				}
    			});
    			
    			// The No button has no listener, so the dialog just closes and nothing is
    			// launched.
    			alertDialogBuilder.setNegativeButton(R.string.No_common_string, null);        		
    			
    			alertDialogBuilder.show();   
    		}
    		else
    		{
        		final Intent intent=new Intent(MainActivity.this, DrawingActivity.class);
        		intent.putExtra("ifDirectInPreviewMode", true);

        		this.globalData.launchState.drawingTool=new NoOpToolFactory();
        		this.globalData.launchState.drawingTool.applySettings(this.globalData.settings);
        		
        		startActivity(intent);    			
    		}
    	}
    	else if(resultCode==35)
    	{
    		// Result 35 adopts a loaded project. The pending source and paths are cleared, then its
    		// authors, project and layer become the global state.
    		final ClipItem cinfo=this.globalData.launchState;
    		final ProjectStorage.ProjectLoadResult loaded=cinfo.source;
    		  
    		cinfo.source=null;
    		cinfo.frontPaths=null;
    		cinfo.backPaths=null;
    		loaded.project.initMedia();
    		
    		// The loaded project is given a new untitled name with hasSavedName false, and a fresh
    		// DrawSettings whose currentLayer comes from the load result.
    		this.globalData.hasSavedName=false;
    		this.globalData.projectName=MiscUtils.nextUntitledName();
    		this.globalData.authorHistory=loaded.authors;
    		this.globalData.project=loaded.project;
    		this.globalData.settings=new DrawSettings();
    		this.globalData.settings.currentLayer=loaded.layer;
    		  
    		final Intent intent=new Intent(MainActivity.this, DrawingActivity.class);
    		intent.putExtra("ifDirectInPreviewMode", false);

    		// The tool staged in pendingTool moves to drawingTool and the staging slot is
    		// cleared. It is bound to the new settings object created above, not the previous one.
    		cinfo.drawingTool=cinfo.pendingTool;
            cinfo.pendingTool=null;
    		
    		// pendingTool must have been staged before result 35 arrives, since applySettings is
    		// called on it with no null check.
    		cinfo.drawingTool.applySettings(this.globalData.settings);
    		
    		startActivity(intent);    			
    	}
    }
 
    @Override
    protected void onDestroy()
    {
    	if(shouldFinish)
    	{
    		super.onDestroy();
    		return;
    	}
    	
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v)
    {
    	// Each tab bar maps to a fixed page: new art 0, my arts 1, help 2.
    	switch(v.getId())
    	{
    	case R.id.id_RL_new_art_activity_main:
    		viewPager.setCurrentItem(0);
    		break;
		case R.id.id_RL_my_arts_activity_main:
			viewPager.setCurrentItem(1);
    		break;
		case R.id.id_RL_help_activity_main:
			viewPager.setCurrentItem(2);
    		break;
    	}
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int index)
    {
    	// Exactly one tab ends up selected: the one whose list position equals the selected page
    	// index.
    	for(int i=0;i<tabs.size();++i)
    	{
    		if(i==index)
    			tabs.get(i).setSelected(true);
    		else
    			tabs.get(i).setSelected(false);
    	}
    }
    
 
    
    /**
     * Inner, non-static class because it resolves its views with the activity's findViewById, so
     * it must be built after setContentView.
     */
    final class TabHolder
    {
    	private final View iconView;
    	private final View selectedIconView;
    	private final TextView textView;
    	
        public TabHolder(final int iconId, final int selectedIconId, final int textId)
		{
			this.iconView=findViewById(iconId);
			this.selectedIconView=findViewById(selectedIconId);
			this.textView=(TextView)findViewById(textId);
		}
        
        public final void setSelected(boolean selected)
        {
        	// Returns early when the state is unchanged. Since selected starts false, a first
        	// setSelected(false) leaves the layout's initial visibility untouched.
        	if(this.selected!=selected)
        	{
        		this.selected=selected;
        		
        		if(selected)
        		{
        			// Selected shows the alternate icon and green text rgb(0, 208, 0); unselected
        			// restores the plain icon and black text.
        			this.iconView.setVisibility(View.INVISIBLE);
        			this.selectedIconView.setVisibility(View.VISIBLE);
        			this.textView.setTextColor(Color.rgb(0, 208, 0));
        		}
        		else
        		{
        			this.iconView.setVisibility(View.VISIBLE);
        			this.selectedIconView.setVisibility(View.INVISIBLE);
        			this.textView.setTextColor(Color.BLACK);
        		}
        	}
        }
        
        private boolean selected=false;
    }
    
    /**
     * Supplies the three page fragments by index. Any index outside 0 to 2 would yield null, but
     * getCount of 3 keeps ViewPager within that range.
     */
    static final class MainPagerAdapter extends FragmentPagerAdapter
	{

		public MainPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		
		@Override
		public final Fragment getItem(int index)
		{
			Fragment fragment=null;
			switch(index)
			{
			case 0:
				fragment=new ShowingTemplatesFragment();
				break;
			case 1:
				fragment=new MyArtsFragment();
				break;
			case 2:
				fragment=new HelpFragment();
				break;
			}
			
			return fragment;
		}

		@Override
		public final int getCount() {
			return 3;
		}

	}
}
