/*
 * Lists the display labels of all installed applications, sorted by label, in a plain list.
 */
package com.jaltatec.wasel.ui.home.proxy_apps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.jaltatec.wasel.R
import com.jaltatec.wasel.ui.home.BaseFragment

/**
 * The apps on the device whose traffic the VPN carries.
 */
class ProxyAppsFragment : BaseFragment() {
    companion object {
        val TAG = "ProxyAppsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_proxy_apps, container, false) as ListView
        val packageManager = requireContext().packageManager
        // Flag 0 asks for no extra metadata; labels are compared as plain strings, so the order is
        // case-sensitive and two apps with one label both appear.
        val apps = packageManager.getInstalledApplications(0).map { it.loadLabel(packageManager).toString() }.sorted()
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, apps)
        return list
    }
}
