package mobi.quarador.music.standard.mainView.viewHolder;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Toggles the holder's progress bar. The one-argument callback shows it, and both three-argument
 * callbacks hide it, whether a Bitmap or a cause arrives.
 */
public final class BoostHolder$1 extends com.b.a.b.f.c {
    final BoostHolder holder;

    public BoostHolder$1(BoostHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void a(View view) {
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void a(String uri, View view, Bitmap bitmap) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void a(String uri, View view, com.b.a.b.a.b cause) {
        holder.progressBar.setVisibility(View.GONE);
    }
}
