// Stand-in for the in-app billing helper (outside code, not served; billing is not rebuilt):
// tells its listener of every broadcast that it receives.
package com.example.android.trivialdrivesample.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener _listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		_listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		_listener.receivedBroadcast();
	}
}
