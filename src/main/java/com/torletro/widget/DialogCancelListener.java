/*
 * Callback interface notified when an input dialog is cancelled with the back key.
 */
package com.torletro.widget;

interface DialogCancelListener {
  void onCancel();
}
