// Stand-in for the data-binding runtime's android.databinding.DataBindingUtil (only the members the app calls).
package android.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {

    /**
     * Sets the layout as the activity's content and returns its binding, made by the app's
     * DataBinderMapperImpl (in the application's package) or one of its dependencies; null when
     * none binds the layout.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View[] roots = new View[content.getChildCount()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = content.getChildAt(i);
        }
        List<DataBinderMapper> mappers = new ArrayList<DataBinderMapper>();
        mappers.add(appMapper(activity));
        for (int i = 0; i < mappers.size(); i++) {
            DataBinderMapper mapper = mappers.get(i);
            ViewDataBinding binding = roots.length == 1 ? mapper.getDataBinder(null, roots[0], layoutId)
                    : mapper.getDataBinder(null, roots, layoutId);
            if (binding != null) {
                return (T) binding;
            }
            mappers.addAll(mapper.collectDependencies());
        }
        return null;
    }

    private static DataBinderMapper appMapper(Activity activity) {
        try {
            return (DataBinderMapper) Class.forName(activity.getPackageName() + ".DataBinderMapperImpl")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No DataBinderMapperImpl in " + activity.getPackageName(), e);
        }
    }
}
