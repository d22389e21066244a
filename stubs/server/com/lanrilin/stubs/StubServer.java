/*
 * Stand-in for the servers that LanriLin calls and that can't be had here: the plan server
 * (accounts, profile, plans, logs, paces), the races web service and the terms page. It keeps
 * everything in memory and serves plain HTTP on 127.0.0.1. Password reset codes go to its
 * output in place of an e-mail.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.lanrilin.stubs.StubServer -Dexec.args=8080
 */
package com.lanrilin.stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final String RACES_FILE = "stubs/server/races.json";
    static final int RACES_PAGE_SIZE = 10;

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    private static final String[] DAY_KEYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    /** Runs a week that the how-often step starts at (its bar's progress 2). */
    private static final int DEFAULT_HOW_OFTEN = 3;
    private static final Pattern AUTH_PAIR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private HttpServer http;
    private final PrintStream out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final JsonNode races;

    /** One user, with what the server keeps of it. */
    static class Account {
        String id;
        String secret;
        Set<String> tokens = new HashSet<String>();
        Map<String, String> tokenSecrets = new HashMap<String, String>();
        String email;
        String password;
        String fbId;
        String nameFirst = "";
        String nameLast = "";
        boolean termsAccepted;
        JsonNode vitals;
        JsonNode setup;
        ArrayNode candidates;
        ObjectNode plan;
        ObjectNode pace;
        ArrayNode logDays = JSON.createArrayNode();
        String resetCode;
    }

    /** An answer: its status and JSON or text body. */
    static class Answer {
        final int status;
        final String body;
        final String type;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body instanceof String ? (String) body : body.toString();
            this.type = body instanceof String ? "text/html" : "application/json";
        }
    }

    public StubServer(int port, PrintStream out) throws IOException {
        this.out = out;
        this.races = JSON.readTree(new File(RACES_FILE));
        start(port);
    }

    /** Listens again, with all that it keeps, after a stop. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out);
        String base = "http://127.0.0.1:" + server.getPort();
        System.out.println("Stand-ins serving on " + base + ": point the app at them with");
        System.out.println("  -Dlanrilin.api_endpoint=" + base + " -Dlanrilin.races_endpoint=" + base
                + " -Dlanrilin.tos_url=" + base + "/tos");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type + "; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Answer error(int status, String message) {
        return new Answer(status, JSON.createObjectNode().put("error", message));
    }

    private static Answer ok(JsonNode body) {
        return new Answer(200, body);
    }

    private static Answer status() {
        return ok(JSON.createObjectNode().put("status", "ok"));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonNode parse(String body) {
        try {
            return body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage());
        }
    }

    synchronized Answer route(String method, String path, String body, String authorization) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        switch (route) {
            case "GET tos":
                return new Answer(200, "<html><body><h1>Terms of service</h1><p>LanriLin coaches you at your own risk."
                        + " Your runs and profile are kept to build your plan.</p></body></html>");
            case "POST App_WebService/Race.asmx":
                return races(body);
            case "POST auth/login":
                return login(decode(p[2]), decode(p[3]));
            case "POST auth/facebook":
                return facebookLogin(decode(p[2]));
            case "POST auth/request_new_pass":
                return requestNewPassword(parse(body).path("email").asText());
            case "POST auth/reset_pass":
                return resetPassword(parse(body));
            case "POST auth/logout":
                Account account = authorized(null, authorization);
                if (account == null)
                    return error(401, "not logged in");
                account.tokens.remove(credentials(authorization).get("oauth_token"));
                return status();
            case "POST users":
                if (p.length == 1)
                    return register(parse(body));
                break;
            default:
        }
        if (p.length < 2 || !p[0].equals("users"))
            return error(404, "no such path: " + path);
        Account account = authorized(p[1], authorization);
        if (account == null)
            return error(401, "bad credentials");
        return user(account, method, p, body);
    }

    private Answer user(Account a, String method, String[] p, String body) {
        String resource = p.length > 2 ? p[2] : "";
        switch (method + " " + resource) {
            case "GET ":
                return ok(userJson(a));
            case "GET training_preference":
                ObjectNode answer = JSON.createObjectNode();
                ArrayNode preferences = answer.putObject("user").putObject("profile").putArray("training_preference");
                if (a.setup != null)
                    preferences.addObject().set("entry", a.setup);
                return ok(answer);
            case "GET pace":
                return a.pace == null ? error(404, "no pace yet") : ok(a.pace);
            case "POST bio":
                a.vitals = parse(body);
                return status();
            case "POST accept_terms":
                a.termsAccepted = true;
                return status();
            case "GET log":
                ObjectNode log = JSON.createObjectNode();
                log.putObject("log").set("day", a.logDays);
                return ok(log);
            case "POST log":
            case "PUT log":
            case "DELETE log":
                return log(a, method, p, body);
            default:
        }
        if (!resource.equals("plan"))
            return error(404, "no such path");
        if (p.length > 3 && p[3].equals("candidates") && method.equals("POST"))
            return candidates(a, parse(body));
        if (p.length > 4 && p[3].equals("candidate") && method.equals("PUT")) {
            int index = Integer.parseInt(p[4]);
            if (a.candidates == null || index < 0 || index >= a.candidates.size())
                return error(404, "no such candidate");
            a.plan = (ObjectNode) a.candidates.get(index);
            return status();
        }
        if (p.length > 3 && method.equals("PUT"))
            return reorderWeek(a, Integer.parseInt(p[3]), parse(body).path("new_week"));
        switch (method) {
            case "GET":
                return a.plan == null ? error(404, "no plan") : ok(planAnswer(a.plan));
            case "POST":
            case "PUT":
                JsonNode plan = parse(body);
                if (!plan.path("day").isArray())
                    return error(400, "a plan needs its days");
                a.plan = (ObjectNode) plan;
                return method.equals("POST") ? ok(planAnswer(a.plan)) : status();
            case "DELETE":
                if (a.plan == null)
                    return error(404, "no plan");
                ObjectNode deleted = planAnswer(a.plan);
                a.plan = null;
                a.logDays = JSON.createArrayNode();
                return ok(deleted);
            default:
                return error(405, "method not allowed");
        }
    }

    private static ObjectNode planAnswer(JsonNode plan) {
        ObjectNode answer = JSON.createObjectNode();
        answer.set("plan_user", plan);
        return answer;
    }

    // Accounts

    private Answer loginAnswer(Account a) {
        String token = Long.toHexString(random.nextLong());
        String secret = Long.toHexString(random.nextLong());
        a.tokens.add(token);
        a.tokenSecrets.put(token, secret);
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode authorization = answer.putObject("authorization");
        authorization.putObject("oauth_credentials_token").put("token", token).put("secret", secret);
        authorization.put("terms_accepted", a.termsAccepted);
        answer.putObject("oauth_credentials_client").put("token", a.id).put("secret", a.secret);
        return ok(answer);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values())
            if (email.equalsIgnoreCase(a.email))
                return a;
        return null;
    }

    private Account newAccount() {
        Account a = new Account();
        a.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        a.secret = Long.toHexString(random.nextLong());
        accounts.put(a.id, a);
        return a;
    }

    private Answer login(String email, String password) {
        Account a = byEmail(email);
        if (a == null || a.password == null || !a.password.equals(password))
            return error(401, "wrong email or password");
        return loginAnswer(a);
    }

    private Answer facebookLogin(String fbUserId) {
        for (Account a : accounts.values())
            if (fbUserId.equals(a.fbId))
                return loginAnswer(a);
        Account a = newAccount();
        a.fbId = fbUserId;
        return loginAnswer(a);
    }

    private Answer register(JsonNode params) {
        String email = params.path("email").asText("").trim();
        String password = params.path("password").asText("");
        if (email.isEmpty() || password.isEmpty())
            return error(400, "email and password are needed");
        if (byEmail(email) != null)
            return error(409, "this email is taken");
        Account a = newAccount();
        a.email = email;
        a.password = password;
        a.nameFirst = params.path("name_first").asText("");
        a.nameLast = params.path("name_last").asText("");
        return loginAnswer(a);
    }

    private Answer requestNewPassword(String email) {
        Account a = byEmail(email);
        if (a == null)
            return error(404, "no account with this email");
        a.resetCode = String.format("%06d", random.nextInt(1000000));
        out.println("reset code for " + a.email + ": " + a.resetCode);
        return status();
    }

    private Answer resetPassword(JsonNode params) {
        Account a = byEmail(params.path("email").asText(""));
        String password = params.path("new_password").asText("");
        if (a == null || a.resetCode == null || !a.resetCode.equals(params.path("reset_code").asText()))
            return error(400, "wrong reset code");
        if (password.isEmpty())
            return error(400, "a password is needed");
        a.password = password;
        a.resetCode = null;
        return status();
    }

    private static Map<String, String> credentials(String header) {
        Map<String, String> values = new HashMap<String, String>();
        if (header != null) {
            Matcher m = AUTH_PAIR.matcher(header);
            while (m.find())
                values.put(m.group(1), decode(m.group(2)));
        }
        return values;
    }

    /**
     * @return the account whose PLAINTEXT credentials the header carries, when they are its own
     * and, with an id, the account is that id's; else null
     */
    private Account authorized(String id, String header) {
        Map<String, String> c = credentials(header);
        Account a = accounts.get(c.get("oauth_consumer_key"));
        String token = c.get("oauth_token");
        if (a == null || (id != null && !a.id.equals(id)) || !a.tokens.contains(token)
                || !"PLAINTEXT".equals(c.get("oauth_signature_method"))
                || !(a.secret + "&" + a.tokenSecrets.get(token)).equals(c.get("oauth_signature")))
            return null;
        return a;
    }

    private static ObjectNode userJson(Account a) {
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode user = answer.putObject("user");
        user.put("email", a.email == null ? "" : a.email);
        if (a.fbId != null)
            user.put("fb_id", a.fbId);
        ObjectNode profile = user.putObject("profile");
        profile.put("name_first", a.nameFirst).put("name_last", a.nameLast).put("name_nick", a.nameFirst);
        if (a.vitals != null)
            profile.set("vitals", a.vitals);
        user.putObject("state").put("has_set_bio", a.vitals != null).put("has_set_plan", a.plan != null);
        return answer;
    }

    // Plans

    private static long utcMillis(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static LocalDate utcDate(JsonNode date) {
        return java.time.Instant.ofEpochMilli(date.path("$date").asLong()).atZone(ZoneOffset.UTC).toLocalDate();
    }

    private static ObjectNode quantity(double value, String unit, String formatted) {
        return JSON.createObjectNode().put("quantity", value).put("unit", unit).put("formatted", formatted);
    }

    private static ObjectNode workout(String label, String description, ObjectNode volume, String intensity) {
        ObjectNode w = JSON.createObjectNode().put("label", label);
        w.putArray("routine_set").addObject().putArray("routine").addObject().put("description", description);
        w.set("total_volume", volume);
        w.put("average_intensity", intensity);
        return w;
    }

    private static String miles(double m) {
        return String.format(java.util.Locale.US, "%.1f mi", m);
    }

    /**
     * Builds three candidate plans (easier, moderate, harder) from the posted setup: weeks from
     * this week's Sunday up to the race date, or eight weeks to get fit on the chosen days.
     */
    private Answer candidates(Account a, JsonNode setup) {
        // The app skips the how-often step for a user with a bio and then sends 0: the account's
        // earlier answer stands, or the step's own default.
        if (setup.path("how_often").asInt() == 0)
            ((ObjectNode) setup).put("how_often", a.setup == null ? DEFAULT_HOW_OFTEN : a.setup.path("how_often").asInt());
        a.setup = setup;
        LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY));
        boolean justGetFit = setup.path("just_get_fit").asBoolean();
        LocalDate raceDate = setup.path("race_date").has("$date") ? utcDate(setup.path("race_date")) : null;
        int weeks = justGetFit || raceDate == null ? 8
                : (int) Math.max(1, Math.min(52, ChronoUnit.DAYS.between(start, raceDate) / 7 + 1));
        double raceMiles = raceMiles(setup.path("race_type").asText());
        Integer goal = setup.path("goal").isNumber() ? setup.path("goal").asInt() : null;
        a.pace = paceTable(goal != null && raceMiles > 0 ? goal / raceMiles : 600);

        ArrayNode candidates = JSON.createArrayNode();
        double[] difficulties = {0.8, 1.0, 1.2};
        for (double difficulty : difficulties) {
            ObjectNode plan = JSON.createObjectNode();
            ArrayNode days = plan.putArray("day");
            for (int d = 0; d < weeks * 7; d++) {
                LocalDate date = start.plusDays(d);
                ObjectNode day = days.addObject();
                day.putObject("date").put("$date", utcMillis(date));
                ArrayNode workouts = day.putArray("workout");
                if (justGetFit) {
                    int minutes = setup.path("just_get_fit_days").path(DAY_KEYS[d % 7]).asInt();
                    if (minutes > 0) {
                        int m = (int) Math.round(minutes * difficulty * (0.8 + 0.2 * (d / 7) / Math.max(1, weeks - 1)));
                        workouts.add(workout("Run", "Run " + m + " minutes at an easy pace",
                                quantity(m, "MINUTE", m + " min"), "EASY"));
                    }
                } else if (raceDate != null && date.equals(raceDate)) {
                    workouts.add(workout("Race day", setup.path("race_type").asText(),
                            quantity(raceMiles, "MILE", miles(raceMiles)), "RACE"));
                } else if (runsOn(d % 7, setup.path("how_often").asInt())) {
                    double build = 0.7 + 0.3 * Math.min(1.0, (d / 7) / Math.max(1.0, weeks - 2));
                    boolean longRun = d % 7 == 0;
                    double m = Math.max(1, Math.round(raceMiles * (longRun ? 0.6 : 0.35) * build * difficulty * 10) / 10.0);
                    String intensity = longRun ? "EASY" : (d % 7 == 3 ? "TEMPO" : "EASY");
                    workouts.add(workout(longRun ? "Long run" : intensity.equals("TEMPO") ? "Tempo run" : "Easy run",
                            "Run " + miles(m) + " at " + intensity.toLowerCase() + " pace",
                            quantity(m, "MILE", miles(m)), intensity));
                }
            }
            candidates.add(plan);
        }
        a.candidates = candidates;

        ObjectNode answer = JSON.createObjectNode();
        ObjectNode result = answer.putObject("plan_candidates");
        result.set("candidate", candidates);
        result.put("feedback", feedback(setup, goal, raceMiles));
        return ok(answer);
    }

    /** Spreads the runs of a week over its days, Sunday first. */
    private static boolean runsOn(int dayOfWeek, int howOften) {
        int n = Math.max(1, Math.min(7, howOften));
        for (int i = 0; i < n; i++)
            if (i * 7 / n == dayOfWeek)
                return true;
        return false;
    }

    private static double raceMiles(String raceType) {
        switch (raceType) {
            case "1 Mile": return 1.0;
            case "5K": return 3.10686;
            case "10K": return 6.21371;
            case "Half Marathon": return 13.1094;
            case "Marathon": return 26.2188;
            default: return 0;
        }
    }

    /** @return a word on a goal more than a tenth faster than the recent race predicts, else "" */
    private static String feedback(JsonNode setup, Integer goal, double raceMiles) {
        double recentMiles = setup.path("recent_race_distance").asDouble();
        int recentTime = setup.path("recent_race_time").asInt();
        if (goal == null || raceMiles == 0 || recentMiles == 0 || recentTime == 0)
            return "";
        long predicted = Math.round(recentTime * Math.pow(raceMiles / recentMiles, 1.06));
        if (goal >= predicted * 0.9)
            return "";
        return String.format("Your goal of %d:%02d:%02d is far faster than the %d:%02d:%02d that your recent race"
                + " predicts. You may want an easier goal.", goal / 3600, goal % 3600 / 60, goal % 60,
                predicted / 3600, predicted % 3600 / 60, predicted % 60);
    }

    /** Paces per mile for each intensity, from the goal pace. */
    private static ObjectNode paceTable(double goalSecondsPerMile) {
        ObjectNode pace = JSON.createObjectNode();
        ObjectNode intensities = pace.putArray("pace_user").addObject().put("pace_offset", 0).putObject("intensity");
        String[] names = {"EASY", "TEMPO", "RACE", "INTERVAL"};
        double[] factors = {1.25, 1.05, 1.0, 0.95};
        for (int i = 0; i < names.length; i++) {
            long s = Math.round(goalSecondsPerMile * factors[i]);
            intensities.putObject(names[i]).set("time", quantity(s, "SECOND", String.format("%d:%02d", s / 60, s % 60)));
        }
        pace.put("pace_user_index_offset", 0);
        return pace;
    }

    /**
     * Moves the workouts of a week: slot i of new_week names the day whose workouts go to the
     * week's i-th day.
     */
    private Answer reorderWeek(Account a, int week, JsonNode newWeek) {
        if (a.plan == null)
            return error(404, "no plan");
        ArrayNode days = (ArrayNode) a.plan.path("day");
        if (!newWeek.isArray() || newWeek.size() != 7 || week < 0 || (week + 1) * 7 > days.size())
            return error(400, "a week is 7 days of the plan");
        JsonNode[] workouts = new JsonNode[7];
        for (int i = 0; i < 7; i++)
            workouts[i] = days.get(week * 7 + java.util.Arrays.asList(DAY_KEYS).indexOf(newWeek.get(i).asText())).path("workout");
        for (int i = 0; i < 7; i++)
            ((ObjectNode) days.get(week * 7 + i)).set("workout", workouts[i]);
        return status();
    }

    // Logs, kept by their UTC midnight in milliseconds

    private ObjectNode logDay(Account a, long date, boolean create) {
        for (JsonNode day : a.logDays)
            if (day.path("date").path("$date").asLong() == date)
                return (ObjectNode) day;
        if (!create)
            return null;
        ObjectNode day = JSON.createObjectNode();
        day.putObject("date").put("$date", date);
        day.putArray("entry");
        int i = 0;
        while (i < a.logDays.size() && a.logDays.get(i).path("date").path("$date").asLong() < date)
            i++;
        a.logDays.insert(i, day);
        return day;
    }

    private Answer log(Account a, String method, String[] p, String body) {
        if (p.length == 3 && method.equals("POST")) {
            JsonNode posted = parse(body);
            ObjectNode day = logDay(a, posted.path("date").path("$date").asLong(), true);
            day.set("entry", posted.path("entry").isArray() ? posted.path("entry") : JSON.createArrayNode());
            return status();
        }
        if (p.length < 4)
            return error(405, "method not allowed");
        long date = Long.parseLong(p[3]);
        ObjectNode day = logDay(a, date, method.equals("POST"));
        if (day == null)
            return error(404, "no log on that day");
        ArrayNode entries = (ArrayNode) day.path("entry");
        if (p.length == 4 && method.equals("DELETE")) {
            for (Iterator<JsonNode> it = a.logDays.elements(); it.hasNext(); )
                if (it.next() == day)
                    it.remove();
            return status();
        }
        if (p.length == 5 && method.equals("POST")) {
            entries.add(parse(body));
            return status();
        }
        int index = p.length > 5 ? Integer.parseInt(p[5]) : -1;
        if (index < 0 || index >= entries.size())
            return error(404, "no such entry");
        if (method.equals("PUT"))
            entries.set(index, parse(body));
        else
            entries.remove(index);
        return status();
    }

    // Races

    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("M/d/yyyy");

    /**
     * Filters the races of the data file by the posted filters: near the given point, or in the
     * city and state; from StartDate to EndDate; from MilesLo to MilesHi. Answers one page.
     */
    private Answer races(String body) {
        int from = body.indexOf("<Parameters>");
        int to = body.indexOf("</Parameters>");
        if (from < 0 || to < from)
            return error(400, "no Parameters in the envelope");
        JsonNode f = parse(body.substring(from + "<Parameters>".length(), to)
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        LocalDate start = LocalDate.parse(f.path("StartDate").asText(), US_DATE);
        LocalDate end = LocalDate.parse(f.path("EndDate").asText(), US_DATE);
        double lo = Double.parseDouble(f.path("MilesLo").asText("0"));
        double hi = Double.parseDouble(f.path("MilesHi").asText("1000"));
        double radius = Double.parseDouble(f.path("Radius").asText("25"));
        String city = f.path("City").asText("").trim();
        String state = f.path("State").asText("").trim();
        int page = Integer.parseInt(f.path("PageIndex").asText("0"));

        ArrayNode found = JSON.createArrayNode();
        for (JsonNode race : races) {
            LocalDate date = LocalDate.parse(race.path("date").asText(), US_DATE);
            double miles = race.path("miles").asDouble();
            boolean place = f.has("Latitude")
                    ? milesBetween(f.path("Latitude").asDouble(), f.path("Longitude").asDouble(),
                            race.path("latitude").asDouble(), race.path("longitude").asDouble()) <= radius
                    : (city.isEmpty() || city.equalsIgnoreCase(race.path("city").asText()))
                            && (state.isEmpty() || state.equalsIgnoreCase(race.path("state").asText()));
            if (place && !date.isBefore(start) && !date.isAfter(end) && miles >= lo && miles <= hi)
                found.add(race);
        }
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode pageRaces = answer.putArray("races");
        for (int i = page * RACES_PAGE_SIZE; i < Math.min(found.size(), (page + 1) * RACES_PAGE_SIZE); i++)
            pageRaces.add(found.get(i));
        answer.put("more", (page + 1) * RACES_PAGE_SIZE < found.size());
        return ok(answer);
    }

    /** Great-circle distance in miles. */
    private static double milesBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
