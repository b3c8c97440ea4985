/*
 * Starts ObtainServerListTask with the adapter and shows the servers as single-choice rows. Each
 * time the adapter reports a change, showCurrent checks the row whose address matches the stored
 * current server and, if a scroll_to_current action was queued in ActionProvider under this
 * class's simple name, scrolls to it. Tapping a row stores its address as the current server.
 */
package com.jaltatec.wasel.ui.home.server_list;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.models.Server;
import com.jaltatec.wasel.tasks.ObtainServerListTask;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.PrefUtils;

/**
 * The server list tab: the backend's servers; the one picked is the one the VPN connects to.
 */
public class ServerListFragment extends BaseFragment {
    private static final String DRIVER_TYPE = "openvpn";
    private static final String PROTO = "udp";
    private ListView listView;
    private ArrayAdapter<Server> adapter;
    private boolean scrollToCurrent;

    public static ServerListFragment newInstance() {
        return new ServerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_server_list, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice);
        listView.setAdapter(adapter);
        // Registered before the task starts, so the first fill of the adapter already triggers
        // showCurrent.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showCurrent();
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) ->
                PrefUtils.setCurrentServer(getActivity(), adapter.getItem(position).address));
        ActionProvider.DelayedAction action = ActionProvider.getInstance().poll(ServerListFragment.class.getSimpleName());
        // poll removes the action, so the scroll request holds for this view creation only; a
        // later recreation without a new push does not scroll.
        scrollToCurrent = action != null && "scroll_to_current".equals(action.description);
        new ObtainServerListTask(getActivity(), adapter).execute(DRIVER_TYPE, PROTO);
        return listView;
    }

    private void showCurrent() {
        String current = PrefUtils.getCurrentServer(getActivity());
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).address.equals(current)) {
                listView.setItemChecked(i, true);
                if (scrollToCurrent) listView.smoothScrollToPosition(i);
            }
        }
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }
}
