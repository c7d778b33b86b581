package net.vallara.uniform.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import net.vallara.AcbUserConfig;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.gdpr.GdprManager;
import net.vallara.land.gdpr.GdprState;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import solitaire.AppRunner;

/**
 * A German locale makes the user a GDPR user, so consent starts as TO_BE_CONFIRMED instead of
 * ACCEPTED.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "de-rDE")
public class GdprFacadeTest {

    private static boolean h5GameGranted() throws Exception {
        java.lang.reflect.Field field = AcbH5GameManager.class.getDeclaredField("gdprConsentGranted");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    public void consentDialogAcceptAndDeclineChangeTheState() throws Exception {
        HSApplication app = (HSApplication) HSApplication.getContext();
        assertTrue(GdprFacade.isGdprUser());
        assertEquals(GdprState.TO_BE_CONFIRMED, GdprFacade.getConsentState());
        assertEquals(GdprState.TO_BE_CONFIRMED, GdprManager.getInstance(app).getState());

        final List<String> answers = new ArrayList<>();
        ConsentListener listener = new ConsentListener() {
            @Override
            public void onAccept() {
                answers.add("accept");
            }

            @Override
            public void onDecline() {
                answers.add("decline");
            }
        };
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat needs an AppCompat theme in place before onCreate, so the theme is set before
        // setup().
        host.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        host.setup();

        // Accepted in the dialog.
        GdprFacade.show(host.get(), ConsentStyle.AGREE_STYLE, "https://example.com/privacy", listener);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(GdprState.ACCEPTED, GdprFacade.getConsentState());
        assertEquals(GdprState.ACCEPTED, GdprManager.getInstance(app).getState());
        assertTrue(AcbUserConfig.getInstance().isGdprConsentGranted());
        assertTrue(h5GameGranted());

        // Declined on the page the dialog's link opens.
        GdprFacade.show(host.get(), ConsentStyle.AGREE_STYLE, "https://example.com/privacy", listener);
        dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.tv_message);
        Spanned text = (Spanned) message.getText();
        // The first clickable span in the message opens the consent page with the given URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("https://example.com/privacy", intent.getStringExtra("url"));
        GdprConsentReadActivity page = Robolectric.buildActivity(GdprConsentReadActivity.class, intent).setup().get();
        page.findViewById(R.id.button_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Declining on the page finishes the page and also closes the dialog behind it.
        assertFalse(dialog.isShowing());
        assertEquals(GdprState.DECLINED, GdprFacade.getConsentState());
        assertEquals(GdprState.DECLINED, GdprManager.getInstance(app).getState());
        assertFalse(AcbUserConfig.getInstance().isGdprConsentGranted());
        assertFalse(h5GameGranted());
        assertEquals(2, HyperDataStore.getStore("HSGdprConsent").getInt("GrantedState", 0));
        // The listener hears each dialog's answer exactly once, in order.
        assertEquals(List.of("accept", "decline"), answers);
    }
}
