/*
 * Callback for an articon file picked in the panel, with a Context.
 */
package mobi.quarador.music.standard.articon;

import android.content.Context;

import java.io.File;

public interface ArticonSelectListener{
    public void onArticonSelected(Context context, File file);
}
