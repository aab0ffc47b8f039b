/*
 * Keeps one process-wide manager over three info sources keyed 1, 2 and 4. load asks the sources
 * in key order and returns the first result whose value passes validation, or else a new empty
 * result. report takes that result and sets the given value. It replaces any invalid ids with ones
 * read from the app context, stamps the current time and hands the same object to every source.
 */
package app.info;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceInfoManager {
    /**
     * Created lazily under the class lock in getInstance, so after the first call any later
     * context argument is ignored.
     */
    private static DeviceInfoManager instance = null;
    private Context appContext = null;
    private Map<Integer, InfoSource> providers = null;

    private DeviceInfoManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.providers = new HashMap<>(3);
        this.providers.put(1, new PrimaryInfoSource(context));
        this.providers.put(2, new SecondaryInfoSource(context));
        this.providers.put(4, new TertiaryInfoSource(context));
    }

    public static synchronized DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoManager(context);
        }
        return instance;
    }

    public final void report(String value) {
        InfoResult result = load();
        result.value = value;
        if (!InfoUtils.isValidId(result.primaryId)) {
            result.primaryId = InfoUtils.getPrimaryId(this.appContext);
        }
        if (!InfoUtils.isValidId(result.secondaryId)) {
            result.secondaryId = InfoUtils.getSecondaryId(this.appContext);
        }
        result.timestamp = System.currentTimeMillis();
        // HashMap iteration order is unspecified, so sources are written in no fixed order, unlike
        // the fixed 1, 2, 4 read order in load.
        for (Map.Entry<Integer, InfoSource> entry : this.providers.entrySet()) {
            entry.getValue().apply(result);
        }
    }

    public final InfoResult load() {
        return firstValid(new ArrayList<>(Arrays.asList(1, 2, 4)));
    }

    // Returns the first stored result whose value is valid, or an empty result.
    private InfoResult firstValid(List<Integer> keys) {
        if (keys != null && keys.size() >= 0) {
            for (Integer key : keys) {
                InfoSource infoSource = this.providers.get(key);
                if (infoSource != null) {
                    InfoResult result = infoSource.fetch();
                    if (result != null && InfoUtils.isValidValue(result.value)) {
                        return result;
                    }
                }
            }
        }
        return new InfoResult();
    }
}
