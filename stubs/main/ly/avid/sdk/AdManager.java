// Stand-in for the uninstall call of the virtual-app container, which is not available here. It
// drops the package from the stand-in container ly.avid.container.AppContainer.
package ly.avid.sdk;

import ly.avid.container.AppContainer;

public class AdManager {

    /**
     * Uninstalls the package's APKs from the container; true when any were installed.
     */
    public static boolean uninstallAd(String pkg) {
        return AppContainer.uninstall(pkg);
    }
}
