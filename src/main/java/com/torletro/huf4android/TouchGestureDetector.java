package com.torletro.huf4android;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Java-based touch gesture detector.
 */
public final class TouchGestureDetector
{
  // Last remembered pointer positions.
  protected float lastX = 0;
  /**
   * The last position is only updated after a move of more than 5 pixels in single-pointer mode,
   * so small jitter still counts as a tap.
   */
  protected float lastY = 0;
  protected float lastX2 = 0;
  protected float lastY2 = 0;
  
  // Record the starting position of dragging.
  // These variables are also used to determine whether the gesture is a tap.
  // If the gesture is a tap, the difference between starting and ending position
  // should be very small (smaller than 1-pixel at here).
  protected float downX = 0;
  protected float downY = 0;
  protected float downX2 = 0;
  protected float downY2 = 0;
  
  // Pointer IDs
  protected int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
  protected int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
  
  // 0: single pointer mode, 1: two-pointer gesture mode.
  protected int touchMode = 0;
  
  // Callback when a gesture is detected.
  protected GestureListener listener = null;
  
  /**
   * Not read anywhere in this class.
   */
  protected int panMode = 1;
  
  /**
   * Function: TouchGestureDetector
   * Description: Constructor of TouchGestureDetector.
   * Parameters:
   *    lis[in] : The GestureListener to receive events.
   * Returns: N/A.
   */
  public TouchGestureDetector(GestureListener lis)
  {
    this.listener = lis;
  }
  
  
  /**
   * Function: distance
   * Description: Calculate the distance between 2 positions.
   * Parameters:
   *    x1[in] : 1st position in X-axis.
   *    y1[in] : 1st position in Y-axis.
   *    x2[in] : 2nd position in X-axis.
   *    y2[in] : 2nd position in Y-axis.
   * Returns: The distance.
   */
  private static float distance(float x1, float y1, float x2, float y2)
  {
    // Euclidean distance between the two points.
    return (float)Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
  }
  
  
  /**
   * Function: scaleRatio
   * Description: Calculate the average scale ratio of a pinch gesture.
   * Parameters:
   *    startX1[in] : Start point of 1st finger in X-axis.
   *    startY1[in] : Start point of 1st finger in Y-axis.
   *    startX2[in] : Start point of 2nd finger in X-axis.
   *    startY2[in] : Start point of 2nd finger in Y-axis.
   *    endX1[in]   : End point of 1st finger in X-axis.
   *    endY1[in]   : End point of 1st finger in Y-axis.
   *    endX2[in]   : End point of 2nd finger in X-axis.
   *    endY2[in]   : End point of 2nd finger in Y-axis.
   * Returns: End distance divided by start distance.
   */
  private static float scaleRatio(float startX1, float startY1,
                                  float startX2, float startY2,
                                  float endX1, float endY1,
                                  float endX2, float endY2)
  {
    final float startDist = distance(startX1, startY1, startX2, startY2);
    final float endDist = distance(endX1, endY1, endX2, endY2);
    
    // If both fingers started at the same point, startDist is 0 and the ratio is infinite or NaN.
    return endDist / startDist;
  }
  
  
  /**
   * Function: angle
   * Description: Calculate the angle of a 2-finger gesture.
   * Parameters:
   *    startX1[in] : Start point of 1st finger in X-axis.
   *    startY1[in] : Start point of 1st finger in Y-axis.
   *    startX2[in] : Start point of 2nd finger in X-axis.
   *    startY2[in] : Start point of 2nd finger in Y-axis.
   * Returns: The angle in radians.
   */
  private static float angle(float startX1, float startY1,
                             float startX2, float startY2)
  {
    // Angle of the line from point 1 to point 2 in the range [0, 2π), measured with screen Y
    // pointing down.
    final float distance = distance(startX1, startY1, startX2, startY2);
    double alpha = Math.acos( (startX2 - startX1) / distance );
    return (float)((startY1 - startY2 < 0 ) ? (2 * Math.PI) - alpha : alpha);
  }
  
  
  /**
   * Function: rotationDelta
   * Description: Calculate the rotation angle of a 2-finger gesture.
   * Parameters:
   *    startX1[in] : Start point of 1st finger in X-axis.
   *    startY1[in] : Start point of 1st finger in Y-axis.
   *    startX2[in] : Start point of 2nd finger in X-axis.
   *    startY2[in] : Start point of 2nd finger in Y-axis.
   *    endX1[in]   : End point of 1st finger in X-axis.
   *    endY1[in]   : End point of 1st finger in Y-axis.
   *    endX2[in]   : End point of 2nd finger in X-axis.
   *    endY2[in]   : End point of 2nd finger in Y-axis.
   * Returns: +/- in degree.
   */
  private static float rotationDelta(float startX1, float startY1,
                                     float startX2, float startY2,
                                     float endX1, float endY1,
                                     float endX2, float endY2)
  {
    final float startAngle = angle(startX1, startY1, startX2, startY2);
    final float endAngle = angle(endX1, endY1, endX2, endY2);
    
    // The difference is wrapped into [-π, π] so that crossing 0/2π gives a small delta: 350° to
    // 10° yields -20°, not 340°.
    float diff = startAngle - endAngle;
    
    if (diff > Math.PI)
    {
      diff -= (2 * Math.PI);
    }
    else if (diff < -Math.PI)
    {
      diff += (2 * Math.PI);
    }
    
    Log.d("detectGesture", "diff = " + Math.toDegrees(diff) + ", original degree:" + Math.toDegrees(startAngle) + ", current degree:" + Math.toDegrees(endAngle));
    
    return (float)Math.toDegrees(diff);
  }

