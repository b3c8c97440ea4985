/*
 * A horizontal row of equally wide tabs, each a TextView whose label sits under an icon. setTabs
 * rebuilds every child from the Tab array and clears the selection; setSelectedItem then swaps
 * each tab's bitmap and text color between its on and off versions. A tap goes through
 * setSelectedItem before calling the listener, so the highlight is already updated when
 * onTabSelected runs.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, each an icon over a label. A tap selects the tab and tells the listener;
 * selecting from code does not.
 */
public class BottomBarView extends LinearLayout {

    public static class Tab {
        final Bitmap on;
        final Bitmap off;
        final int onColor;
        final int offColor;
        final String label;

        public Tab(Bitmap on, Bitmap off, int onColor, int offColor, String label) {
            this.on = on;
            this.off = off;
            this.onColor = onColor;
            this.offColor = offColor;
            this.label = label;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private Tab[] tabs = new Tab[0];
    private OnTabSelectedListener listener;

    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabs(Tab[] tabs) {
        this.tabs = tabs;
        removeAllViews();
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            TextView view = new TextView(getContext());
            view.setText(tabs[i].label);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> {
                setSelectedItem(index);
                if (listener != null) listener.onTabSelected(index);
            });
            // Width 0 with weight 1 splits the row evenly; with 4 tabs each gets a quarter.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Without this pass the new views would have no icon or color until something is selected.
        setSelectedItem(-1);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The number of tabs.
     */
    public int getMax() {
        return tabs.length;
    }

    /**
     * Shows the tab at index as selected and the others as not; -1 selects none.
     */
    public void setSelectedItem(int index) {
        for (int i = 0; i < tabs.length; i++) {
            // Relies on children matching tabs one to one, as setTabs builds them.
            TextView view = (TextView) getChildAt(i);
            boolean selected = i == index;
            view.setSelected(selected);
            view.setTextColor(selected ? tabs[i].onColor : tabs[i].offColor);
            view.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(getResources(), selected ? tabs[i].on : tabs[i].off), null, null);
        }
    }
}
