/*
 * Forwards row clicks and long clicks from the grid to the script host. Each handler turns the row
 * index into string arguments and calls a script function named after the owner's top-bar module.
 * A plain click also sends whether that row is checked.
 */
package com.torletro.browser;

import com.torletro.huf4android.HufHost;

final class ItemClickRelay implements RowClickListener {
    final BrowserView owner;
    
    ItemClickRelay(BrowserView owner) {
        this.owner = owner;
    }
    
	@Override
	public final void onRowClick(int rowIndex) {
		// A plain click is dropped while the owner has no current view, because the checked state
		// is read from it; long clicks skip this check and always call the script.
		if (owner.currentView != null) {
			String idx = String.valueOf(rowIndex);

			boolean checked = owner.currentView.isCheckedData(rowIndex);
    		String checkedString = String.valueOf(checked);

			// The script receives two strings, for example {"3", "true"} for a checked fourth row.
			String[] folder = new String[] { idx, checkedString };
			HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().moduleName + ".onClickedItemByIndex", folder);
		}
    }

	@Override
    public final void onRowLongClick(int rowIndex) {
		String idx = String.valueOf(rowIndex);
		String[] folder = new String[] { idx };
		HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().moduleName + ".onLongClickedItemByIndex", folder);
    }
}
