/*
 * Drives the launcher activity through its login, register and forgotten-password modes, as a user
 * would. Each test builds the activity and types into its EditText fields with type. It then calls
 * submit and reads the result from the msg view or from the next activity started. Where a submit
 * goes to the server, the test waits on a condition with await before asserting. Input checks,
 * such as mismatched passwords, are asserted right after submit.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilin.lanrilin.GetStartedActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.SetupActivity;
import com.lanrilin.lanrilin.TermsActivity;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.model.User;
import com.lanrilin.storage.Storage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GetStartedTest extends AppTest {

    /**
     * The view is looked up on every call, so the id must be in the activity's current layout;
     * otherwise the cast result is null and setText throws.
     */
    private static void type(GetStartedActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Tests compare this text with string resources rather than literals, so a change in wording
     * does not break them.
     */
    private static String msg(GetStartedActivity a) {
        return ((TextView) a.findViewById(R.id.msg)).getText().toString();
    }

    /** The launcher's first screen; its texts are printed, as a person would see them. */
    @Test
    public void launcherShowsItsChoices() {
        // setup() takes the activity through create, start and resume, so its layout and action
        // bar exist before they are read.
        GetStartedActivity a = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        android.view.ViewGroup choices = (android.view.ViewGroup) a.findViewById(R.id.get_started);
        StringBuilder screen = new StringBuilder(a.getActionBar().getTitle() + "\n");
        // Every child of the get_started group is cast to TextView, so a child of another view
        // type would fail the test here.
        for (int i = 0; i < choices.getChildCount(); i++)
            screen.append("  ").append(((TextView) choices.getChildAt(i)).getText()).append("\n");
        System.out.print(screen);
        // The login fields start hidden until a choice is made; the label checks below need each
        // label only somewhere in the printed text, in any order.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.login_box).getVisibility());
        assertTrue(screen.toString().contains(a.getString(R.string.login)));
        assertTrue(screen.toString().contains(a.getString(R.string.register)));
        assertTrue(screen.toString().contains(a.getString(R.string.forgot_password)));
    }

    @Test
    public void logInStoresThePlanAndOpensIt() throws Exception {
        // train logs the account in and returns the TrainActivity it reaches; the checks that
        // follow read what that login left in Storage.
        TrainActivity train = train("j1@example.com");
        Storage storage = new Storage(train);
        User user = storage.getUser();
        assertEquals("Annie", user.displayName());
        assertTrue(user.termsAccepted);
        // Plan and pace are checked loosely, at least six weeks and an EASY pace above zero, so
        // the checks hold for any plan that comes back.
        assertTrue(storage.getPlan().numberOfWeeks() >= 6);
        assertTrue(storage.getPaces().getPaceFor("EASY") > 0);
        assertEquals("10K", storage.getTrainingPreference().entry.raceType);

        // a stored user goes straight on
        GetStartedActivity again = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // A fresh launcher with a user already stored must start TrainActivity without any input.
        next(again, TrainActivity.class);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordGiveMessages() throws Exception {
        accountWithPlan("wrong@example.com", "right");
        // An empty password gives the email_error message, which the next wait uses to tell the
        // two messages apart.
        GetStartedActivity a = logIn("wrong@example.com", "");
        assertEquals(a.getString(R.string.email_error), msg(a));

        type(a, R.id.password, "wrong");
        a.submit(null);
        // The wait ends only on a message other than email_error, so the message left from the
        // first submit is not taken for the server's answer.
        await(() -> msg(a).length() > 0 && !msg(a).equals(a.getString(R.string.email_error)));
        assertEquals(a.getString(R.string.login_error), msg(a));
        assertEquals(null, new Storage(a).getUser().id);
    }

    @Test
    public void registerAcceptsTheTermsThenSetsUp() throws Exception {
        GetStartedActivity a = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // showRegister switches the form to register mode, so the name field can be filled.
        a.showRegister(null);
        type(a, R.id.name, "Bo Rider");
        type(a, R.id.email, "j2@example.com");
        type(a, R.id.password, "pw");
        a.submit(null);
        // The submit is answered with a dialog; its terms link is clicked first, and its positive
        // button after that.
        AlertDialog terms = dialog();

        // the terms page opens from the dialog and shows the stand-in's page
        terms.findViewById(R.id.terms).performClick();
        TermsActivity page = next(a, TermsActivity.class);
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.terms)).getLastLoadedUrl().endsWith("/tos"));

        // Accepting the terms leads to SetupActivity, and the stored user then has termsAccepted
        // set and no bio.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        next(a, SetupActivity.class);
        User user = new Storage(a).getUser();
        assertTrue(user.termsAccepted);
        assertEquals(null, user.bio);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        accountWithPlan("j3@example.com", "old");
        GetStartedActivity a = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        a.forgotPassword(null);
        type(a, R.id.email, "j3@example.com");
        a.submit(null);
        await(() -> msg(a).equals(a.getString(R.string.password_request_sent)));
        // The code is taken from the server output with a regular expression; group 1 is the run
        // of digits after the email, so a change in that output line breaks the test.
        Matcher code = Pattern.compile("reset code for j3@example.com: (\\d+)").matcher(serverOutput.toString());
        assertTrue(code.find());

        type(a, R.id.password, code.group(1));
        type(a, R.id.new_password, "new");
        type(a, R.id.confirm_new_password, "other");
        a.submit(null);
        // Asserted without waiting, because mismatched new passwords are turned down before any
        // request is made.
        assertEquals(a.getString(R.string.reset_passwords_must_match), msg(a));

        type(a, R.id.confirm_new_password, "new");
        a.submit(null);
        // The login button showing the login label again marks that the reset is done and the form
        // is back in login mode.
        await(() -> ((TextView) a.findViewById(R.id.login)).getText().toString().equals(a.getString(R.string.login)));
        assertFalse(msg(a).equals(a.getString(R.string.reset_password_request_error)));
        type(a, R.id.password, "new");
        a.submit(null);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        next(a, TrainActivity.class);
    }
}
