package com.lanrilin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.lanrilin.stubs.StubServer;

import android.widget.EditText;

import com.lanrilin.client.RequestCredentials;
import com.lanrilin.lanrilin.GetStartedActivity;
import com.lanrilin.lanrilin.HarderEasierFragment;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.SetupActivity;
import com.lanrilin.lanrilin.TrainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the app under Robolectric against the stand-ins, started once on a free port before the
 * app's clients read their endpoint settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    protected static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    @Before
    public void startStubs() throws Exception {
        if (server == null) {
            server = new StubServer(0, new PrintStream(serverOutput, true));
            String base = "http://127.0.0.1:" + server.getPort();
            System.setProperty("lanrilin.api_endpoint", base);
            System.setProperty("lanrilin.races_endpoint", base);
            System.setProperty("lanrilin.tos_url", base + "/tos");
        }
    }

    /** Runs the main looper until the condition holds, as answers come back from the stand-ins. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Lets the screen settle after a user's action, as a device draws between taps: frame after
     * frame, runs the tasks that are due and draws the screen, so that scrolls move on, until
     * nothing is due within the next frame. Fails when a frame's tasks never end.
     */
    protected static void settle(Activity activity) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            for (int task = 0; task < 1000 && !looper.isIdle(); task++)
                looper.runOneTask();
            assertTrue("the screen never settles", looper.isIdle());
            screen.draw(canvas);
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (looper.isIdle() && (next == 0 || next - SystemClock.uptimeMillis() > 16))
                return;
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        fail("the screen never settles");
    }

    /** Taps the view at its centre, as a finger does: whatever lies on top there takes the tap. */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Sends a request to the plan server stand-in as the app does, and returns its answer. */
    protected static JSONObject http(String method, String path, String body, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (authorization != null)
            c.setRequestProperty("Authorization", authorization);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.hasNext() ? in.next() : "{}");
    }

    /**
     * Makes an account that has accepted the terms, set its bio and chosen a 10K plan, through
     * the stand-in's API; returns its Authorization header.
     */
    protected static String accountWithPlan(String email, String password) throws Exception {
        String auth = account(email, password);
        String id = id(auth);
        http("POST", "users/" + id + "/bio", "{\"display_name\": \"Annie\", \"height\": 66, \"weight\": 150}", auth);
        long raceDate = LocalDate.now().plusWeeks(6).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        http("POST", "users/" + id + "/plan/candidates", "{\"race_type\": \"10K\", \"how_often\": 7, \"goal\": 3300,"
                + " \"race_date\": {\"$date\": " + raceDate + "}}", auth);
        http("PUT", "users/" + id + "/plan/candidate/1", "", auth);
        return auth;
    }

    protected static String id(String auth) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("oauth_consumer_key=\"(\\w+)").matcher(auth);
        m.find();
        return m.group(1);
    }

    /** Makes an account that has accepted the terms; returns its Authorization header. */
    protected static String account(String email, String password) throws Exception {
        JSONObject login = http("POST", "users", new JSONObject().put("email", email).put("password", password)
                .put("name_first", "Ann").put("name_last", "Lee").toString(), null);
        JSONObject token = login.getJSONObject("authorization").getJSONObject("oauth_credentials_token");
        JSONObject client = login.getJSONObject("oauth_credentials_client");
        String id = client.getString("token");
        String auth = new RequestCredentials(token.getString("token"), token.getString("secret"), id,
                client.getString("secret")).getHeaderString();
        http("POST", "users/" + id + "/accept_terms", "{}", auth);
        return auth;
    }

    /** Logs in from the launcher, as a user does, and returns the screen it leads to. */
    protected static GetStartedActivity logIn(String email, String password) throws Exception {
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        start.showLogin(null);
        ((EditText) start.findViewById(R.id.email)).setText(email);
        ((EditText) start.findViewById(R.id.password)).setText(password);
        start.findViewById(R.id.login).performClick();
        return start;
    }

    /** A user with a plan, logged in from the launcher, on the plan's screen. */
    protected static TrainActivity train(String email) throws Exception {
        accountWithPlan(email, "secret");
        return openTrain(email);
    }

    /** Logs in from the launcher a user with a plan, and returns the plan's screen. */
    protected static TrainActivity openTrain(String email) throws Exception {
        final GetStartedActivity start = logIn(email, "secret");
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        return next(start, TrainActivity.class);
    }

    /** The dialog that the screen shows now, once it shows one (progress dialogs aside). */
    protected static AlertDialog dialog() throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /** The view of the setup step shown now. */
    protected static View step(SetupActivity a, Class<? extends Fragment> type) throws Exception {
        await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null)
                    return true;
            return false;
        });
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return f.getView();
        return null;
    }

    /** Waits for the candidates, picks the one shown, and returns the plan screen it leads to. */
    protected static TrainActivity finish(SetupActivity a) throws Exception {
        View candidates = step(a, HarderEasierFragment.class);
        await(() -> candidates.findViewById(R.id.candidates).getVisibility() == View.VISIBLE);
        settle(a);
        candidates.findViewById(R.id.harder).performClick();
        settle(a);
        candidates.findViewById(R.id.finish).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a, TrainActivity.class);
    }

    /** Opens a drawer item (its position over both menu lists) and returns the screen it starts. */
    protected static <T extends Activity> T drawer(Activity from, int position, Class<T> expected) throws Exception {
        android.widget.ListView list = (android.widget.ListView) from.findViewById(position < 3 ? R.id.left_menu_list1 : R.id.left_menu_list2);
        int row = position < 3 ? position : position - 3;
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return next(from, expected);
    }

    /** Hands the finished activity's result to the one that started it. */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Starts the activity that the given one started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        return controller.get();
    }
}
