/*
 * Lets the user review and change the drawing preferences held in the shared GlobalData settings
 * object. onCreate copies every stored setting into the checkboxes, the time-block field and a
 * scale label. The scale choice lives in the scaleIndex field, which the dialog callback updates.
 * Nothing reaches the settings until OK is pressed: onClick then validates the time block, copies
 * all widget states back into globalData.settings, writes them to SharedPreferences and returns
 * result 31. Cancel returns 32 and drops every edit. The ad banner is shown, and later dismissed,
 * only when the inherited shouldFinish flag is false.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import app.drawing.BaseActivity;
import app.drawing.ConfigManager;
import app.drawing.DrawSettings;
import app.drawing.MiscUtils;

//=================================================================================================
/**
 * 设置界面
 */
public class SettingsActivity extends BaseActivity
	implements DialogInterface.OnClickListener, View.OnClickListener
{
	//-----------------------------------------------------------------------------------------
	private String[] scaleLabels;

	//-----------------------------------------------------------------------------------------
	private GlobalData globalData;            // 全局数据
	private CheckBox draggableMenuCheckBox;   // 显示可拖拽菜单
	/**
	 * Working copy of the scale choice, an index into the five scaleLabels (0 to 4); it is written
	 * to globalData.settings only on OK, so Cancel discards a choice made in the dialog.
	 */
	private int scaleIndex;                   // 可拖拽菜单的缩放比例的档位
	private TextView scaleDescriptionView;    // 可拖拽菜单的缩放比例的描述
	/**
	 * Accepted on OK only as a whole number from 40 to 10000 inclusive.
	 */
	private EditText timeBlockEdit;           // 时间块
	private CheckBox autoPlusTimeBlockCheckBox;      // 是否自动加时间块
	private CheckBox selectPencilAfterDrawingCheckBox;      // 画完后, 是否选中"铅笔"
	private CheckBox selectPenAfterDrawingCheckBox;         // 画完后, 是否选中"钢笔"
	private CheckBox selectCircleAfterDrawingCheckBox;         // 画完后, 是否选中"圆形"
	private CheckBox selectLineAfterDrawingCheckBox;      // 画完后, 是否选中"直线"
	private CheckBox selectCurveAfterDrawingCheckBox;    // 画完后, 是否选中"手写曲线"
	private CheckBox pencilFilledColorCheckBox;         // "铅笔"画出来的形是否填充颜色
	private CheckBox penFilledColorCheckBox;            // "钢笔"画出来的形是否填充颜色
	private CheckBox circleFilledColorCheckBox;         // "圆形"画出来的形是否填充颜色
	private CheckBox curveFilledColorCheckBox;       // "手写曲线"画出来的形是否填充颜色

	//=========================================================================================
	public SettingsActivity()
	{
		super();
		// The singleton is fetched once and reused by every callback, so the values shown and the
		// values saved belong to the same settings object.
		globalData = GlobalData.getInstance();
	}

	//=========================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the inherited shouldFinish flag is set, the activity closes without inflating the
		// layout, so the view fields stay null and onDestroy skips the banner dismissal.
		if (shouldFinish)
			finish();
		else
		{
			// 显示设置界面
			setContentView(R.layout.activity_settings);

			// 初始化各种菜单选项的显示
			this.scaleLabels = MiscUtils.resolveStrings(new int[]{
				R.string.VerySmall, R.string.ABitSmall, R.string.Normal, R.string.ABitLarge, R.string.VeryLarge});

			draggableMenuCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfDisplayDraggableMenus);  // 显示可拖拽菜单

			scaleIndex = globalData.settings.scaleIndex;  // 可拖拽菜单的缩放比例的档位

			scaleDescriptionView = (TextView) findViewById(R.id.id_textview_DescriptionOfScaleOfDraggableMenus);  // 可拖拽菜单的缩放比例的描述

			timeBlockEdit = (EditText) findViewById(R.id.id_edittext_ValueOfTimeBlock);  // 时间块

			autoPlusTimeBlockCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfAutoPlusTimeBlockAfterDrawingAShape);   // 是否自动加时间块

			selectPencilAfterDrawingCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfSelectPencilAfterCompletingDrawing);     // 画完后, 是否选中"铅笔"
			selectPenAfterDrawingCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfSelectPenAfterCompletingDrawing);        // 画完后, 是否选中"钢笔"
			selectCircleAfterDrawingCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfSelectCircleAfterCompletingDrawing);        // 画完后, 是否选中"圆形"
			selectLineAfterDrawingCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfSelectLineAfterCompletingDrawing);     // 画完后, 是否选中"直线"
			selectCurveAfterDrawingCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfSelectHandWritingCurveAfterCompletingDrawing); // 画完后, 是否选中"手写曲线"

			pencilFilledColorCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfPencilHasFilledColorByDefault);   // "铅笔"画出来的形是否填充颜色
			penFilledColorCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfPenHasFilledColorByDefault);         // "钢笔"画出来的形是否填充颜色
			circleFilledColorCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfCircleHasFilledColorByDefault);         // "圆形"画出来的形是否填充颜色
			curveFilledColorCheckBox = (CheckBox) findViewById(R.id.id_checkbox_IfHandWritingCurveHasFilledColorByDefault);   // "手写曲线"画出来的形是否填充颜色

			// 显示各种菜单选项
			draggableMenuCheckBox.setChecked(globalData.settings.menuDisplayed);
			// The stored scaleIndex must lie within 0 to 4, the five labels built above, or this
			// lookup throws; index 2, for example, shows the Normal label.
			scaleDescriptionView.setText(scaleLabels[globalData.settings.scaleIndex]);
			// The time block is shown as decimal text, so 500 becomes "500", which is the form the
			// OK handler parses back.
			timeBlockEdit.setText(String.valueOf(globalData.settings.timeBlock));

			autoPlusTimeBlockCheckBox.setChecked(globalData.settings.autoTimeBlock);

			selectPencilAfterDrawingCheckBox.setChecked(globalData.settings.pencilSelected);
			selectPenAfterDrawingCheckBox.setChecked(globalData.settings.penSelected);
			selectCircleAfterDrawingCheckBox.setChecked(globalData.settings.circleSelected);
			selectLineAfterDrawingCheckBox.setChecked(globalData.settings.lineSelected);
			selectCurveAfterDrawingCheckBox.setChecked(globalData.settings.curveSelected);

			pencilFilledColorCheckBox.setChecked(globalData.settings.pencilFilled);
			penFilledColorCheckBox.setChecked(globalData.settings.penFilled);
			circleFilledColorCheckBox.setChecked(globalData.settings.circleFilled);
			curveFilledColorCheckBox.setChecked(globalData.settings.curveFilled);

			// 设置事件
			// 可拖拽菜单的缩放比例改变
			findViewById(R.id.RL_ScaleOfDraggableMenus).setOnClickListener(this);
			// OK, Cancel and the scale row all share this activity as listener; onClick tells them
			// apart by view id.
			findViewById(R.id.id_btn_Ok_settings_activity).setOnClickListener(this);  // 确定修改菜单选项
			findViewById(R.id.id_btn_Cancle_settings_activity).setOnClickListener(this);

			// 初始化广告
			globalData.adBanners.showInActivity(this, R.id.id_LinearLayout_AdBanner_activity_settings, ConfigManager.ModeIds.MODE_C);
		}
	}

	//=========================================================================================
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 可拖拽菜单的缩放比例 ===========================================================
			case R.id.RL_ScaleOfDraggableMenus:  // 可拖拽菜单的缩放比例
				// The dialog lists the five labels and reports the tapped position through
				// onClick(DialogInterface, int), which makes it the new scaleIndex.
				new AlertDialog.Builder(this).setItems(scaleLabels, this).show();
				break;

			// 取消修改菜单选项 ===============================================================
			case R.id.id_btn_Cancle_settings_activity:  // 取消修改菜单选项
				// 不保存修改, 直接返回
				setResult(32);
				// Finishing here leaves globalData.settings and SharedPreferences untouched,
				// because the widget states are read only in the OK branch.
				finish();
				break;

			// 确定修改菜单选项 ===============================================================
			case R.id.id_btn_Ok_settings_activity:  // 确定修改菜单选项
				// 时间块内容非法则不返回
				String timeBlockVal = timeBlockEdit.getText().toString();
				if (timeBlockVal.length() == 0)
				{
					globalData.showMessage(R.string.PleaseSetTheValueOfTimeBlock);
					return;
				}
				else
				{
					// A result of -1 is treated as unusable and returns without any message,
					// leaving the user on this screen.
					int timeBlock = MiscUtils.parseIntOrDefault(timeBlockVal);
					// 时间块内容非数字则不返回
					if (timeBlock == -1)
						return;
					// 时间块内容太大不返回
					if (timeBlock > 10000)  // 不能大于 10000
					{
						// Bounds are inclusive: 10000 is accepted and 10001 rejected here, while
						// below 40 passes and 39 is rejected.
						globalData.showMessage(R.string.TimeBlockIsTooLargePleaseTypeInAnother);
						return;
					}
					// 时间块内容太小不返回
					if (timeBlock < 40)  // 不能小于 40
					{
						globalData.showMessage(R.string.TimeBlockIsTooLittlePleaseTypeInAnother);
						return;
					}

					// 保存用户修改的菜单选项
					globalData.settings.menuDisplayed = draggableMenuCheckBox.isChecked();
					// Fields are assigned only after every check passes, so a rejected time block
					// also leaves every other setting unchanged.
					globalData.settings.scaleIndex = scaleIndex;
					globalData.settings.timeBlock = timeBlock;
					globalData.settings.autoTimeBlock = autoPlusTimeBlockCheckBox.isChecked();
					globalData.settings.pencilSelected = selectPencilAfterDrawingCheckBox.isChecked();
					globalData.settings.penSelected = selectPenAfterDrawingCheckBox.isChecked();
					globalData.settings.circleSelected = selectCircleAfterDrawingCheckBox.isChecked();
					globalData.settings.lineSelected = selectLineAfterDrawingCheckBox.isChecked();
					globalData.settings.curveSelected = selectCurveAfterDrawingCheckBox.isChecked();
					globalData.settings.pencilFilled = pencilFilledColorCheckBox.isChecked();
					globalData.settings.penFilled = penFilledColorCheckBox.isChecked();
					globalData.settings.circleFilled = circleFilledColorCheckBox.isChecked();
					globalData.settings.curveFilled = curveFilledColorCheckBox.isChecked();

					// 写入 SharedPreferences
					DrawSettings settings = globalData.settings;
					// Values are stored under fixed key names in the "preference" store so they
					// outlast this activity; renaming a key detaches the saved value from any code
					// that reads the old name.
					SharedPreferences.Editor editor = settings.globalData.getSharedPreferences("preference", 0).edit();
					editor.putBoolean("DRAGGABLE_MENU_DISPLAYED", settings.menuDisplayed);
					editor.putInt("INDEX_OF_SCALE_OF_DRAGGABLE_MENU", settings.scaleIndex);
					editor.putInt("TIME_BLOCK", settings.timeBlock);
					editor.putBoolean("IF_AUTO_PLUS_TIME_BLOCK", settings.autoTimeBlock);
					editor.putBoolean("PENCIL_SELECTED", settings.pencilSelected);
					editor.putBoolean("PEN_SELECTED", settings.penSelected);
					editor.putBoolean("CIRCLE_SELECTED", settings.circleSelected);
					editor.putBoolean("LINE_SELECTED", settings.lineSelected);
					editor.putBoolean("HANDWRITINGCURVE_SELECTED", settings.curveSelected);
					editor.putBoolean("PENCIL_HAS_FILLED_COLOR", settings.pencilFilled);
					editor.putBoolean("PEN_HAS_FILLED_COLOR", settings.penFilled);
					editor.putBoolean("CIRCLE_HAS_FILLED_COLOR", settings.circleFilled);
					editor.putBoolean("HANDWRITINGCURVE_HAS_FILLED_COLOR", settings.curveFilled);
					// commit writes synchronously before the result is set and the activity
					// finishes, so the values are saved by the time the caller receives result 31.
					editor.commit();

					// 保存后返回
					setResult(31);
					finish();
				}
				break;
		}
	}

	//=========================================================================================
	// 选择可拖拽菜单进行缩放(设置)
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which is the position of the tapped label, 0 to 4 in scaleLabels; the label updates at
		// once, but the setting itself waits for OK.
		this.scaleIndex = which;
		scaleDescriptionView.setText(scaleLabels[scaleIndex]);
	}

	//=========================================================================================
	@Override
	protected void onDestroy()
	{
		// super.onDestroy runs in both branches, but the banner is dismissed only when
		// shouldFinish is false, the only case in which onCreate showed it.
		if (shouldFinish)
			super.onDestroy();
		else
		{
			super.onDestroy();
			//释放广告占用的内存
			globalData.adBanners.dismiss();
		}
	}
}
