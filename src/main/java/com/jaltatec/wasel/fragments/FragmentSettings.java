/*
 * Settings screen with two tabs: a general tab of checkboxes that write straight to stored
 * preferences, and an advanced tab holding an editable list of server addresses. onStart takes a
 * copy of the server table, wires every view and builds the list footers. onStop writes that copy
 * back, so list edits are kept only when "apply changes" has cleared the copy first.
 * initAddressesAdapter rebuilds the footer and cursor each time the advanced checkbox flips, while
 * the row listener and onClick rewrite the table and swap the adapter's cursor. mCursor always
 * holds the cursor most recently read from the table and is closed in onStop.
 */
package com.jaltatec.wasel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.adapters.AddressesAdapter;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.models.RootServer;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.utils.ApplicationManager;

import java.util.List;

/**
 * One object listens to the tab group, all checkboxes and the footer buttons, and tells them apart
 * by view id.
 */
public class FragmentSettings extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * The footer views are inflated anew on each onStart; mFooterAddItem holds the new-address
	 * input and joins the list only after "add server" is pressed.
	 */
	private View mGeneralView, mAdvancedView,
			mFooterViewWarn, mFooterAddItem,
			mSaveServerButton;
	private EditText mAddServerName;
	private RadioGroup mTabs;
	private ListView mServersList;
	/**
	 * The footer attached for the current advanced mode, in its enabled or disabled layout, kept
	 * so the next initAddressesAdapter call can detach it.
	 */
	private View mFooterView;
	private Button mAddServer, mApplyChanges;
	private CheckBox advancedSettings;
	private LayoutInflater mInflater;
	private AddressesAdapter mAdapter;
	private Cursor mCursor;
	/**
	 * Copy of the server table taken in onStart; null means the current table is to be kept.
	 */
	private List<RootServer> mTmpRootServers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, null, false);
	}

	@Override
	public void onStart() {
		// Taken before any edit so that onStop can roll the table back.
		mTmpRootServers = ParentServerTable.getInstance().getServers(
				getActivity());
		mGeneralView = getView().findViewById(
				R.id.settings_general_layout);
		mAdvancedView = getView().findViewById(
				R.id.settings_advanced_layout);
		mTabs = (RadioGroup) getView().findViewById(R.id.settings);
		mTabs.setOnCheckedChangeListener(this);
		// The listener is set first, so this check fires onCheckedChanged at once and colours the
		// tab labels.
		mTabs.check(R.id.settings_general);
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		advancedSettings = (CheckBox) getView().findViewById(
				R.id.enable_xml_feed);
		mServersList = (ListView) getView().findViewById(R.id.servers_list);
		// A kept view still holds the footers of the last start
		mServersList.removeFooterView(mFooterViewWarn);
		mServersList.removeFooterView(mFooterAddItem);
		mFooterViewWarn = mInflater.inflate(R.layout.warning_footer, null,
				false);
		mFooterAddItem = mInflater.inflate(
				R.layout.server_list_footer_additem, null, false);
		mSaveServerButton = mFooterAddItem.findViewById(R.id.save);
		mAddServerName = (EditText) mFooterAddItem.findViewById(R.id.address);
		mSaveServerButton.setOnClickListener(this);
		// Runs before the checkbox listener is attached; setChecked below calls the listener only
		// if the box's state really changes, and then rebuilds the footer once more with the same
		// value.
		initAddressesAdapter(ApplicationManager
				.isActiveAdvancedSettings(getActivity()));
		advancedSettings.setOnCheckedChangeListener(this);
		advancedSettings.setChecked(ApplicationManager
				.isActiveAdvancedSettings(getActivity()));
		// Set here as well because check() fires no event when the general tab was already
		// checked.
		mGeneralView.setVisibility(View.VISIBLE);
		mAdvancedView.setVisibility(View.GONE);
		CheckBox autoConnectCheckBox = (CheckBox) getView().findViewById(
				R.id.auto_connect);
		// Each box gets its stored value before its listener is attached, so loading a value does
		// not write it back.
		autoConnectCheckBox.setChecked(ApplicationManager
				.isAutomaticallyConnect(getActivity()));
		autoConnectCheckBox.setOnCheckedChangeListener(this);
		CheckBox autostartCheckBox = (CheckBox) getView().findViewById(
				R.id.autostart);
		autostartCheckBox.setChecked(ApplicationManager
				.isRunStartup(getActivity()));
		autostartCheckBox.setOnCheckedChangeListener(this);
		CheckBox autoReconnectCheckBox = (CheckBox) getView().findViewById(
				R.id.auto_reconnect);
		// Read from the default shared preferences under the same key that onCheckedChanged
		// writes.
		autoReconnectCheckBox.setChecked(PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getBoolean(
						"netchangereconnect", false));
		autoReconnectCheckBox.setOnCheckedChangeListener(this);
		CheckBox autoServerSelectionCheckBox = (CheckBox) getView().findViewById(
				R.id.auto_server_selection);
		autoServerSelectionCheckBox.setChecked(ApplicationManager
				.isAutoServerSelection(getActivity()));
		autoServerSelectionCheckBox.setOnCheckedChangeListener(this);

		super.onStart();
	}

	@Override
	public void onStop() {
		// Restore the server list saved in onStart unless changes were applied
		if (mTmpRootServers != null) {
			// Clears the table, then reinserts the whole saved list, so rows added or deleted
			// since onStart are undone.
			ParentServerTable.getInstance().clean(getActivity());
			ParentServerTable.getInstance().insertList(getActivity(),
					mTmpRootServers);
		}
		// Closes the cursor last read for the list; onStart reads a fresh one through
		// initAddressesAdapter.
		mCursor.close();
		super.onStop();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Resources resources = getResources();
		// Swaps which panel is visible and recolours both tab labels; any other id is ignored.
		if (checkedId == R.id.settings_general) {
			mGeneralView.setVisibility(View.VISIBLE);
			mAdvancedView.setVisibility(View.GONE);
			((RadioButton) getView().findViewById(R.id.settings_general))
					.setTextColor(resources
							.getColor(R.color.settings_tab_selected_text_color));
			((RadioButton) getView().findViewById(R.id.settings_advanced))
					.setTextColor(resources
							.getColor(R.color.settings_tab_unselected_text_color));
		} else if (checkedId == R.id.settings_advanced) {
			mGeneralView.setVisibility(View.GONE);
			mAdvancedView.setVisibility(View.VISIBLE);
			((RadioButton) getView().findViewById(R.id.settings_general))
					.setTextColor(resources
							.getColor(R.color.settings_tab_unselected_text_color));
			((RadioButton) getView().findViewById(R.id.settings_advanced))
					.setTextColor(resources
							.getColor(R.color.settings_tab_selected_text_color));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int viewId = buttonView.getId();
		// Every branch stores its box's value at once; the advanced box also rebuilds the list
		// footer and adapter to match.
		if (viewId == R.id.enable_xml_feed) {
			ApplicationManager.setIsAdvancedSettings(getActivity(), isChecked);
			initAddressesAdapter(isChecked);
		} else if (viewId == R.id.auto_connect) {
			ApplicationManager.setAutomaticallyConnect(getActivity(), isChecked);
		} else if (viewId == R.id.autostart) {
			ApplicationManager.setRunStartup(getActivity(), isChecked);
		} else if (viewId == R.id.auto_reconnect) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// commit() writes synchronously, so the value is stored before the handler returns.
			prefs.edit().putBoolean("netchangereconnect", isChecked).commit();
		} else if (viewId == R.id.auto_server_selection) {
			ApplicationManager.setAutoServerSelection(getActivity(), isChecked);
		}
	}

	private void initAddressesAdapter(boolean enabled) {
		// Null on the first call; after that the old footer is detached, so only one mode footer
		// is attached at a time.
		if (mFooterView != null) {
			mServersList.removeFooterView(mFooterView);
		}
		// Example: enabled true gives the footer with the add and apply buttons; false gives the
		// disabled footer, with the warning footer added after it.
		mFooterView = mInflater.inflate(
				enabled ? R.layout.servers_list_footer
						: R.layout.servers_list_footer_disabled, null, false);

		if (enabled) {
			mAddServer = (Button) mFooterView.findViewById(R.id.addserver);
			mAddServer.setOnClickListener(this);
			mApplyChanges = (Button) mFooterView
					.findViewById(R.id.applychanges);
			mApplyChanges.setOnClickListener(this);
		}
		// The mode footer is added first, so the warning footer, when added, comes after it.
		mServersList.addFooterView(mFooterView);
		if (enabled) {
			mServersList.removeFooterView(mFooterViewWarn);
		} else {
			mServersList.addFooterView(mFooterViewWarn);
		}

		mServersList.setFooterDividersEnabled(true);
		// A new cursor is read on every call; the adapter is built only once, and later calls swap
		// its cursor.
		mCursor = ParentServerTable.getInstance().getCursor(getActivity());
		if (mAdapter == null) {
			// An empty table gets a null adapter, so the list shows no rows from the table.
			if (mCursor != null && mCursor.moveToFirst()) {
				mAdapter = new AddressesAdapter(getActivity(), mCursor,
						listsItemListener, R.layout.servers_list_item);
				mServersList.setAdapter(mAdapter);
			} else {
				mServersList.setAdapter(null);
			}
		} else {
			// Setting the adapter again after the swap makes the list rebind with the footers it
			// has now.
			if (mCursor.moveToFirst()) {
				mAdapter.changeCursor(mCursor);
				mAdapter.notifyDataSetChanged();
				mServersList.setAdapter(mAdapter);
			} else {
				mServersList.setAdapter(null);
			}
		}
	}

	/**
	 * Handed to AddressesAdapter for row controls; each control's tag must be an Integer, which
	 * picks the entry to update or delete.
	 */
	private View.OnClickListener listsItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View row) {
			int viewId = row.getId();
			// After changing the table, it reads a new cursor and gives it to the adapter, so the
			// rows show the new state.
			if (viewId == R.id.check) {
				ParentServerTable.getInstance().updateState(getActivity(),
						(Integer) row.getTag());
				mCursor = ParentServerTable.getInstance().getCursor(
						getActivity());
				mAdapter.changeCursor(mCursor);
			} else if (viewId == R.id.delete) {
				ParentServerTable.getInstance().delete(getActivity(),
						(Integer) row.getTag());
				mCursor = ParentServerTable.getInstance().getCursor(
						getActivity());
				mAdapter.changeCursor(mCursor);
			}
		}
	};

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.addserver) {
			// Both footers are removed and added again in this order so the input row sits above
			// the buttons; removing first keeps repeated presses from adding it twice.
			mServersList.removeFooterView(mFooterView);
			mServersList.removeFooterView(mFooterAddItem);
			mServersList.addFooterView(mFooterAddItem);
			mServersList.addFooterView(mFooterView);
		} else if (viewId == R.id.applychanges) {
			// Clearing the copy keeps onStop from reverting the edited list.
			mTmpRootServers = null;
			// After this the stored login is wiped and home switches to the account view, so a new
			// sign-in is needed.
			new FlushUserFromServerTask(this).execute(ApplicationManager
					.getUsername(getActivity()));
			ApplicationManager.removePassword(getActivity());
			ApplicationManager.removeSessionID(getActivity());
			ApplicationManager.removeUsername(getActivity());
			ApplicationManager.setUserActive(getActivity(), false);
			getHome().onAction(HomeInterface.Action.ACCOUNT);
		} else if (viewId == R.id.save) {
			// The typed text is inserted as it stands, even when it is empty.
			ParentServerTable.getInstance().insert(getActivity(),
					mAddServerName.getText().toString());
			// When the table was empty before, the adapter is created here, as in
			// initAddressesAdapter.
			if (mAdapter == null) {
				mCursor = ParentServerTable.getInstance().getCursor(
						getActivity());
				if (mCursor != null && mCursor.moveToFirst()) {
					mAdapter = new AddressesAdapter(getActivity(), mCursor,
							listsItemListener, R.layout.servers_list_item);
					mServersList.setAdapter(mAdapter);
				} else {
					mServersList.setAdapter(null);
				}
			} else {
				mCursor = ParentServerTable.getInstance().getCursor(
						getActivity());
				mAdapter.changeCursor(mCursor);
			}
			// Hides the input row again once the entry is saved.
			mServersList.removeFooterView(mFooterAddItem);
		}
	}
}
