/*
 * Holds a float that either sits at a fixed value or ramps linearly toward a target over a
 * duration measured in wall-clock milliseconds. setValue jumps at once and stops any ramp,
 * animateTo starts a ramp from the previous target, and getValue works out the current point from
 * the elapsed time each time it is read. A ramp ends only when getValue sees it complete and
 * clears running, so the flag stays true until someone samples the value.
 */
package com.torletro.layout;

import android.util.Log;

final class AnimatedValue {

    final PhotoPlayerController owner;

    float           startValue;
    
    float           targetValue;
    
    float           delta;
    
    long            duration;
    
    long            startTime;
    
    boolean         running;
    
    Runnable        callback;
    
    AnimatedValue(PhotoPlayerController owner, float value) {
        super();
        this.owner = owner;
        this.startValue = 0.0f;
        this.targetValue = 0.0f;
        this.delta = 0.0f;
        this.duration = 0;
        this.startTime = 0;
        this.running = false;
        this.callback = null;
        
        this.startValue = this.targetValue = value;
    }
    
    final void setValue(float value) {
        this.running = false;
        this.startValue = this.targetValue = value;
    }
    
    final void animateTo(long duration, float value, Runnable cb) {
        // A zero or negative duration would divide by zero in getValue, so it becomes an immediate
        // jump instead.
        if (duration <= 0) {
            Log.w(PhotoPlayerController.logTag, "ImageEffectElement.Reset(): parameter error, the duration should great than 0!!");
            setValue(value);
        }
        else {
            this.duration    = duration;
            this.startTime   = System.currentTimeMillis();
            // The new ramp begins at the previous target, not at the value on screen, so
            // retargeting mid-ramp restarts from where the last ramp was headed.
            this.startValue  = this.targetValue;
            this.targetValue = value;
            this.delta       = this.targetValue - this.startValue;
            this.running     = true;
            this.callback    = cb;
        }
    }
    
    final float getValue() {
        float now;
        if (!running)
            now = this.targetValue;
        else {
            // Fraction of the ramp elapsed, e.g. 50 ms into a 200 ms ramp gives 0.25 and a result
            // of startValue + 0.25 * delta; the clamp keeps a clock step backwards or an overrun
            // inside the range.
            now = (float)(System.currentTimeMillis() - startTime) / (float)duration;
            now = Math.min(Math.max(now, 0f), 1f);
            if (now >= 1f)
                this.running = false;
            now = startValue + now * delta;
        }
        return now;
    }
    
}
