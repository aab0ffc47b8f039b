/*
 * Maps layout ids to data-binding classes. A static table gives activity_photo_rotate the code 1,
 * and getDataBinder checks the root view's tag before building a PhotoRotateBinding. Layouts
 * missing from the table yield null. collectDependencies returns the base adapters mapper as its
 * one dependency.
 */
package com.brarario.android_notarization;

import android.databinding.ViewDataBinding;
import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import com.brarario.android_notarization.databinding.PhotoRotateBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
   /**
    * Holds one entry, so code 1 is the only code the binders below act on.
    */
   private static final SparseIntArray layoutCodes = new SparseIntArray(1);

   static {
      layoutCodes.put(R.layout.activity_photo_rotate, 1);
   }

   public List<DataBinderMapper> collectDependencies() {
      ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
      dependencies.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
      return dependencies;
   }

   public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
      // SparseIntArray.get returns 0 for a missing key, so any unregistered layoutId gives code 0
      // and falls through to the null return.
      int code = layoutCodes.get(layoutId);
      if(code > 0) {
         Object tag = view.getTag();
         if(tag == null) {
            throw new RuntimeException("view must have a tag");
         }

         if(code == 1) {
            // The tag must match exactly: a tag of "layout/activity_photo_rotate_1" throws here
            // rather than binding.
            if(!"layout/activity_photo_rotate_0".equals(tag)) {
               throw new IllegalArgumentException("The tag for activity_photo_rotate is invalid. Received: " + tag);
            }
            return new PhotoRotateBinding(component, view);
         }
      }

      return null;
   }

   public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
      // This form never builds a binding. It only rejects an untagged first view of a registered
      // layout, and otherwise returns null, including for null or empty arrays.
      if(views != null && views.length != 0 && layoutCodes.get(layoutId) > 0 && views[0].getTag() == null) {
         throw new RuntimeException("view must have a tag");
      } else {
         return null;
      }
   }
}
