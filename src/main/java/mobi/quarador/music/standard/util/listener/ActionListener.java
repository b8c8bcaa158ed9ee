/*
 * Callback contract for integer status changes and events carrying keyed argument maps.
 */
package mobi.quarador.music.standard.util.listener;

import java.util.HashMap;

public interface ActionListener {

    void onStatusChanged(int status);

    void onEvent(BoostEvent event, HashMap<String, Object> args);
}
