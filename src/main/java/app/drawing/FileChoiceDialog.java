/*
 * Builds an alert dialog that lists, as single-choice items, the names in parentDir ending with
 * the given suffix, and reports the result through FileChosenListener. Tapping a list item only
 * records its index. Pressing any button calls the listener with that button's code and the chosen
 * name, or with null if nothing was picked.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.en.personal.ypt.TinyCreator.R;

import java.io.File;

/**
 * 单选框，能单选一个文件。
 */
public final class FileChoiceDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
    
    private int selectedIndex;
    private String[] fileNames;
    private FileChosenListener listener;
    
    public interface FileChosenListener
    {
        public void onFileChosen(int which, String filename);
    }
    
    /**
     * @param neutralButtonText 按钮文字，为null则不显示该按钮
     */
    public FileChoiceDialog(Context context, String title,
            String neutralButtonText, String parentDir, String suffixFilter,
            FileChosenListener listener)
    {
        super(context);
        this.listener = listener;
        // -1 marks that no item has been chosen yet. The list below also starts with nothing
        // checked.
        selectedIndex = -1;
        File searchPath = new File(parentDir);
        fileNames = searchPath.list(new SuffixFilter(suffixFilter)); // 这里可能返回null 
        setTitle(title);
        setSingleChoiceItems(fileNames, -1, this);
        if(neutralButtonText != null)
        {
            setNeutralButton(neutralButtonText, this);
        }
        setPositiveButton(R.string.Ok_common_string, this);
        setNegativeButton(R.string.Cancle_common_string, this);
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // List items report indexes from 0 up, while dialog buttons report negative constants, so
        // the sign tells them apart.
        if(which >= 0) // 选择了单选钮
        {
            selectedIndex = which;
        }
        else
        {
            if(selectedIndex >= 0)
            {
                listener.onFileChosen(which, fileNames[selectedIndex]);
            }
            else
            {
                listener.onFileChosen(which, null); // 不管是点击"按钮"还是"取消"都调用这个，把具体处理让用户来做，包括没有选文件怎么办
            }
        }
    }
}
