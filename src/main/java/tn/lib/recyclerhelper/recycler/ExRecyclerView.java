/*
 * Lets a caller set a grid layout, attach a DataSectionRVAdapter, and then trigger its loading.
 * The adapter is kept in a field as well as set on the view, because start calls onStartLoadData
 * on that field. appendAdapter must therefore come before start, since the field is null until
 * then.
 */
package tn.lib.recyclerhelper.recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView laid out as a grid, fed by a DataSectionRVAdapter that loads once start is
 * called.
 */
public class ExRecyclerView extends RecyclerView {

    private DataSectionRVAdapter mAdapter;

    public ExRecyclerView(Context context) {
        super(context);
    }

    public ExRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call installs a new GridLayoutManager with this span count, replacing whatever layout
     * manager was set before.
     */
    public void setSpanCount(int spanCount) {
        setLayoutManager(new GridLayoutManager(getContext(), spanCount));
    }

    public void appendAdapter(DataSectionRVAdapter adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
    }

    public void start() {
        mAdapter.onStartLoadData();
    }
}
