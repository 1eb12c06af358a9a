// Stand-in for the ad network, which is not rebuilt here: it serves no ad and leaves the
// container empty.
package melnobex.owl.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void loadAd(Activity activity, LinearLayout container) {
    }
}
