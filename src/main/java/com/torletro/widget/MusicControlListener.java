/*
 * Callback for previous and next presses on the music widget's buttons.
 */
package com.torletro.widget;

public interface MusicControlListener {
  void onPrevious();
  void onNext();
}
