/*
 * Abstract binding for the list_items_channel layout. It exposes the root RelativeLayout and holds
 * three bindable variables: a Channel, a selected flag and a position. Subclasses implement the
 * setters for these variables. The static inflate and bind overloads all end in
 * ViewDataBinding.inflateInternal or bind with this layout's id, and they use DataBindingUtil's
 * default component when none is passed.
 */
package com.dalnolio.truedx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.model.Channel;

public abstract class ListItemsChannelBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout viewContainer;

  @Bindable
  protected Channel mChannel;

  @Bindable
  protected boolean mIsSelected;

  @Bindable
  protected Integer mPosition;

  /**
   * _localFieldCount sizes the observable-field slots; the concrete subclass passes 2, for the
   * channel's frequency and title.
   */
  protected ListItemsChannelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout viewContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.viewContainer = viewContainer;
  }

  public abstract void setChannel(@Nullable Channel channel);

  @Nullable
  public Channel getChannel() {
    // Null until setChannel has been called.
    return mChannel;
  }

  public abstract void setIsSelected(boolean isSelected);

  public boolean getIsSelected() {
    return mIsSelected;
  }

  public abstract void setPosition(@Nullable Integer position);

  @Nullable
  public Integer getPosition() {
    return mPosition;
  }

  @NonNull
  public static ListItemsChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplying the default component lets both the two-argument and four-argument paths reach the
    // same inflateInternal call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemsChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemsChannelBinding>inflateInternal(inflater, R.layout.list_items_channel, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemsChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemsChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root to
    // a container.
    return ViewDataBinding.<ListItemsChannelBinding>inflateInternal(inflater, R.layout.list_items_channel, null, false, component);
  }

  @NonNull
  public static ListItemsChannelBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemsChannelBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the module's mapper returns ListItemsChannelBindingImpl for this
    // layout when the root tag matches.
    return (ListItemsChannelBinding)bind(component, view, R.layout.list_items_channel);
  }
}
