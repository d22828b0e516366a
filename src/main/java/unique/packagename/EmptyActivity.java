/*
 * Activity with no behavior beyond what ActivityUtils supplies.
 */
package unique.packagename;

import app.core.ActivityUtils;

public class EmptyActivity extends ActivityUtils {

}
