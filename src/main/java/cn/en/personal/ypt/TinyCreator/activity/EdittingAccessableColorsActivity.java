/*
 * Lets the user edit the palette of selectable colours, which is held in a ColorsEditorView inside
 * a horizontal scroll view. Add-left and add-right insert the inverse of the selected colour next
 * to it, and delete removes the selected colour but keeps at least one. The colour picker replaces
 * the selected colour. OK saves the editor's colours through ColorPalette; Cancel finishes without
 * saving.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.ColorsEditorView;
import cn.en.personal.ypt.TinyCreator.util.colorpickerview.ColorPickerView;

import app.drawing.BaseActivity;
import app.drawing.ColorPalette;
import app.drawing.ConfigManager;
import app.drawing.MiscUtils;

public class EdittingAccessableColorsActivity extends BaseActivity implements View.OnClickListener, ColorPickerView.ColorListener {
	
	private ColorsEditorView colorsEditor;
	private Button addLeftButton;
	private Button deleteButton;
	private Button addRightButton;
	private Button okButton;
	private Button cancelButton;
	private GlobalData globalData;
	/**
	 * Set by the first picker callback, which is ignored.
	 */
	private boolean firstPickDone = false;
	private ColorPickerView colorPicker;
	private HorizontalScrollView colorsScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldFinish) {
			finish();
			return;
		}
		setContentView(R.layout.activity_editting_accessable_colors);
		globalData = GlobalData.getInstance();
		if (globalData == null || (!globalData.isReady())) {
			// No banner was shown, so onDestroy skips its teardown.
			shouldFinish = true;
			finish();
			return;
		}
		colorsScroll = (HorizontalScrollView) findViewById(R.id.id_HorizontalScrollViewOfColorsEditorView_activity_editting_accessable_colors);
		
		colorsEditor = (ColorsEditorView) findViewById(R.id.id_AccessableColorsDisplayer_activity_editting_accessable_colors);
		addLeftButton = (Button) findViewById(R.id.id_btn_AddAColorInLeft_activity_editting_accessable_colors);
		deleteButton = (Button) findViewById(R.id.id_btn_DeleteSelectedColor_activity_editting_accessable_colors);
		addRightButton = (Button) findViewById(R.id.id_btn_AddAColorInRight_activity_editting_accessable_colors);
		okButton = (Button) findViewById(R.id.id_btn_Ok_activity_editting_accessable_colors);
		cancelButton = (Button) findViewById(R.id.id_btn_Cancle_activity_editting_accessable_colors);
		colorPicker = (ColorPickerView) findViewById(R.id.id_ColorPickerView_activity_editting_accessable_colors);
		
		// The editor starts from the palette's current colours; nothing is written back until OK.
		colorsEditor.setColors(ColorPalette.copyColors());
		colorPicker.setColorListener(this);
		
		addLeftButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		addRightButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// 设置底部广告
		globalData.adBanners.showInActivity(this, 
    			R.id.id_LinearLayout_AdBanner_activity_editting_accessable_colors,
    			ConfigManager.ModeIds.MODE_D);
	}
	
	@Override
	public void onClick(View v) {
		if (v == addLeftButton) {
			// Adding is refused only once there are more than 60 colours, so the list can reach
			// 61.
			if (colorsEditor.colors.size() > 60) {
				colorsEditor.globalData.showMessage(R.string.ColorsCountIsTooMany_activity_editting_accessable_colors);
			}
			else {
				// The new inverted colour takes selectedIndex and pushes the selected one right.
				// selectedIndex is left as is, so the new colour becomes the selected one.
				int focusColor = colorsEditor.colors.elementAt(colorsEditor.selectedIndex);
				colorsEditor.colors.add(colorsEditor.selectedIndex, MiscUtils.invertColor(focusColor));
				colorsEditor.requestLayout();
				colorsEditor.invalidate();
			}
		}
		else if (v == addRightButton) {
			boolean needToScroll = false;
			if (colorsEditor.colors.size() > 60) {
				colorsEditor.globalData.showMessage(R.string.ColorsCountIsTooMany_activity_editting_accessable_colors);
			}
			else {
				int focusColor = colorsEditor.colors.elementAt(colorsEditor.selectedIndex);
				// Appends when the last colour is selected, otherwise inserts just after it.
				// selectedIndex is then moved onto the new colour.
				if (colorsEditor.selectedIndex == colorsEditor.colors.size() - 1) {
					colorsEditor.colors.add(MiscUtils.invertColor(focusColor));
				}
				else {
					colorsEditor.colors.add(colorsEditor.selectedIndex + 1, MiscUtils.invertColor(focusColor));
				}
				colorsEditor.selectedIndex++;
				colorsEditor.requestLayout();
				colorsEditor.invalidate();
				needToScroll = true;
			}
			if (needToScroll) {
				// Scrolls one colour-rect width so the view follows the selection that moved
				// right.
				colorsScroll.scrollBy(colorsEditor.getEachColorRectWidth(), 0);
			}
		}
		else if (v == deleteButton) {
			// The last remaining colour cannot be deleted, so the palette never becomes empty.
			if (colorsEditor.colors.size() == 1) {
				colorsEditor.globalData.showMessage(R.string.AtLeastExistOneColor_activity_editting_accessable_colors);
			}
			else {
				colorsEditor.colors.remove(colorsEditor.selectedIndex);
				// Keeps the index in range after removing the last entry. For example, with 3
				// colours and index 2, index 1 is selected after the delete.
				if (colorsEditor.selectedIndex > colorsEditor.colors.size() - 1) {
					colorsEditor.selectedIndex = colorsEditor.colors.size() - 1;
				}
				colorsEditor.requestLayout();
				colorsEditor.invalidate();
			}
		}
		else if (v == okButton) {
			ColorPalette.saveColors(colorsEditor.getColors());
			finish();
		}
		else if (v == cancelButton) {
			finish();
		}
	}

	@Override
	public final void onColorSelected(int color) {
		// The first colour the picker reports does not overwrite the selected colour; every later
		// pick does.
		if (!firstPickDone) {
			firstPickDone = true;
		}
		else {
			colorsEditor.setFocusColor(color);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (shouldFinish) {
			super.onDestroy();
			return;
		}
		// Both early returns in onCreate set shouldFinish before any banner is shown, so only this
		// path releases the banner.
		super.onDestroy();
		globalData.adBanners.dismiss();
	}

}
