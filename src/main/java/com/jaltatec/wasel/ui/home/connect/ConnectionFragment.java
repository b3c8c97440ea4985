/*
 * Shows the VPN connection state and one button that connects or disconnects. onCreateView injects
 * the bus and network manager and binds the views; onStart registers with the bus and paints the
 * current status once, and after that each UpdateViewEvent repaints it through updateViews until
 * onStop unregisters. updateViews also records the connected flag that onMainButtonPressed reads
 * to choose between disconnect and connect, so the button acts on the last state shown.
 */
package com.jaltatec.wasel.ui.home.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * The connect tab: the connection state and the button that connects or disconnects.
 */
public class ConnectionFragment extends BaseFragment {
    @Inject
    Bus eventBus;
    @Inject
    NetworkManager networkManager;
    private TextView statusView;
    private Button connectButton;
    private boolean isConnected;

    /**
     * @param waitLayout whether the tab was picked by the user rather than restored at start; this
     *                   plain screen shows the same either way
     */
    public static ConnectionFragment newInstance(boolean waitLayout) {
        return new ConnectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((HomeActivity) getActivity()).getActivityComponent().inject(this);
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        statusView = view.findViewById(R.id.tvStatus);
        connectButton = view.findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(v -> onMainButtonPressed());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so bus events reach updateViews only while
        // the fragment is started.
        eventBus.register(this);
        // Only LEVEL_CONNECTED counts as connected; any other level, such as one still in
        // progress, shows the disconnected text and the connect button. The level passed is 0,
        // which updateViews does not read.
        boolean connected = networkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
        updateViews(connected, 0, getString(connected ? R.string.state_connected : R.string.state_disconnected));
    }

    @Override
    public void onStop() {
        eventBus.unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onUpdateView(UpdateViewEvent event) {
        updateViews(event.isConnected, event.level, event.status);
    }

    public void updateViews(boolean isConnected, int level, String status) {
        this.isConnected = isConnected;
        statusView.setText(status);
        connectButton.setText(isConnected ? R.string.disconnect : R.string.connect);
    }

    @Override
    public void onMainButtonPressed() {
        if (isConnected) {
            networkManager.disconnect();
        } else {
            networkManager.connect();
        }
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }
}
