/*
 * An AppCompatTextView that applies the font_type asset font when created from XML, keeping the
 * numeric android:textStyle value as the style. In the layout editor's preview, this step is
 * skipped.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import quarador.android.a637.R;

public class TypefaceTextView extends AppCompatTextView {
    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // isInEditMode is true in layout previews, where the font is not loaded.
        if (!isInEditMode()) {
            int style = 0;
            if (attrs != null) {
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (!TextUtils.isEmpty(textStyle)) {
                    // An absent or empty attribute leaves style at 0, the normal style.
                    style = (int) Integer.decode(textStyle);
                }
            }
            TypefaceUtil.applyTypeface(this, context.getString(R.string.font_type), style, context);
        }
    }
}
