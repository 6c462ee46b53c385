/*
 * Drives the About page through PagesTestSupport. It checks the shown version, enters a bad serial
 * and then an empty one in the activation dialog, and follows the guide and open-source buttons to
 * the PureWebView intents they start. It also opens two settings pages and returns with Back, then
 * checks that the cloud settings button is gone. enterSerial acts on whichever dialog is latest,
 * so each call depends on the dialog the step before opened.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.huf4android.ActivationDialog;
import com.torletro.huf4android.App;
import com.torletro.huf4android.PureWebView;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About shows the version, refuses bad and empty serials, opens the guide, licence and settings; cloud settings stay hidden unlicensed. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static ActivationDialog enterSerial(String serial) {
        // The latest dialog must be an ActivationDialog; the cast fails otherwise.
        ActivationDialog dialog = (ActivationDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(serial);
        dialog.findViewById(R.id.positiveButton).performClick();
        // Idles so the dialog's response, such as a new dialog with a message, exists before the
        // caller inspects it.
        PagesTestSupport.idle();
        return dialog;
    }

    @Test
    public void versionActivationGuideLicenceAndSettings() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.About.getName());
        PagesTestSupport.idle();
        assertEquals(App.getVersionName(),
                ((TextView) app.view(PageType.About).findViewById(R.id.AboutPageVersionNum)).getText().toString());

        // The expected refusal text comes from resources, so the check does not depend on the
        // wording or locale.
        String refused = app.page.getString(R.string.You_did_not_enter_a_valid_serial_number_Please_re_enter_the_number);
        app.click(PageType.About, R.id.AboutPageActivationButton);
        ActivationDialog first = enterSerial("0000-1111-2222");
        // A refused serial opens a new dialog instead of reusing the old one, and that dialog
        // carries the refusal message.
        ActivationDialog again = (ActivationDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertEquals(refused, ((TextView) again.findViewById(R.id.message)).getText().toString());
        assertFalse(ProductActivation.isActivated());
        // An empty serial is refused the same way: another new dialog, and still no activation.
        enterSerial("");
        assertNotSame(again, ShadowDialog.getLatestDialog());
        assertFalse(ProductActivation.isActivated());

        app.click(PageType.About, R.id.AboutPageUserGuideButton);
        Intent guide = shadowOf(app.page).getNextStartedActivity();
        assertEquals(PureWebView.class.getName(), guide.getComponent().getClassName());
        // The "openwebpage" extra tells the two targets apart; a missing extra reads as 0 and
        // fails the check.
        assertEquals(103, guide.getIntExtra("openwebpage", 0));
        app.click(PageType.About, R.id.AboutPageOpenSourceButton);
        assertEquals(105, shadowOf(app.page).getNextStartedActivity().getIntExtra("openwebpage", 0));

        app.click(PageType.About, R.id.AboutPageDMSSettingButton);
        // assertSame requires the registered controller instance itself to be current, not a new
        // one.
        assertSame(app.vlm.getController(PageType.DMSSetting), app.vlm.getCurrentController());
        // Back pops the settings page so the next click lands on About again.
        app.page.onBackPressed();
        PagesTestSupport.idle();
        app.click(PageType.About, R.id.AboutPageVideoButton);
        assertSame(app.vlm.getController(PageType.VideoSetting), app.vlm.getCurrentController());
        app.page.onBackPressed();
        PagesTestSupport.idle();

        // the cloud settings entry stays hidden: the product is not licensed for the cloud
        assertEquals(View.GONE, app.view(PageType.About).findViewById(R.id.AboutPageCloudSettingButton).getVisibility());
    }
}
