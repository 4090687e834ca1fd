package com.dalnolio.truedx.android.e2e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.base.ChannelView;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import standin.TrueDXHost;

/** What the channel and boot-logo tests share: getting to Home, and reading and tapping the channel grids. */
final class HomeScreens {
    private HomeScreens() {}

    /** Taps the receiver in the launcher's list, as a user does, and opens Home once it has paired. */
    static HomeActivity home() throws Exception {
        HomeActivity home = (HomeActivity) FirmwareSteps.tapReceiver();
        TrueDXHost.idle(1000);
        return home;
    }

    static List<ChannelView> cells(View view) {
        List<ChannelView> cells = new ArrayList<>();
        if (view instanceof ChannelView) cells.add((ChannelView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
        }
        return cells;
    }

    private static String title(ChannelView cell) {
        return ((TextView) cell.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The grid as shown: titles row by row ("/" between rows), the highlighted one in brackets. */
    static String grid(View view) {
        StringBuilder s = new StringBuilder();
        int top = Integer.MIN_VALUE;
        for (ChannelView cell : cells(view)) {
            int cellTop = ((View) cell.getParent()).getTop();
            if (top != Integer.MIN_VALUE) s.append(cellTop == top ? " " : " / ");
            top = cellTop;
            s.append(cell.findViewById(R.id.view_container).isSelected() ? "[" + title(cell) + "]" : title(cell));
        }
        return s.toString();
    }

    /** The item a user taps or long-presses for the channel with this title. */
    static View cell(View view, String title) {
        for (ChannelView cell : cells(view)) if (title(cell).equals(title)) return (View) cell.getParent();
        throw new AssertionError("no " + title + " in " + grid(view));
    }
}
