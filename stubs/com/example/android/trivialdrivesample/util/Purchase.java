// Stand-in for the in-app billing helper (outside code, not served; billing is not rebuilt):
// one bought item.
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private final String _sku;

	public Purchase(String sku) {
		_sku = sku;
	}

	public String getSku() {
		return _sku;
	}
}
