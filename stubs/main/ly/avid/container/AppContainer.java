// Stand-in for the virtual-app container that installs and runs a game's APK, which is not
// available here. It keeps an in-memory set of installed APK paths; an APK belongs to the package
// named by the path segment before "files", as in <root>/<pkg>/files/game/<file>.
package ly.avid.container;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AppContainer {

    private static final Set<String> installedPaths = new HashSet<String>();

    /**
     * Would warm the container up for the package; the stand-in has nothing to prepare.
     */
    public static synchronized void prepare(String pkg) {
        // nothing to prepare
    }

    /**
     * True when the APK at this path is installed.
     */
    public static synchronized boolean isPackageInstalled(String apkPath) {
        return installedPaths.contains(apkPath);
    }

    /**
     * Installs the APK when the file exists; false otherwise.
     */
    public static synchronized boolean install(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        installedPaths.add(apkPath);
        return true;
    }

    /**
     * True when an installed APK belongs to the package.
     */
    public static synchronized boolean launch(String pkg) {
        for (String path : installedPaths) {
            if (packageOf(path).equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the package's APKs (for ly.avid.sdk.AdManager); true when any were dropped.
     */
    public static synchronized boolean uninstall(String pkg) {
        boolean dropped = false;
        Iterator<String> it = installedPaths.iterator();
        while (it.hasNext()) {
            if (packageOf(it.next()).equals(pkg)) {
                it.remove();
                dropped = true;
            }
        }
        return dropped;
    }

    /**
     * The path segment before the last "files" segment, or "" when there is none.
     */
    private static String packageOf(String apkPath) {
        String[] segments = apkPath.split("/");
        for (int i = segments.length - 2; i > 0; i--) {
            if ("files".equals(segments[i])) {
                return segments[i - 1];
            }
        }
        return "";
    }
}
