/*
 * Shows a list of stored addresses from a cursor, one row per address, each with a set-as-primary
 * button and a delete control. newView inflates a row and caches its child views in a Holder tag,
 * and bindView fills that cached row with the cursor's "ip", "_id" and "is_primary" columns. Both
 * buttons share one click listener and carry the row's id in their tag. Rows are greyed out and
 * their buttons disabled while advanced settings are off.
 */
package com.jaltatec.wasel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.ApplicationManager;

public class AddressesAdapter extends CursorAdapter {

    private int mLayout;
    /**
     * One listener handles both buttons of every row; it can tell rows apart by the Integer id in
     * the clicked view's tag, and buttons apart by the view itself.
     */
    private View.OnClickListener mListener;

    private AddressesAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public AddressesAdapter(Context context, Cursor c, View.OnClickListener listener, int layout) {
        // Registers a content observer on the cursor, without the auto-requery behaviour of the
        // private constructor's flag.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mLayout = layout;
        mListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every row view comes from newView, so its tag is always a Holder.
        Holder tag = (Holder) view.getTag();

        int ipIndex = cursor.getColumnIndex("ip");
        String address = cursor.getString(ipIndex);
        tag.mAddress.setText(address);

        /**
         * Check the current state of Advanced Settings and initialize
         * the state of View depend on this state.
         */
        boolean isEnabled = ApplicationManager.isActiveAdvancedSettings(context);
        // Recycled rows keep their old colour and enabled state, so both branches must set all
        // three views.
        if (isEnabled)
            initEnabledLayout(tag, context.getResources());
        else
            initDisabledLayout(tag, context.getResources());


        int idIndex = cursor.getColumnIndex(BaseColumns._ID);
        int id = cursor.getInt(idIndex);

        tag.primaryButton.setTag(id);
        tag.primaryButton.setOnClickListener(mListener);

        tag.deleteButton.setTag(id);
        tag.deleteButton.setOnClickListener(mListener);

        // An is_primary value of 0 shows the button and any other value hides it, so the current
        // primary address cannot be chosen again.
        tag.primaryButton.setVisibility(cursor.getInt(cursor.getColumnIndex("is_primary")) == 0 ?
                View.VISIBLE : View.GONE);
    }

    private void initDisabledLayout(Holder tag, Resources resources) {
        tag.mAddress.setTextColor(resources.getColor(R.color.address_disabled_text_color));
        tag.deleteButton.setEnabled(false);
        tag.primaryButton.setEnabled(false);
    }

    private void initEnabledLayout(Holder tag, Resources resources) {
        tag.mAddress.setTextColor(resources.getColor(R.color.address_enabled_text_color));
        tag.deleteButton.setEnabled(true);
        tag.primaryButton.setEnabled(true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With no parent given, layout params declared on the layout's root element are not
        // applied.
        View view = inflater.inflate(mLayout, null, false);

        Holder tag = new Holder();
        tag.primaryButton = (ImageButton) view.findViewById(R.id.check);
        tag.deleteButton = view.findViewById(R.id.delete);
        tag.mAddress = (TextView) view.findViewById(R.id.address);
        view.setTag(tag);

        return view;
    }

    private class Holder {
        ImageButton primaryButton;
        View deleteButton;
        TextView mAddress;
    }
}
