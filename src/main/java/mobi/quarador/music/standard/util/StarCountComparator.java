/*
 * Orders SuperStarBean elements by star count for sortSuperstars. The constructor flag swaps the
 * operands, so false sorts highest first and true lowest first.
 */
package mobi.quarador.music.standard.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;

import mobi.quarador.music.standard.model.SuperStarBean;

final class StarCountComparator implements Comparator {

    final boolean descending;
    final boolean sortByName;

    StarCountComparator(boolean descending) {
        this.descending = descending;
        this.sortByName = false;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        // Elements must be SuperStarBean or the cast throws. With descending false, v2 - v1 puts
        // larger counts first; swapping the operands reverses that.
        SuperStarBean p1 = (SuperStarBean) (descending ? o2 : o1);
        SuperStarBean p2 = (SuperStarBean) (descending ? o1 : o2);

        int v1 = p1.starCount;
        int v2 = p2.starCount;
        if (sortByName && v1 == v2
            && !TextUtils.isEmpty(p1.getUserName()) && !TextUtils.isEmpty(p2.getUserName())) {
            // Equal star counts: order by name, case-insensitively first
            String lc1 = p1.getUserName().toLowerCase();
            String lc2 = p2.getUserName().toLowerCase();
            if (lc1.equals(lc2)) {
                lc1 = p1.getUserName();
                lc2 = p2.getUserName();
            }
            String[] names = new String[]{lc1, lc2};
            Arrays.sort(names);
            if (names[0].equals(lc1)) {
                return -1;
            }
            return 1;
        }
        return v2 - v1;
    }
}
