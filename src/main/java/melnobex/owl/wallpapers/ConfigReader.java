/*
 * Reads the config_id integer from the context's resources and returns it unchanged.
 */
package melnobex.owl.wallpapers;

import android.content.Context;

public final class ConfigReader {
    public static int readConfigId(Context context) {
        return context.getResources().getInteger(R.integer.config_id);
    }
}
