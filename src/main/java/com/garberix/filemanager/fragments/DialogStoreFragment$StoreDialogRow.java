package com.garberix.filemanager.fragments;

/**
 * One store list entry. The price is the store's own formatted string and is shown unchanged.
 */
class DialogStoreFragment$StoreDialogRow {
	final DialogStoreFragment fragment;
	String productId;
	String title;
	String subtitle;
	String price;

	public DialogStoreFragment$StoreDialogRow(DialogStoreFragment fragment, String productId, String title,
						  String subtitle, String price) {
		this.fragment = fragment;
		this.productId = productId;
		this.title = title;
		this.subtitle = subtitle;
		this.price = price;
	}
}
