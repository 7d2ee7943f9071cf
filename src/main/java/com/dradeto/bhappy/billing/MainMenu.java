/*
 * A callback contract: implementers react when a purchase item view is clicked.
 */
package com.dradeto.bhappy.billing;

import android.view.View;

public interface MainMenu {

	void onPurchaseItemClick(final View showPopUp);
	
}
