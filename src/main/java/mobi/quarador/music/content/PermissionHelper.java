/*
 * Checks and requests Android runtime permissions, then routes each request's answer to the given
 * receivers. hasPermissions and requestPermissions call straight through to the support library.
 * onRequestPermissionsResult splits the answer into granted and denied lists, notifies
 * PermissionCallbacks receivers, and runs their annotated methods only when nothing was denied.
 */
package mobi.quarador.music.content;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.permission.PermissionRequest;

/**
 * Runtime permission checks and requests. A request's result is handed back through
 * onRequestPermissionsResult, which reports to PermissionCallbacks receivers and, once every
 * permission is granted, runs their methods marked @PermissionRequest with that request code.
 */
public final class PermissionHelper {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private PermissionHelper() {
    }

    /**
     * Stops at the first permission not granted; with no permissions passed it returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity host, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    /**
     * permissions and grantResults are read as parallel arrays with matching indexes. An empty
     * answer leaves both lists empty, so no receiver hears anything.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                // Each callback gets only a non-empty list, so a mixed answer fires both callbacks
                // in turn.
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // This applies to every receiver, not only PermissionCallbacks ones: {CAMERA granted}
            // runs its methods, but {CAMERA granted, AUDIO denied} does not.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Walks the class and its superclasses up to, not including, Object, so inherited and
        // private annotated methods are found too.
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                PermissionRequest request = method.getAnnotation(PermissionRequest.class);
                // Methods that take parameters are skipped, since there is nothing to pass them.
                if (request != null && request.requestCode() == requestCode && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (ReflectiveOperationException e) {
                        // A reflection failure is rethrown unchecked, which aborts the remaining
                        // receivers.
                        throw new RuntimeException("cannot run " + method, e);
                    }
                }
            }
        }
    }
}
