/*
 * Tests the app's HTTP client against the stub server that AppTest starts. The first two tests
 * check pure rules: the OAuth header's text, how request bodies are built, and how status codes
 * are sorted. The last test makes a round trip: a Facebook login, then a posted plan, an edited
 * week, a fetched plan, and a refusal for forged credentials. Each server call goes through call,
 * which waits on the main looper until the client's callback has fired.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrilin.client.APIPlan;
import com.lanrilin.client.APIResult;
import com.lanrilin.client.APIUser;
import com.lanrilin.client.Client;
import com.lanrilin.client.RequestCredentials;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.Plan;
import com.lanrilin.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ClientTest extends AppTest {

    /** Runs a call of the client and returns the stand-in's answer. */
    private static APIResult call(java.util.function.Consumer<RequestRunnable> request) throws Exception {
        // A one-slot array lets the anonymous runnable hand its result out, since a local the
        // lambda captures must stay effectively final.
        APIResult[] answer = new APIResult[1];
        request.accept(new RequestRunnable() {
            @Override
            public void run() {
                answer[0] = result;
            }
        });
        // Answers arrive through the main looper, so await keeps idling it until the callback has
        // filled the slot.
        await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void authorizationHeaderIsPercentEncodedPlaintext() {
        // With PLAINTEXT the signature is the client secret and the token secret joined by "&",
        // percent-encoded as %26: "cs" and "ts" give "cs%26ts". The header ends with a trailing
        // comma.
        assertEquals("oauth_consumer_key=\"ck\",oauth_token=\"t-1\",oauth_signature_method=\"PLAINTEXT\","
                + "oauth_signature=\"cs%26ts\",", new RequestCredentials("t-1", "ts", "ck", "cs").getHeaderString());
    }

    @Test
    public void requestDataAndResultRules() throws Exception {
        // RequestData built empty serialises its params map to JSON, while one built from a string
        // hands that string back unchanged.
        RequestData params = new RequestData();
        params.getParams().put("email", "a@b.c");
        assertEquals("a@b.c", new JSONObject(params.getJSON()).getString("email"));
        assertEquals("{\"x\":1}", new RequestData("{\"x\":1}").getJSON());

        // A 204 with an empty body still counts as ok.
        assertTrue(new APIResult(204, "").ok());
        assertFalse(new APIResult(401, "{}").ok());
        // A 401 is both not ok and a server error, while NO_ANSWER and 200 are neither.
        assertTrue(new APIResult(401, "{}").serverError());
        assertFalse(new APIResult(APIResult.NO_ANSWER, "{}").serverError());
        assertFalse(new APIResult(200, "{}").serverError());
    }

    @Test
    public void facebookLoginPostPlanAndPutWeekDaysReachTheServer() throws Exception {
        // A bare Activity serves only as the Context the Client needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Client client = new Client(activity);
        APIResult fb = call(cb -> client.facebookLogin("fb-42", "token", cb));
        assertTrue(fb.ok());
        User user = APIUser.fromLogin(fb.getResponse());
        assertNotNull(user.id);
        // Logging in again with the same Facebook id but a different token must give back the same
        // user id.
        assertEquals(user.id, APIUser.fromLogin(call(cb -> client.facebookLogin("fb-42", "other", cb)).getResponse()).id);
        // Later calls must be signed as this user, or the server would refuse them.
        client.setCredentials(user.getRequestCredentials());

        // The stored plan has one day at epoch 0, written as {"$date": 0}, with one workout
        // labelled "Run".
        Plan plan = Plan.fromStorage("{\"day\": [{\"date\": {\"$date\": 0}, \"workout\": [{\"label\": \"Run\"}]}]}", Plan.class);
        APIResult posted = call(cb -> client.postPlan(user.id, new RequestData(plan.toStorage()), cb));
        assertEquals("Run", APIPlan.fromGetPlan(posted.getResponse()).getDays().get(0).workouts.get(0).label);

        // After the label is changed and sent with putWeekDays, a fresh getPlan must show the new
        // label, which proves the server stored it.
        plan.getDays().get(0).workouts.get(0).label = "Long run";
        assertTrue(call(cb -> client.putWeekDays(user.id, new RequestData(plan.toStorage()), cb)).ok());
        Plan stored = APIPlan.fromGetPlan(call(cb -> client.getPlan(user.id, cb)).getResponse());
        assertEquals("Long run", stored.getDays().get(0).workouts.get(0).label);

        // This header carries the real user id but an unknown token and secrets, so the server
        // must answer 401.
        client.setCredentials(new RequestCredentials("forged", "x", user.id, "y"));
        assertEquals(401, call(cb -> client.getPlan(user.id, cb)).getStatusCode());
    }
}
