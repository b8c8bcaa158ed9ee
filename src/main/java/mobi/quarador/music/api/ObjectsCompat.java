package mobi.quarador.music.api;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

/**
 * 判断相等或计算hash值的方法要求API>=19，提供该方法是为了兼容API<19
 */

public final class ObjectsCompat {

    /**
     * 比较两个对象是否相等
     *
     * @param a 对象
     * @param b 对象
     * @return true: 相等；false: 不相等
     */
    public static boolean safeEquals(Object a, Object b) {
        // java.util.Objects exists only from API 19. Older devices use the equivalent null-safe
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.equals(a, b);
        } else {
            return a == b || (a != null && a.equals(b));
        }
    }

    /**
     * 计算hash值
     *
     * @param values values对象是否为空等验证应该自行处理
     * @return hash值
     */
    public static int safeHash(Object... values) {
        // Objects.hash delegates to Arrays.hashCode, so both branches give the same value. A null
        // array hashes to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(values);
        } else {
            return Arrays.hashCode(values);
        }
    }
}
