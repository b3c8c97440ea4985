/*
 * Lists the labels of R.array.more_menu_items and turns a tap into the Action at the same index of
 * ACTIONS, which goes to the home screen's onAction.
 */
package com.jaltatec.wasel.ui.home.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface.Action;

/**
 * The menu: one item per action, in the order of R.array.more_menu_items.
 */
public class MoreMenuFragment extends BaseFragment {
    /**
     * Indexed by list position, so it must keep the order and length of R.array.more_menu_items; a
     * ninth label would throw ArrayIndexOutOfBoundsException when tapped.
     */
    private static final Action[] ACTIONS = {Action.ACCOUNT, Action.SUBSCRIPTION, Action.PROXY_APPS,
            Action.SUPPORT, Action.SHARE, Action.RATE_US, Action.TERMS, Action.SETTINGS};

    public static MoreMenuFragment newInstance() {
        return new MoreMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_more_menu, container, false);
        list.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.more_menu_items, android.R.layout.simple_list_item_1));
        list.setOnItemClickListener((parent, view, position, id) -> getHome().onAction(ACTIONS[position]));
        return list;
    }
}
