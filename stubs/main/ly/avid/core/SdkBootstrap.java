// Stand-in for the bootstrap of the virtual-app container, which is not available here. The
// container stand-in (ly.avid.container.AppContainer) needs no set-up, so install does nothing.
package ly.avid.core;

import android.content.Context;

public class SdkBootstrap {

    /**
     * Would hook the container into the process; the stand-in container needs nothing.
     */
    public static void install(Context context) {
        // nothing to set up
    }
}
