/*
 * Shows a read-only dialog listing connection type, IP address, MAC address and gateway, all
 * captured as strings when HufPalCore queued it. The values go through a builder object holding
 * the dialog and its close listener, then into the inflated layout's text views before the dialog
 * is shown on the UI thread.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class NetworkInfoDialogRunnable implements Runnable {
  final String currentConnection;
  final String ipAddress;
  final String macAddress;
  final String gateway;
  final HufPalCore outer;

  NetworkInfoDialogRunnable(HufPalCore outer, String currentConnection,
      String ipAddress, String macAddress, String gateway) {
    this.outer = outer;
    this.currentConnection = currentConnection;
    this.ipAddress = ipAddress;
    this.macAddress = macAddress;
    this.gateway = gateway;
  }

  public final void run() {
    SimpleDialogBuilder dialog = new SimpleDialogBuilder(outer.activity);
    dialog.currentConnection = this.currentConnection;
    dialog.ipAddress = this.ipAddress;
    dialog.macAddress = this.macAddress;
    dialog.gateway = this.gateway;
    dialog.closeListener = new NetworkInfoCloseListener(this);

    LayoutInflater inflater = (LayoutInflater) dialog.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The created dialog is kept on the builder so the close-click listener can reach it.
    dialog.dialog = new SimpleDialog(dialog.context);
    View view = inflater.inflate(R.layout.network_information_dialog, null);
    dialog.dialog.addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Must come before the findViewById calls below, which search the dialog's content view.
    dialog.dialog.setContentView(view);
    dialog.dialog.closeButton = (Button) dialog.dialog.findViewById(R.id.network_info_dialog_closeButton);
    // The listener is set just above, so the close button is wired on every call.
    if (dialog.closeListener != null) {
      dialog.dialog.closeButton.setOnClickListener(new NetworkInfoDialogCloseClickListener(dialog));
    }
    ((TextView) dialog.dialog.findViewById(R.id.network_info_dialog_current_connection)).setText(dialog.currentConnection);
    ((TextView) dialog.dialog.findViewById(R.id.network_info_dialog_ip_address)).setText(dialog.ipAddress);
    ((TextView) dialog.dialog.findViewById(R.id.network_info_dialog_mac_address)).setText(dialog.macAddress);
    ((TextView) dialog.dialog.findViewById(R.id.network_info_dialog_gateway)).setText(dialog.gateway);
    dialog.dialog.show();
  }
}
