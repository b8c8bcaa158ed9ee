/*
 * Holds one fixed cache path, default_articons under the app cache's stickers folder, resolved
 * when the class loads.
 */
package mobi.quarador.music.standard.articon;

import java.io.File;

import mobi.quarador.music.standard.application.SysApplication;

public class ArticonDefaults {

    private static final String logTag = "e";
    public static final File defaultDir = new File(SysApplication.getAppContext().getCacheDir() + "/stickers", "default_articons");

}
