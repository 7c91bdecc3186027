/*
 * Base for value listeners, giving each one the shared GlobalData instance.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public abstract class BaseDataHolder implements BaseDrawTool.ValueListener {
	protected static GlobalData globalData = GlobalData.getInstance();
}
