// Stand-in for the data-binding runtime's android.databinding.DataBinderMapper (only the members the app calls).
package android.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/** Makes the binding of a layout it knows, or returns null; DataBindingUtil also asks its dependencies. */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
