/*
 * Keeps the user's heart balance as a decimal string under "Hearts" in the default
 * SharedPreferences and shows it through LiveData as whole-number text rounded toward zero. The
 * getters read preferences again on every call, so the stored string, not the LiveData, holds the
 * exact amount.
 */
package mobi.quarador.music.standard.architecture;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.preference.PreferenceManager;

import java.math.BigDecimal;

public class CreditViewModel extends AndroidViewModel {

    public MutableLiveData<String> hearts;
    private Context context;

    public CreditViewModel(Application app) {
        super(app);
        context = app.getApplicationContext();

        if (hearts == null) {
            hearts = new MutableLiveData<>();

            String s = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Hearts", "0");

            // setValue runs synchronously, so this ViewModel must be created on the main thread; a
            // stored "12.75" shows as "12".
            hearts.setValue(new BigDecimal(s).setScale(0, BigDecimal.ROUND_DOWN).toString());
        }
    }

    public final void setHearts(double hearts) {
        if (hearts >= 0) {
            // Negative amounts are dropped without any change. Double.toString can give exponent
            // form, e.g. "1.0E7", which BigDecimal still parses and shows as "10000000".
            PreferenceManager.getDefaultSharedPreferences(context).edit().
                    putString("Hearts", Double.toString(hearts)).commit();
            // postValue, unlike the constructor's setValue, lets this be called from any thread.
            this.hearts.postValue(new BigDecimal(Double.toString(hearts)).setScale(0, BigDecimal.ROUND_DOWN).toString());
        }
    }

    public final String getHeartsText() {
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("Hearts", "0");
        return new BigDecimal(s).setScale(0, BigDecimal.ROUND_DOWN).toString();
    }

    public final BigDecimal getHeartsDecimal() {
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("Hearts", "0");
        return new BigDecimal(s);
    }
}
