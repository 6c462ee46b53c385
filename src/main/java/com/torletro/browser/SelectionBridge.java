/*
 * Forwards selection changes to the BrowserView owner's selection listener, reading that field on
 * each call and doing nothing while it is null.
 */
package com.torletro.browser;

final class SelectionBridge implements SelectionListener {
  final BrowserView owner;

  SelectionBridge(BrowserView owner) {
      this.owner = owner;
  }

  @Override
  public final void onSelectionChanged(boolean checkStatus, int selectCount) {
      if (owner.selectionListener != null)
          owner.selectionListener.onSelectionChanged(checkStatus, selectCount);
  }
}
