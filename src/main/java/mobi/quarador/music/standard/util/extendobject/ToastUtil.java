/*
 * Builds toasts from the custom_toast layout, with the given text placed in its R.id.text view.
 * The caller must call show() on the returned Toast.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import quarador.android.a637.R;

public final class ToastUtil {
    public static Toast makeToast(Context ctx, CharSequence sequence, int duration) {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so its root takes no layout params from a
        // container.
        View view = layoutInflater.inflate(R.layout.custom_toast, null);
        TextView txt = (TextView) view.findViewById(R.id.text);
        txt.setText(sequence);

        Toast toast = new Toast(ctx);
        // The toast sits at the bottom, raised 100 pixels above the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }

    public static Toast makeToastFromResource(Context ctx, int resId, int duration) throws Resources.NotFoundException {
        // getText throws Resources.NotFoundException for an unknown id. This happens before any
        // view is inflated.
        return makeToast(ctx, ctx.getResources().getText(resId), duration);
    }
}
