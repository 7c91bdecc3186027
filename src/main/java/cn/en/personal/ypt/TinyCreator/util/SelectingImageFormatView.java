/*
 * A button whose text is the chosen image format. Clicking offers the formats in a popup menu, or
 * in a list dialog below Honeycomb, and the pick becomes the button text. getSelectedFormat reads
 * that text back into a Bitmap.CompressFormat, so the text is the only selection state.
 * setPopupContext must be called before clicks open anything.
 */
package cn.en.personal.ypt.TinyCreator.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

public class SelectingImageFormatView extends Button
        implements DialogInterface.OnClickListener, View.OnClickListener {

    private Context popupContext = null;

    /**
     * Order matters: entry 0 is the initial text, and the list dialog reports picks by their index
     * into this array.
     */
    private String[] formats = new String[] {
            "png", "jpg"
    };

    public SelectingImageFormatView(Context context) {
        super(context);
        this.setText(formats[0]);
        this.setOnClickListener(this);
    }

    public void setPopupContext(Context c) {
        this.popupContext = c;
    }

    public SelectingImageFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setText(formats[0]);
        this.setOnClickListener(this);
    }

    public SelectingImageFormatView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        this.setText(formats[0]);
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until setPopupContext supplies a context.
        if(popupContext != null) {
            // PopupMenu exists only from API 11 (Honeycomb), so older devices fall back to the
            // dialog.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                PopupMenu popupMenu = new PopupMenu(popupContext, this);
                for(String format : this.formats) {
                    popupMenu.getMenu().add(format);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The menu item's title is the format string itself, so it can be set
                        // directly.
                        SelectingImageFormatView.this.setText(item.getTitle());
                        return true;
                    }

                });
                popupMenu.show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(popupContext);
                builder.setItems(this.formats, this);
                builder.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indices outside the array are ignored, leaving the current text unchanged.
        if(which >= 0 && which < this.formats.length) {
            this.setText(this.formats[which]);
        }
    }

    public Bitmap.CompressFormat getSelectedFormat() {
        // Any text other than "jpg", including the initial "png", yields PNG.
        if(this.getText().toString().contentEquals("jpg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        else {
            return Bitmap.CompressFormat.PNG;
        }
    }
}
