package mobi.quarador.music.standard.util.extendobject;

import java.util.HashMap;

public final class ParamMap extends HashMap {
    public ParamMap putParam(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Every put requires a String key, so a non-String key throws ClassCastException.
     */
    @Override
    public Object put(Object key, Object value) {
        return super.put((String) key, value);
    }
}