  /**
   * Function: resetPrimary
   * Description: Reset the primary pointer.
   * Parameters: N/A.
   * Returns: N/A.
   */
  private void resetPrimary()
  {
    downX = lastX = 0;
    downY = lastY = 0;
    primaryPointerId = MotionEvent.INVALID_POINTER_ID;
  }
  
  
  /**
   * Function: resetSecondary
   * Description: Reset the secondary pointer.
   * Parameters: N/A.
   * Returns: N/A.
   */
  private void resetSecondary()
  {
    downX2 = lastX2 = 0;
    downY2 = lastY2 = 0;
    secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
  }
  
  
  private void setTouchMode( int mode )
  {
    touchMode = mode;
    Log.d("onTouch", (mode == 0 ? "Mouse" : "Gesture") + " mode start");
  }
  
  
  /**
   * Starting a primary pointer always drops back to single-pointer mode and forgets any secondary
   * pointer.
   */
  private void startPrimary(final float downX, final float downY, final int pointerId)
  {
    setTouchMode(0);
    
    primaryPointerId = pointerId;
    this.downX = this.lastX = downX;
    this.downY = this.lastY = downY;
    resetSecondary();
  }
  
  public final void handleTouch( MotionEvent event )
  {
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
      {
        /*
         * ACTION_DOWN would only be triggered once after all fingers are up,
         *   no matter how many fingers are down.
         */
        final float curX = event.getX();
        final float curY = event.getY();
        final int pointerId = event.getPointerId( 0 );
        startPrimary( curX, curY, pointerId );
        
        Log.d( "onTouch", "ACTION_DOWN" );
        
        break;
      }
      
      case MotionEvent.ACTION_POINTER_DOWN:
      {
        /*
         * ACTION_POINTER_DOWN would be triggered for each additional finger down.
         * w/o order or not.
         */
        final int pointerIdx = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId( pointerIdx );
        float curX = event.getX( pointerIdx );
        float curY = event.getY( pointerIdx );
        
        // If no primary is tracked, the new pointer becomes the primary instead of starting a
        // two-finger gesture.
        if (primaryPointerId == MotionEvent.INVALID_POINTER_ID)
        {
          // ACTION_POINTER_DOWN occurred w/o ACTION_DOWN and pointer 0 down before.
          Log.d( "onTouch", "ACTION_DOWN" );
          startPrimary( curX, curY, pointerId );
        }
        else if (secondaryPointerId == MotionEvent.INVALID_POINTER_ID ||
                 pointerId == primaryPointerId ||
                 pointerId == secondaryPointerId)
        {
          setTouchMode(1);
          secondaryPointerId = pointerId;
          this.downX2 = this.lastX2 = curX;
          this.downY2 = this.lastY2 = curY;
          
          Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + pointerId + " index:" + pointerIdx);

          // Mode 0 marks the start of a two-finger gesture, with scale 1 and no rotation.
          listener.onGesture( 0, 1, 0, 0, 0 );
        }
        else {
          Log.w( "onTouch", "ACTION_POINTER_DOWN: Ignore the 3rd or later pointer: " +
                            pointerId+ ", " + primaryPointerId + ", " + secondaryPointerId );
        }
        
        break;
      }
      
