package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/**
 * Dialog using the app's Dialog style; instance points at the shown one so static code can
 * dismiss it or pass it to button listeners.
 */
public class MessageDialog extends Dialog
{
    static final String TAG = MessageDialog.class.getSimpleName();
    static MessageDialog instance = null;

    @Override
    public void onBackPressed()
    {
        dismiss();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared on stop so dismissActive and the click listeners never reach a dialog that is
        // gone.
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Eats the first press of Menu and Search so they do not reach the dialog; repeats fall
        // through.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static void dismissActive()
    {
        if (instance != null)
        {
            instance.dismiss();
        }
    }

    public MessageDialog(Context context)
    {
        super(context, R.style.Dialog);
    }
}
