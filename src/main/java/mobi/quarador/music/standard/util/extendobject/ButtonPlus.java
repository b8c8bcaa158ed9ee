/*
 * A Button that sets its typeface from the custom font attribute in XML, combined with the
 * android:textStyle value it reads itself.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import quarador.android.a637.R;

public class ButtonPlus extends Button {

	public ButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		String fontName = typedArray.getString(0);
        int textStyle = 0;
        if(attrs!=null) {
            String ts = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            // The raw XML value is parsed with Integer.decode, which accepts the hexadecimal form.
            // For example "0x1" becomes 1, which is bold. An empty or missing value gives normal.
            textStyle = ts!=null && !TextUtils.isEmpty(ts) ? Integer.decode(ts) : Typeface.NORMAL;
        }
		TypefaceUtil.applyTypeface(this, fontName, textStyle, context);
		typedArray.recycle();
	}
}
