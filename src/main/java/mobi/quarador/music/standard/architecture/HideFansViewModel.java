/*
 * Keeps the set of hidden user ids in LiveData and mirrors it as JSON under "hideFans" in the
 * default SharedPreferences. The constructor loads it once; hideFan and unhideFan edit that same
 * set in place and then save it, so callers of getHiddenFans see the change before the posted
 * value arrives.
 */
package mobi.quarador.music.standard.architecture;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.Set;

public final class HideFansViewModel extends AndroidViewModel {

    public final MutableLiveData<Set<Long>> hiddenFans = new MutableLiveData<>();

    public HideFansViewModel(Application application) {
        super(application);

        String json = PreferenceManager.getDefaultSharedPreferences(application).getString("hideFans", null);

        if (!TextUtils.isEmpty(json)) {
            hiddenFans.setValue(new Gson().fromJson(json, new TypeToken<Set<Long>>() {
            }.getType()));
        }

        // Covers both a missing preference and JSON that Gson turns into null, so the value is not
        // null after construction.
        if (hiddenFans.getValue() == null) {
            hiddenFans.setValue(new HashSet<Long>());
        }
    }

    public final Set<Long> getHiddenFans() {
        return hiddenFans.getValue();
    }

    private void saveHiddenFans(Set<Long> hiddenFans) {
        if (hiddenFans == null) {
            return;
        }

        this.hiddenFans.postValue(hiddenFans);
        // apply writes to disk in the background; the in-memory set is already updated by then.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                .putString("hideFans", new Gson().toJson(hiddenFans)).apply();
    }

    public final void hideFan(long userId) {
        // Ids of zero or below are ignored.
        if (userId <= 0) {
            return;
        }

        Set<Long> hiddenFans = getHiddenFans();

        if (hiddenFans == null) {
            hiddenFans = new HashSet<>();
        }

        hiddenFans.add(userId);

        saveHiddenFans(hiddenFans);
    }

    public final void unhideFan(long userId) {
        if (userId <= 0) {
            return;
        }

        Set<Long> hiddenFans = getHiddenFans();

        if (hiddenFans == null) {
            return;
        }

        // Removing an id that is not in the set still rewrites the preference.
        hiddenFans.remove(userId);

        saveHiddenFans(hiddenFans);
    }
}
