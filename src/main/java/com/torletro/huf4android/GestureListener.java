package com.torletro.huf4android;

/**
 * <code>GestureListener</code> is a callback when the gesture detector senses a gesture.
 */
public interface GestureListener {
	
	/**
	 * Function: onGesture
	 * Description: Triggered when a gesture is detected.
	 * Parameters:
   *    mode[in]: int. The gesture mode.
   *    scale[in]: float.
   *    angle[in]: float.
   *    toX[in]  : float. Center of the gesture in X-axis.
   *    toY[in]  : float. Center of the gesture in Y-axis.
	 * Returns: N/A.
   */
	void onGesture(final int mode, final float scale, final float angle, final float toX, final float toY);
}
