/*
 * Shows the name, author-style name and introduction of a BD file taken from the launching
 * Intent's extras, either read-only or for editing before a save. The isShowing extra picks the
 * mode. Showing removes the author-name field from the layout and disables the other two. Editing
 * requires a ready GlobalData and otherwise closes at once. OK requires a non-empty file name and
 * returns the three texts with result 33, while Cancel returns 34 with no data.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.AlwaysMarqueeTextView;

import app.drawing.BaseActivity;
import app.drawing.ConfigManager;
import app.drawing.MiscUtils;

//=================================================================================================
public class ShowingOrEdittingBDFileAbstractActivity extends BaseActivity implements View.OnClickListener
{
	//-----------------------------------------------------------------------------------------
	private EditText bdFileNameEdit;             // 闯关壁纸名字文本框
	private EditText authorNameEdit;             // 按原创作者及专辑的形式命名的名字文本框
	private EditText introductionEdit;           // 闯关壁纸文件简介文本框

	//=========================================================================================
	// 最多能存放多少个字符的按原创作者及专辑的形式命名的名字
	private final int authorNameMaxLength = 36;
	// 最多能存放多少个字符的闯关壁纸文件简介
	private final int introductionMaxLength = 260;
	// 按原创作者及专辑的形式命名的名字的长度过滤器
	private InputFilter[] authorNameFilters = {new InputFilter.LengthFilter(authorNameMaxLength)};
	// 闯关壁纸文件简介的长度过滤器
	private InputFilter[] introductionFilters = {new InputFilter.LengthFilter(introductionMaxLength)};

	//=========================================================================================
	public ShowingOrEdittingBDFileAbstractActivity()
	{
		super();
	}

	//=========================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (shouldFinish)
			finish();
		else
		{
			setContentView(R.layout.activity_showing_or_editting_bdfile_abstract);

			// 设置按钮事件
			findViewById(R.id.id_btn_Ok_activity_showing_or_editting_bdfile_abstract).setOnClickListener(this);       // "确定"按钮
			findViewById(R.id.id_btn_Cancle_activity_showing_or_editting_bdfile_abstract).setOnClickListener(this);   // "取消"按钮

			// 获取文本框实例
			bdFileNameEdit = (EditText) findViewById(R.id.id_edittext_BDFileName_activity_showing_or_editting_bdfile_abstract);      // 闯关壁纸名字文本框
			authorNameEdit = (EditText) findViewById(R.id.id_edittext_AuthorName_activity_showing_or_editting_bdfile_abstract);      // 按原创作者及专辑的形式命名的名字文本框
			introductionEdit = (EditText) findViewById(R.id.id_edittext_Introduction_activity_showing_or_editting_bdfile_abstract);      // 闯关壁纸文件简介文本框

			// 以下设置数据及事件===========================================================================
			// 获取参数
			Bundle bundle = getIntent().getExtras();
			((AlwaysMarqueeTextView) findViewById(R.id.id_textview_all_authors_activity_showing_or_editting_bdfile_abstract)).setText(
				bundle.getString("formatedAllAuthorNames"));                           // 显示"所有作者"文本框
			// The extras keys read here, BDFileName, authorName and introduction, are the same
			// keys the OK branch writes back, so the caller uses one set of names in both
			// directions.
			bdFileNameEdit.setText(bundle.getString("BDFileName"));                    // 显示闯关壁纸名字
			authorNameEdit.setText(bundle.getString("authorName"));                    // 显示按原创作者及专辑的形式命名的名字
			// The length filters are installed after these setText calls, so incoming text longer
			// than 36 or 260 characters is shown whole; only later edits are capped.
			introductionEdit.setText(bundle.getString("introduction"));                // 显示闯关壁纸文件简介

			// 文件名输入监听
			bdFileNameEdit.addTextChangedListener(MiscUtils.createFileNameWatcher());
			// 限制按原创作者及专辑的形式命名的名字的输入长度
			this.authorNameEdit.setFilters(authorNameFilters);
			// 限制闯关壁纸文件简介的输入长度
			this.introductionEdit.setFilters(introductionFilters);

			// 判断是查看闯关壁纸文件,还是自己保存,顺便设置一下是否允许编辑
			if (bundle.getBoolean("isShowing"))  // 查看闯关壁纸文件
			{
				// "按原创作者及专辑的形式命名的名字"文本框不显示
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.LinerLayout_activity_showing_or_editting_bdfile_abstract);
				// Removing the view only takes it out of the layout; authorNameEdit still holds
				// the text set from the extras, so OK in this mode returns that text unchanged.
				viewGroup.removeView(authorNameEdit);

				// 设置不允许编辑
				bdFileNameEdit.setEnabled(false);
				introductionEdit.setEnabled(false);
			}
			else
			{
				GlobalData globalData = GlobalData.getInstance();
				// This readiness check runs only in editing mode; showing mode goes straight on to
				// the banner.
				if (null == globalData || false == globalData.isReady())    // 全局数据不可用则退出
				{
					shouldFinish = true;    // onDestroy then releases no banner
					finish();
					return;
				}
			}

			// 初始化广告
			ViewGroup adContainer = (ViewGroup) findViewById(R.id.id_LinearLayout_AdBanner_activity_showing_or_editting_bdfile_abstract);
			GlobalData.getInstance().adBanners.showInGroup(this, adContainer, ConfigManager.ModeIds.MODE_F);
			// 以上设置数据及事件===========================================================================
		}
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.id_btn_Ok_activity_showing_or_editting_bdfile_abstract:    // "确定"按钮: 先把闯关壁纸文件名传送到主界面,然后返回
				// 检测闯关壁纸文件名是否设存在
				if (bdFileNameEdit.getText().toString().length() == 0)
				{
					GlobalData.getInstance().showMessage(R.string.PleaseTypeInFileName);
					return;
				}

				// 即将返回的意图
				Intent it = new Intent();
				// Only the file name must be non-empty, as checked above; the author name and
				// introduction may be returned as empty strings.
				it.putExtra("BDFileName", bdFileNameEdit.getText().toString());      // 闯关壁纸名字
				it.putExtra("authorName", authorNameEdit.getText().toString());      // 按原创作者及专辑的形式命名的名字
				it.putExtra("introduction", introductionEdit.getText().toString());      // 闯关壁纸文件简介

				// Result 33 carries this Intent as data, while 34 below carries none, so a caller
				// can rely on these extras only for 33.
				setResult(33, it);  // 设置结果(向父Activity中转数据)
				finish();
				break;
			case R.id.id_btn_Cancle_activity_showing_or_editting_bdfile_abstract:  // "取消"按钮: 直接返回
				setResult(34);
				finish();
				break;
		}
	}

	//=========================================================================================
	@Override
	protected void onDestroy()
	{
		// super.onDestroy runs either way; the banner is dismissed only when shouldFinish is
		// false, which excludes the case where onCreate closed early.
		if (shouldFinish)
			super.onDestroy();
		else
		{
			super.onDestroy();
			//释放广告占用的内存
			GlobalData.getInstance().adBanners.dismiss();
		}
	}
}
