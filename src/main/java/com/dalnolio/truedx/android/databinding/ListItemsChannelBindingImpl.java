/*
 * Pushes a Channel's frequency and title, and the selected flag, into a ChannelView. Each setter
 * ORs a bit into mDirtyFlags and requests a rebind. executeBindings then takes the flags and
 * updates only the view properties whose bits are set. The bits are 0x1 for frequency, 0x2 for
 * title, 0x4 for selection, 0x10 for the channel itself and 0x20 for invalidate-all. The channel's
 * frequency and title observables are registered as local fields 0 and 1, so their change
 * notifications also reach onFieldChange and set bits.
 */
package com.dalnolio.truedx.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalnolio.truedx.android.BR;
import com.dalnolio.truedx.android.model.Channel;

public class ListItemsChannelBindingImpl extends ListItemsChannelBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds = null;

  @NonNull
  private final com.dalnolio.truedx.android.ui.base.ChannelView channelView;
  /**
   * All bits are set until the constructor's invalidateAll narrows the value to 0x20.
   */
  private long mDirtyFlags = -1L;

  public ListItemsChannelBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // bindings[0] is the root container and bindings[1] is the ChannelView, matching the casts in
    // the private constructor.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private ListItemsChannelBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 2
      , (android.widget.RelativeLayout) bindings[0]);
    this.channelView = (com.dalnolio.truedx.android.ui.base.ChannelView) bindings[1];
    this.channelView.setTag(null);
    this.viewContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x20 appears in every mask that executeBindings tests (0x33, 0x31, 0x24, 0x32), so a
        // full invalidation refreshes all three view properties.
        mDirtyFlags = 0x20L;
    }
    requestRebind();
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
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.isSelected == variableId) {
      // Unboxing the cast Boolean means a null value passed for isSelected throws
      // NullPointerException.
      setIsSelected((Boolean) variable);
    }
    else if (BR.position == variableId) {
      setPosition((Integer) variable);
    }
    else if (BR.channel == variableId) {
      setChannel((Channel) variable);
    }
    else {
      // Ids not used by this layout, such as BR._all, return false.
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setIsSelected(boolean IsSelected) {
    this.mIsSelected = IsSelected;
    synchronized(this) {
      // Bit 0x4 matches only the 0x24 mask, so this setter refreshes just the view's selection.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.isSelected);
    super.requestRebind();
  }

  @Override
  public void setPosition(@Nullable Integer Position) {
    // No dirty bit is set and no rebind is requested here, so changing the position alone leaves
    // the view as it is.
    this.mPosition = Position;
  }

  @Override
  public void setChannel(@Nullable Channel Channel) {
    this.mChannel = Channel;
    synchronized(this) {
      // Bit 0x10 is in the 0x31 and 0x32 masks but not in 0x24, so a new channel re-reads the
      // frequency and title and re-registers their listeners, without touching the selection.
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.channel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The cases 0 and 1 match the indices passed to updateRegistration in executeBindings.
    switch (localFieldId) {
      case 0 :
        return onChangeChannelFrequency((androidx.databinding.ObservableInt) object, fieldId);
      case 1 :
        return onChangeChannelTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeChannelFrequency(androidx.databinding.ObservableInt ChannelFrequency, int fieldId) {
    // Only a BR._all notification marks the frequency dirty; any other field id returns false and
    // sets no bit.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeChannelTitle(androidx.databinding.ObservableField<java.lang.String> ChannelTitle, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying the flags and zeroing them under the lock means bits set by a setter during this
      // pass survive for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    boolean isSelected = mIsSelected;
    androidx.databinding.ObservableInt channelFrequency = null;
    androidx.databinding.ObservableField<java.lang.String> channelTitle = null;
    java.lang.String channelTitleGet = null;
    java.lang.String channelFrequencyString = null;
    Channel channel = mChannel;
    int channelFrequencyGet = 0;

    if ((dirtyFlags & 0x33L) != 0) {

        if ((dirtyFlags & 0x31L) != 0) {

                if (channel != null) {
                    // read channel.frequency
                    channelFrequency = channel.getFrequency();
                }
                // Re-registers field 0 on the current frequency object, or on nothing when the
                // channel is null.
                updateRegistration(0, channelFrequency);

                if(channelFrequency != null) {
                    // read channel.frequency.get()
                    channelFrequencyGet = channelFrequency.get();
                }
                // read String.valueOf(channel.frequency.get())
                channelFrequencyString = java.lang.String.valueOf(channelFrequencyGet);
        }
        if ((dirtyFlags & 0x32L) != 0) {

                if (channel != null) {
                    // read channel.title
                    channelTitle = channel.getTitle();
                }
                updateRegistration(1, channelTitle);

                // With a null title, channelTitleGet stays null and null is passed to
                // setTitleLabel.
                if (channelTitle != null) {
                    // read channel.title.get()
                    channelTitleGet = channelTitle.get();
                }
        }
    }
    // This uses the same mask as the read block, so the label is set only when the string was
    // computed in this pass.
    if ((dirtyFlags & 0x31L) != 0) {

        this.channelView.setContentLabel(channelFrequencyString);
    }
    if ((dirtyFlags & 0x24L) != 0) {

        this.channelView.setIsSelected(isSelected);
    }
    if ((dirtyFlags & 0x32L) != 0) {

        this.channelView.setTitleLabel(channelTitleGet);
    }
  }
}
