/*
 * Reaches Home through a stub server and opens its drawer with the d8 view in setUp; each test
 * then taps drawer rows and checks where each dialog's buttons lead. open and tap find the dialog
 * a click produced through Robolectric's ShadowDialog.getLatestDialog. assertMail takes the next
 * activity start from the application's shadow and expects a chooser wrapped around a SENDTO mail.
 * The rate text and the feedback text are both shown by FeedbackRateDialog, chosen by the row
 * tapped in FeedbackChoiceDialog or by the tag given to showWithTag.
 */
package com.beldedor.dailygames.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.beldedor.dailygames.ui.HomeActivity;
import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.casual.gameday.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The feedback-choice, rate-us, feedback and exit dialogs that Home's drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private StubServer server;
    private final Host host = new Host();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.useAsProxy();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        home = (HomeActivity) host.top();
        home.findViewById(R.id.d8).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps a drawer item and returns the dialog it shows. */
    private Dialog open(int item, Class<? extends Dialog> type) {
        home.findViewById(item).performClick();
        // Only the dialog shown last is seen, so the click must show its dialog at once, with no
        // posted delay.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(dialog));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the view in the dialog and returns the dialog it leads to, the one now shown. */
    private Dialog tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Every tapped view must dismiss its dialog. When the tap starts an activity instead of
        // another dialog, the value returned is just the last dialog shown, and callers ignore it.
        assertFalse(dialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The mail app chooser for a message to the app's feedback address. */
    private void assertMail(String subject) {
        // getNextStartedActivity removes the start it returns, so consecutive checks see
        // consecutive starts in order.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address and body come from string resources, so the check follows whatever those
        // resources hold.
        assertEquals(Uri.parse("mailto:" + home.getString(R.string.d7)), mail.getData());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.d8), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackChoiceLeadsToTheStorePageAndToTheFeedbackMail() {
        Dialog rate = tap(open(R.id.gv, FeedbackChoiceDialog.class), R.id.eq);
        assertTrue(rate instanceof FeedbackRateDialog && rate.isShowing());
        assertEquals(home.getString(R.string.gt), text(rate, R.id.en));
        // On the rate variant the ep button opens the app's store page as a VIEW intent; on the
        // feedback variant the same button sends mail instead.
        tap(rate, R.id.ep);
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.casual.gameday"), store.getData());

        Dialog feedback = tap(open(R.id.gv, FeedbackChoiceDialog.class), R.id.er);
        assertTrue(feedback instanceof FeedbackRateDialog && feedback.isShowing());
        assertEquals(home.getString(R.string.gq), text(feedback, R.id.en));
        tap(feedback, R.id.ep);
        assertMail(home.getString(R.string.d9));
    }

    @Test
    public void exitDialogStaysUntilTappedAndSendsTheQuestionMail() {
        Dialog exit = open(R.id.gy, ExitConfirmDialog.class);
        // Back leaves the exit dialog showing; only its eu and ev buttons close it.
        exit.onBackPressed();
        assertTrue(exit.isShowing());
        tap(exit, R.id.eu);
        assertMail(home.getString(R.string.d_));

        // ev closes the dialog with no activity start and without finishing Home.
        tap(open(R.id.gy, ExitConfirmDialog.class), R.id.ev);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertFalse(home.isFinishing());

        // The drawer is still open, so its gs row can be tapped; it sends the same subject, d9, as
        // the feedback dialog.
        home.findViewById(R.id.gs).performClick();
        assertMail(home.getString(R.string.d9));
    }

    @Test
    public void rateDialogShownAgainWithTheFeedbackTagShowsTheFeedbackTexts() {
        FeedbackRateDialog dialog = new FeedbackRateDialog(home);
        // One instance shown twice with different tags must rebind all three texts, not keep those
        // from its first showing.
        dialog.showWithTag("TAG_RATE_US");
        assertEquals(home.getString(R.string.gt), text(dialog, R.id.en));
        dialog.dismiss();
        dialog.showWithTag("TAG_FEED_BACK");
        assertEquals(home.getString(R.string.gq), text(dialog, R.id.en));
        assertEquals(home.getString(R.string.gp), text(dialog, R.id.eo));
        assertEquals(home.getString(R.string.go), text(dialog, R.id.ep));
        tap(dialog, R.id.ep);
        assertMail(home.getString(R.string.d9));
    }
}
