/*
 * A TextView that always reports itself focused, so focus-driven behaviour such as marquee
 * scrolling keeps running even when another view holds input focus.
 */
package cn.en.personal.ypt.TinyCreator.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {

    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public boolean isFocused() {
        return true;
    }
}
