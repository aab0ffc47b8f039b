/*
 * Declares the view fields and the listener slot used by PhotoRotateBinding, which supplies the
 * concrete views and implements setListener.
 */
package com.brarario.android_notarization.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brarario.android_notarization.activity.PhotoRotateActivity;

public abstract class PhotoRotateBindingBase extends ViewDataBinding {
  public final Button leftButton;
  public final ImageView photoImage;
  public final Button rightButton;
  /**
   * Assigned through setListener and read by the subclass's executeBindings when it wires both
   * buttons.
   */
  protected PhotoRotateActivity.PhotoRotateClickHandler mListener;
  protected PhotoRotateBindingBase(Object _bindingComponent, View _root,
      int _localFieldCount, View activityTitle, Button leftButton, ImageView photoImage,
      Button rightButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.leftButton = leftButton;
    this.photoImage = photoImage;
    this.rightButton = rightButton;
  }
  public abstract void setListener(PhotoRotateActivity.PhotoRotateClickHandler listener);
}
