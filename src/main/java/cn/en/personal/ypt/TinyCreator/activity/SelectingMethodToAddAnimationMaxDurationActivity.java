/*
 * Shows the current maximum animation duration from serviceBinder.currentDuration and a text
 * explaining one way to raise it. The activity registers itself as the binder's listener so that
 * onChanged rewrites the duration label whenever notified. It clears the listener in onDestroy,
 * and Ok simply finishes.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import app.drawing.AnimationConfig;
import app.drawing.BaseActivity;

public class SelectingMethodToAddAnimationMaxDurationActivity extends BaseActivity implements View.OnClickListener, AnimationConfig.ConfigChangeListener
{
	/**
	 * Assigned in the field initializer at construction, before onCreate runs.
	 */
	private GlobalData globalData=GlobalData.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(shouldFinish)
    	{
    		finish();
    		return;
    	}
		
		setContentView(R.layout.activity_selecting_method_to_add_animation_max_duration);
		
		Button btnOk=(Button)findViewById(R.id.id_btn_Ok_activity_selecting_method_to_add_animation_max_duration);
		btnOk.setOnClickListener(this);
		
		TextView textView=(TextView)findViewById(R.id.id_textview_ShowNowUserAnimationMaxDuration_activity_selecting_method_to_add_animation_max_duration);
		textView.setText(this.globalData.getString(R.string.NowUserAnimationMaxDurationIs_common_string)+this.globalData.serviceBinder.currentDuration+this.globalData.getString(R.string.MilliSecond_common_string));
		
		textView=(TextView)findViewById(R.id.id_textview_Method1IntrodutionOfAddingAnimationMaxDuration_activity_selecting_type_of_adding_animation_max_duration);
		// Format arguments are the fixed values 3, 1000 and 3 plus the stored R_T preference,
		// which defaults to 0.
		textView.setText(this.globalData.getString(R.string.Method1IntroductionOfAddingAnimationMaxDuration_common_string, 3, 1000, 3, GlobalData.getInstance().getSharedPreferences("preference", 0).getInt("R_T", 0)));
		
		// Assigning the single listener field replaces any listener set before.
		this.globalData.serviceBinder.listener=this;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.id_btn_Ok_activity_selecting_method_to_add_animation_max_duration:
			this.finish();
			break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		if(shouldFinish)
    	{
    		super.onDestroy();
    		return;
    	}
		
		// Clears the listener so the binder no longer calls back into this destroyed activity.
		this.globalData.serviceBinder.listener=null;

		super.onDestroy();
	}

	@Override
	public final void onChanged()
	{
		// Builds the same label text as onCreate from the current duration.
		TextView textView=(TextView)findViewById(R.id.id_textview_ShowNowUserAnimationMaxDuration_activity_selecting_method_to_add_animation_max_duration);
		textView.setText(this.globalData.getString(R.string.NowUserAnimationMaxDurationIs_common_string)+this.globalData.serviceBinder.currentDuration+this.globalData.getString(R.string.MilliSecond_common_string));
	}
}