      case MotionEvent.ACTION_POINTER_UP:
      {
        /*
         * ACTION_POINTER_UP would be triggered for air finger each up.
         */
        final int pointerIdx = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId( pointerIdx );
        
        // This branch covers a two-finger gesture ending, and also a lone pointer that is not the
        // primary lifting.
        if (primaryPointerId != pointerId || secondaryPointerId != MotionEvent.INVALID_POINTER_ID)
        {
          if (pointerId != primaryPointerId && pointerId != secondaryPointerId)
          {
            Log.w("onTouch", "ACTION_POINTER_UP: Ignore the 3rd or later pointer: " +
                             pointerId+ ", " + primaryPointerId + ", " + secondaryPointerId );
            break;
          }
          
          // The final metrics use the last positions seen in ACTION_MOVE, not those in this event.
          float curX = lastX, curX2 = lastX2;
          float curY = lastY, curY2 = lastY2;
          
          float gestureScale = scaleRatio( downX, downY, downX2, downY2, curX, curY, curX2, curY2 );
          
          // Calculate rotation angle if necessary.
          float angle = rotationDelta(downX, downY, downX2, downY2, curX, curY, curX2, curY2);
          
          float midX = (downX + downX2) / 2;
          float midY = (downY + downY2) / 2;
          
          // Mode 2 reports the finished gesture. Scale and angle are measured from the down
          // positions, and the center is the midpoint of the starting positions.
          listener.onGesture(2, gestureScale, angle, midX, midY);
          
          Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + pointerIdx);
          
          // The remaining finger becomes the new primary at its last position, so a drag can
          // continue without a jump.
          if (pointerId == primaryPointerId)
          {
            startPrimary( curX2, curY2, secondaryPointerId );
          }
          else {
            startPrimary( lastX, lastY, primaryPointerId );
          }
        }
        else {
          // The only remaining pointer is up.
          final int primaryIdx = event.findPointerIndex(primaryPointerId);
          float curX = event.getX( primaryIdx );
          float curY = event.getY( primaryIdx );
          
          Log.d( "onTouch", "ACTION_UP, id: " + primaryPointerId + " index:" + primaryIdx);
          
          if (Math.abs(lastX - curX) < 1 && Math.abs(lastY - curY) < 1 &&
              Math.abs(downX - curX) < 1 && Math.abs(downY - curY) < 1)
          {
            // A tap reports no gesture.
          }
          else
          {
            Log.d("onTouch", "ACTION_UP" + "not tap");
          }
          
          resetPrimary();
        }
        
        break;
      }
      
      case MotionEvent.ACTION_UP:
      {
        /*
         * ACTION_UP would be triggered when all fingers are up.
         */
        if (primaryPointerId == MotionEvent.INVALID_POINTER_ID)
        {
          Log.w( "onTouch", "ACTION_UP: Ignore the 3rd or later pointer: " +
                            primaryPointerId + ", " + secondaryPointerId );
          break;
        }
        
        final int pointerIdx = event.findPointerIndex(primaryPointerId);
        float curX = event.getX( pointerIdx );
        float curY = event.getY( pointerIdx );
        
        Log.d( "onTouch", "ACTION_UP, id: " + primaryPointerId + " index:" + pointerIdx);
        
        /*
         * Tap is not strictly defined as identical positions after your finger is up.
         * It's acceptable if you can accept tolerance.
         * The tolerance we used (1 pixel) here is very low-end.
         */
        if (Math.abs(lastX - curX) < 1 && Math.abs(lastY - curY) < 1 &&
            Math.abs(downX - curX) < 1 && Math.abs(downY - curY) < 1)
        {
          // A tap reports no gesture.
        }
        else
        {
          Log.d("onTouch", "ACTION_UP" + "not tap");
        }
        
        resetPrimary();
        
        break;
      }
      
      case MotionEvent.ACTION_CANCEL:
      {
        /*
         * ACTION_CANCEL would be triggered in some special scenario, sometime.
         */
        
        // Reset pinter IDs.
        resetPrimary();
        resetSecondary();
        
        break;
      }
      
      case MotionEvent.ACTION_MOVE:
      {
        /*
         * ACTION_MOVE would be triggered when the current pointers drag.
         */
        if (primaryPointerId == MotionEvent.INVALID_POINTER_ID)
        {
          Log.w( "onTouch", "ACTION_MOVE: Ignore the 3rd or later pointer: " +
                            primaryPointerId + ", " + secondaryPointerId );
          break;
        }
        
        // Mode 1 reports a continuous pinch or rotate, measured against the down positions.
        if ( touchMode == 0 )
        {
          final int pointerIdx = event.findPointerIndex( primaryPointerId );
          final float curX = event.getX( pointerIdx );
          final float curY = event.getY( pointerIdx );
          
          // Track the position only once it moved more than 5 pixels.
          if ( curX > lastX + 5 || curY > lastY + 5 || curX < lastX - 5 || curY < lastY - 5 )
          {
            lastX = curX;
            lastY = curY;
          }
        }// End of TOUCH mode.
        else
        {           
          final int pointerIdx = event.findPointerIndex(primaryPointerId);
          final int pointerIdx2 = event.findPointerIndex(secondaryPointerId);
          final float curX = event.getX(pointerIdx);
          final float curY = event.getY(pointerIdx);
          final float curX2 = event.getX(pointerIdx2);
          final float curY2 = event.getY(pointerIdx2);
          
          // Save the coordinates of each pointer.
          lastX = curX;
          lastY = curY;
          lastX2 = curX2;
          lastY2 = curY2;
    
          // Calculate the scale ratio based on starting position and current position.
          final float gestureScale = scaleRatio( downX, downY, downX2, downY2,
                                            lastX, lastY, lastX2, lastY2 );
          
          // Calculate rotation angle if necessary.
          final float angle = rotationDelta(downX, downY, downX2, downY2, lastX, lastY, lastX2, lastY2);
          
          final float midX = ( downX + downX2 ) / 2;
          final float midY = ( downY + downY2 ) / 2;
          
          listener.onGesture( 1, gestureScale, angle, midX, midY );
        }// End of SCALE mode.
        
        break;
      } // End of ACTION_MOVE.
    } // End of action-mask switch.
  }
};
