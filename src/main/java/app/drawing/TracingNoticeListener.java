/*
 * Handles Ok on the one-time tracing-image notice. It stores the NOTIFIED_TRACING_IMG flag, then
 * replays the saved id through performAction, which now finds the flag set and opens the image
 * picker.
 */
package app.drawing;

import android.content.Context;
import android.content.DialogInterface;

final class TracingNoticeListener implements DialogInterface.OnClickListener
{
  final ShapeMenuHandler shapeMenuHandler;

  TracingNoticeListener(ShapeMenuHandler shapeMenuHandler, int id)
  {
    this.shapeMenuHandler = shapeMenuHandler;
    this.actionId = id;
  }

  private int actionId;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.shapeMenuHandler.globalData.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putBoolean("NOTIFIED_TRACING_IMG", true).commit();
    this.shapeMenuHandler.performAction(this.actionId);
  }
}
