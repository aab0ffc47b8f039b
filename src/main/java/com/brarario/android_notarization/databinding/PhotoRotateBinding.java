/*
 * Wires a click handler into the photo-rotate screen's views. The constructors map the inflated
 * tree into five slots and hand the buttons and image to PhotoRotateBindingBase. setListener and
 * invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings later clears those
 * bits and installs one shared ClickDelegate on both buttons.
 */
package com.brarario.android_notarization.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.activity.PhotoRotateActivity;

public class PhotoRotateBinding extends PhotoRotateBindingBase  {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Views looked up by id land in slots 3 and 4 of the mapped array; slots 0 to 2 hold the root
     * layout and the two buttons.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.activity_title, 3);
        viewIdMap.put(R.id.photo_rotate_img, 4);
    }
    // views
    private final LinearLayout rootLayout;
    private ClickDelegate clickListener;
    /**
     * Bit 0x1 marks a new listener and 0x2 a full invalidation; -1 sets every bit, so the first
     * pass binds everything.
     */
    private long mDirtyFlags = -1L;

    public PhotoRotateBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewIdMap));
    }
    private PhotoRotateBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[3]
            , (Button) bindings[1]
            , (ImageView) bindings[4]
            , (Button) bindings[2]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.leftButton.setTag(null);
        this.rightButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under the lock means a setListener during this pass sets a fresh
        // bit and gets its own rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PhotoRotateActivity.PhotoRotateClickHandler listener = mListener;
        android.view.View.OnClickListener androidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null listener leaves the click listener null, which clears both buttons;
                // otherwise the one cached ClickDelegate is repointed at the current listener.
                if (listener != null) {
                    // read listener::onClick
                    androidViewViewOnClickListener = (((clickListener == null) ? (clickListener = new ClickDelegate()) : clickListener).withListener(listener));
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.leftButton.setOnClickListener(androidViewViewOnClickListener);
            this.rightButton.setOnClickListener(androidViewViewOnClickListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setListener(PhotoRotateActivity.PhotoRotateClickHandler Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, but either bit passes the 0x3 test in executeBindings, so a
                // pending listener is still applied.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    public static class ClickDelegate implements android.view.View.OnClickListener{
        private PhotoRotateActivity.PhotoRotateClickHandler listener;

        public ClickDelegate withListener(PhotoRotateActivity.PhotoRotateClickHandler listener) {
            this.listener = listener;
            return listener == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.listener.onClick(view);
        }
    }
}
