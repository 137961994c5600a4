package resources;

import com.alrorio.qyj.R;

/**
 * The resource ids that the bridges read, kept apart from the generated R class.
 */
public final class ResourceIds {
    public static final int appName = R.string.app_name;
    public static final int qqAppId = R.string.qq_app_id;
    public static final int qqCallbackScheme = R.string.qq_callback_scheme;

    private ResourceIds() {
    }
}
