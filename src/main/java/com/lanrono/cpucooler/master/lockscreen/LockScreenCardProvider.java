/*
 * Supplies the lock-screen library with its configuration: the package list comes from
 * AppListProvider, no custom config is given, and the ad placement id is NativeAdConfig.thirdPid.
 */
package com.lanrono.cpucooler.master.lockscreen;

import com.shockapi.lockscreen.CustomConfig;
import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.AppListProvider;
import com.lanrono.cpucooler.master.utils.NativeAdConfig;

import java.util.ArrayList;
import java.util.List;

public class LockScreenCardProvider implements LockScreenManager.ConfigProvider {
	@Override
	public List getPackageList() {
		return getPackageNames();
	}

	public ArrayList<String> getPackageNames() {
		// Copies the names into a new ArrayList, so changes to the returned list do not touch the
		// list AppListProvider returned.
		ArrayList<String> packages = new ArrayList<>();
		packages.addAll(AppListProvider.getPackageNames());

		return packages;
	}

	@Override
	public CustomConfig getCustomConfig() {
		return null;
	}

	@Override
	public int getAdPid() {
		return NativeAdConfig.thirdPid;
	}
}
