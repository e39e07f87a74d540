package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN for the app's backend server, which cannot be had: a small HTTP server (JDK
 * com.sun.net.httpserver + Gson) that answers the form POSTs of com.valmerix.retrofit2.ApiInterface
 * at /&lt;method&gt; with JSON, from the data file stubs/backend-data.json (read at start from the
 * working directory; changes stay in memory). Every call needs apiKey; calls about the user need
 * a known token. An error answers {"status": code, "message": text} with that HTTP status: 400 a
 * missing parameter, 401 a bad key, token or login, 402 an email already registered, 403 past a
 * free limit, 404 an unknown method, course, category, test or question.
 * Alone: java -cp target/classes:&lt;gson jar&gt; backend.BackendServer [port, default 8089]
 */
public class BackendServer {
    private static final String DATA_FILE = "stubs/backend-data.json";
    private static final Gson GSON = new Gson();
    private static final String BAD_INVITE = "This invite link is <b>invalid</b> or has expired.";

    private final HttpServer server;
    private final JsonObject db;
    /** Timed tests under way, by "userId:quizId": userId, quizId, start, answers, ended. */
    private final Map<String, JsonObject> liveTests = new HashMap<>();

    /** An error answer. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(HttpServer server, JsonObject db) {
        this.server = server;
        this.db = db;
    }

    /** Starts on the loopback port (0 = a free one). */
    public static BackendServer start(int port) throws IOException {
        JsonObject db = JsonParser.parseString(Files.readString(Path.of(DATA_FILE))).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer backend = new BackendServer(server, db);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        int status = 200;
        String body;
        try {
            body = GSON.toJson(answer(exchange.getRequestURI().getPath().substring(1), params));
        } catch (RuntimeException e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 500;
            body = obj("status", status, "message", e instanceof Refusal ? e.getMessage() : "Server error: " + e).toString();
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String method, Map<String, String> p) {
        need(p, "apiKey");
        if (!p.get("apiKey").equals(str(db, "apiKey")))
            throw new Refusal(401, "Invalid API key");
        switch (method) {
            case "signUp": {
                need(p, "FullName", "Email", "Password", "Gender");
                if (find("users", "email", p.get("Email")) != null)
                    throw new Refusal(402, "An account with this email already exists. Please log in.");
                return userData(newUser(p.get("FullName"), p.get("Email"), p.get("Password"), p.get("Gender"), ""));
            }
            case "login": {
                need(p, "Email", "Password");
                JsonObject u = find("users", "email", p.get("Email"));
                if (u == null || str(u, "password").isEmpty() || !str(u, "password").equals(p.get("Password")))
                    throw new Refusal(401, "Wrong email or password.");
                return userData(u);
            }
            case "loginWithGoogle": {
                need(p, "IdToken");
                JsonObject claims = jwtClaims(p.get("IdToken"));
                String email = p.getOrDefault("Email", str(claims, "email"));
                if (email.isEmpty())
                    throw new Refusal(401, "Google sign-in failed.");
                JsonObject u = find("users", "email", email);
                if (u == null)
                    u = newUser(p.getOrDefault("Name", str(claims, "name")), email, "", "", p.getOrDefault("PhotoUrl", ""));
                u.addProperty("googleId", p.getOrDefault("GoogleId", str(claims, "sub")));
                return userData(u);
            }
            case "setPassword": {
                need(p, "Password");
                JsonObject u = user(p);
                u.addProperty("password", p.get("Password"));
                u.addProperty("passwordSet", true);
                return status(200, "Your password is set.");
            }
            case "signOut": {
                user(p).remove("token");
                return status(200, "Signed out.");
            }
            case "getNotificationCount":
                return (int) num(user(p), "notifications");
            case "getEnrolledCourses": {
                need(p, "UserId", "ShowCourseProgress");
                JsonObject u = user(p);
                return obj("purchasedCourses", array(elements(u.getAsJsonArray("enrolled")).map(id -> courseOut(course(id.getAsString()), u))));
            }
            case "getUserLevelDetails": {
                need(p, "UserId");
                JsonObject u = user(p);
                return obj("newLevel", obj("level", level(u)), "conRead", u.get("conRead"),
                        "testAttempted", attemptsOf(u).count(), "totalCorrectQuestions", correctAnswers(u));
            }
            case "applyUserSpecificCouponCode": {
                need(p, "couponCode", "advertisementId", "androidId", "instanceId");
                JsonObject u = user(p);
                JsonObject coupon = find("coupons", "code", p.get("couponCode").trim());
                JsonPrimitive uid = new JsonPrimitive(str(u, "userId"));
                if (coupon == null)
                    return status(400, "This coupon code is not valid.");
                if (str(coupon, "ownerId").equals(uid.getAsString()))
                    return status(400, "You cannot apply your own code.");
                if (coupon.getAsJsonArray("appliedBy").contains(uid))
                    return status(400, "You have already applied this code.");
                coupon.getAsJsonArray("appliedBy").add(uid);
                return status(200, str(coupon, "message"));
            }
            case "getClassInfoByToken": {
                need(p, "inviteToken");
                user(p);
                JsonObject group = find("classes", "inviteToken", p.get("inviteToken"));
                if (group == null)
                    return status(400, BAD_INVITE);
                JsonObject out = group.deepCopy();
                out.remove("members");
                out.addProperty("status", 200);
                return out;
            }
            case "joinClassGroup": {
                need(p, "inviteToken");
                JsonObject u = user(p);
                JsonObject group = find("classes", "inviteToken", p.get("inviteToken"));
                if (group == null)
                    return status(400, BAD_INVITE);
                JsonArray members = group.getAsJsonArray("members");
                JsonPrimitive uid = new JsonPrimitive(str(u, "userId"));
                if (members.contains(uid))
                    return status(400, "You are already a member of " + str(group, "name") + ".");
                members.add(uid);
                return status(200, "You are now a member of " + str(group, "name") + ".");
            }
            case "sendFeedback": {
                need(p, "message", "rating", "deviceInfo", "appVersion");
                store("feedback", user(p), p);
                return status(200, "Thank you for your feedback.");
            }
            case "getAllCourseDetails":
                need(p, "courseId", "lastUpdateDateTime");
                return details(p.get("courseId"), user(p));
            case "getCourseDetailsLogout":
                need(p, "courseId", "lastUpdateDateTime");
                return details(p.get("courseId"), null);
            case "createWebUrl": {
                need(p, "Id", "type", "userId", "catId", "catName", "linkType");
                String kind = p.get("type").equals("13") ? "course/" : p.get("type").equals("3") ? "test/" : "content/";
                return obj("status", 200, "url", str(db, "webUrl") + kind + URLEncoder.encode(p.get("Id"), UTF_8)
                        + "?ref=" + URLEncoder.encode(p.get("userId"), UTF_8) + "&cat=" + URLEncoder.encode(p.get("catId"), UTF_8)
                        + "&src=" + URLEncoder.encode(p.get("linkType"), UTF_8));
            }
            case "saveDemand": {
                need(p, "Topic", "Description", "DemandType", "SuggestedCourseId", "SuggestedContentId");
                JsonObject u = user(p);
                String topic = p.get("Topic").trim();
                JsonObject present = objects(course(p.get("SuggestedCourseId")).getAsJsonArray("contents"))
                        .filter(content -> !topic.isEmpty() && matches(content, "title", topic)).findFirst().orElse(null);
                if (present != null)
                    return obj("status", 200, "blocked", true, "message", "This is already in the course: <a href=\""
                            + str(db, "webUrl") + "content/" + str(present, "conId") + "\">" + str(present, "title") + "</a>");
                JsonObject demand = store("demands", u, p);
                demand.addProperty("forumId", "F" + db.getAsJsonArray("demands").size());
                return obj("status", 200, "blocked", false, "forumId", demand.get("forumId"), "message", "Request received.");
            }
            case "updateCourseRating": {
                need(p, "CourseId", "Rating", "feedback");
                JsonObject u = user(p);
                JsonObject c = course(p.get("CourseId"));
                JsonObject old = rating(u, p.get("CourseId"));
                int count = (int) num(c, "usersRated");
                double sum = num(c, "avgRating") * count + Double.parseDouble(p.get("Rating"));
                if (old != null) {
                    sum -= num(old, "Rating");
                    db.getAsJsonArray("ratings").remove(old);
                } else {
                    count++;
                }
                c.addProperty("usersRated", count);
                c.addProperty("avgRating", sum / count);
                store("ratings", u, p);
                return status(200, "Thank you for rating this course.");
            }
            case "getRelatedCourses": {
                need(p, "currentCourseId", "currentCourseTitle", "catId", "catName");
                JsonObject u = user(p);
                String parentId = str(category(p.get("catId")), "parentId");
                return array(coursesUnder(parentId).filter(c -> !str(c, "courseId").equals(p.get("currentCourseId"))).map(c -> courseOut(c, u)));
            }
            case "searchContentAutoComplete":
                need(p, "query");
                return array(all("courses").flatMap(c -> objects(c.getAsJsonArray("contents")))
                        .filter(content -> num(content, "conId") != 0 && matches(content, "title", p.get("query")))
                        .map(content -> obj("conId", content.get("conId"), "title", content.get("title"), "type", content.get("contentType"))));
            case "enrollCourse": {
                need(p, "CourseId");
                JsonObject c = course(p.get("CourseId"));
                enrol(user(p), c);
                return status(200, "You have joined " + str(c, "title") + ".");
            }
            case "removeEnrolledCourse": {
                need(p, "CourseId");
                JsonObject c = course(p.get("CourseId"));
                if (user(p).getAsJsonArray("enrolled").remove(c.get("courseId")))
                    c.addProperty("enrolled", (int) num(c, "enrolled") - 1);
                return status(200, "You have left " + str(c, "title") + ".");
            }
            case "enrollMultipleCourses": {
                need(p, "CourseIdListCommaSeprated");
                JsonObject u = user(p);
                List<JsonObject> picked = Stream.of(p.get("CourseIdListCommaSeprated").split(","))
                        .filter(id -> !id.isBlank()).map(id -> course(id.trim())).collect(Collectors.toList());
                picked.forEach(c -> enrol(u, c));
                return status(200, "You have joined " + picked.size() + " courses.");
            }
            case "enrollCategoryCourses": {
                need(p, "catId");
                JsonObject u = user(p);
                category(p.get("catId"));
                List<JsonObject> courses = coursesUnder(p.get("catId")).collect(Collectors.toList());
                courses.forEach(c -> enrol(u, c));
                return status(200, "You have joined " + courses.size() + " courses.");
            }
            case "getMainCategories":
                return array(children("0"));
            case "getDividedSubCategoriesList": {
                need(p, "MainCategoryId");
                JsonObject parent = category(p.get("MainCategoryId"));
                Map<String, JsonArray> groups = new LinkedHashMap<>();
                children(p.get("MainCategoryId")).forEach(c -> groups.computeIfAbsent(
                        str(c, "division").isEmpty() ? str(parent, "title") : str(c, "division"), k -> new JsonArray()).add(c));
                return array(groups.entrySet().stream().map(g -> obj("catTitleHeading", g.getKey(), "subCategoryList", g.getValue())));
            }
            case "getSubCategoriesOrCoursesList": {
                need(p, "CategoryId");
                JsonObject category = category(p.get("CategoryId"));
                JsonObject u = optionalUser(p);
                List<JsonObject> kids = children(p.get("CategoryId")).collect(Collectors.toList());
                if (!kids.isEmpty())
                    return array(kids.stream().map(k -> obj("id", k.get("id"), "categoryTitle", k.get("title"), "orderBy", k.get("orderBy"))));
                List<JsonObject> courses = all("courses").filter(c -> str(c, "catId").equals(p.get("CategoryId"))).collect(Collectors.toList());
                if (courses.isEmpty() || str(category, "wholeCategory").equals("true"))
                    return array(Stream.of(status(200, "No deeper level.")));
                return array(courses.stream().map(c -> courseOut(c, u)));
            }
            case "getCategoriesCoursesList": {
                need(p, "CategoryIds");
                category(p.get("CategoryIds"));
                JsonObject u = optionalUser(p);
                return array(coursesUnder(p.get("CategoryIds")).map(c -> courseOut(c, u)));
            }
            case "searchCourseWithCategories": {
                need(p, "query");
                JsonObject u = optionalUser(p);
                return obj("courses", array(all("courses").filter(c -> matches(c, "title", p.get("query"))).map(c -> courseOut(c, u))),
                        "categories", array(all("categories").filter(c -> matches(c, "title", p.get("query")))));
            }
            case "searchCourseAutoComplete":
                need(p, "query");
                return array(all("courses").filter(c -> matches(c, "title", p.get("query"))).map(c -> obj("title", c.get("title"))));
            case "getTopSearchQueries":
                return db.get("trending");
            case "attemptTest":
                need(p, "CourseID", "quizguid");
                return attemptTest(user(p), find404("quizzes", "guid", p.get("quizguid"), "Test"));
            case "getDynamicTestQuestions": {
                need(p, "count", "quesLevel", "couId");
                JsonObject u = user(p);
                JsonObject c = course(p.get("couId"));
                if (!u.get("subscribed").getAsBoolean() && num(u, "dynamicTests") >= num(db, "freeDynamicTests"))
                    throw new Refusal(403, "You have used your free dynamic tests. Join Valmerix Infinity for unlimited tests.");
                u.addProperty("dynamicTests", (int) num(u, "dynamicTests") + 1);
                int level = Integer.parseInt(p.get("quesLevel"));
                return obj("title", str(c, "title") + " - Dynamic test", "ques", array(all("quizzes")
                        .filter(q -> str(q, "courseId").equals(p.get("couId"))).flatMap(q -> objects(q.getAsJsonArray("questions")))
                        .filter(q -> level == 0 || num(q, "level") == level).limit(Long.parseLong(p.get("count")))));
            }
            case "attemptTopicTest":
                need(p, "topicId");
                user(p);
                return obj("title", "Topic practice", "ques", array(all("quizzes").flatMap(q -> objects(q.getAsJsonArray("questions")))
                        .filter(q -> str(q, "topicId").equals(p.get("topicId")))));
            case "saveQuestionsAnswerOneTime":
                saveAnswer(p);
                return status(200, "Answer saved.");
            case "endOneTimeQuiz":
                return endTest(saveAnswer(p), p.get("timeTaken"));
            case "reportQuestion": {
                need(p, "QuestionId", "ErrorMessage");
                JsonObject u = user(p);
                if (all("quizzes").flatMap(q -> objects(q.getAsJsonArray("questions"))).noneMatch(q -> str(q, "id").equals(p.get("QuestionId"))))
                    return obj("status", 404, "headerText", "Not found", "message", "This question no longer exists.");
                store("reports", u, p);
                return status(200, "Thank you for reporting.");
            }
            case "getQuizResultPracticeStats": {
                need(p, "QuizId", "CurrentScore");
                user(p);
                double current = Double.parseDouble(p.get("CurrentScore"));
                List<Double> scores = all("attempts").filter(a -> str(a, "quizId").equals(p.get("QuizId")))
                        .map(a -> num(a, "score")).collect(Collectors.toList());
                long higher = scores.stream().filter(s -> s > current).count();
                int total = scores.size() + 1;
                return obj("rank", higher + 1, "totalAttempt", total,
                        "percentile", String.format(Locale.US, "%.2f", 100.0 * (total - higher) / total));
            }
            default:
                throw new Refusal(404, "Unknown method: " + method);
        }
    }

    /** A timed test with the user's saved answers ("N" when none) and the seconds left. */
    private JsonObject attemptTest(JsonObject u, JsonObject quiz) {
        int limit = (int) num(quiz, "attemptLimit");
        long done = attemptsOf(u).filter(a -> str(a, "quizId").equals(str(quiz, "id"))).count();
        if (limit > 0 && done >= limit && !u.get("subscribed").getAsBoolean())
            return obj("id", quiz.get("id"), "title", quiz.get("title"), "questions", new JsonArray(), "attemptLimit", limit,
                    "attemptMessage", "You have used all " + limit + " attempts of this test.");
        JsonObject live = liveTests.computeIfAbsent(str(u, "userId") + ":" + str(quiz, "id"), k -> obj("userId", str(u, "userId"),
                "quizId", str(quiz, "id"), "start", System.currentTimeMillis(), "answers", new JsonObject(), "ended", false));
        JsonObject answers = live.getAsJsonObject("answers");
        JsonArray questions = array(objects(quiz.getAsJsonArray("questions")).map(q -> {
            JsonObject out = q.deepCopy();
            out.addProperty("userAnswer", answers.has(str(q, "id")) ? str(answers, str(q, "id")) : "N");
            return out;
        }));
        double remaining = Math.max(0, num(quiz, "duration") * 60 - (System.currentTimeMillis() - num(live, "start")) / 1000);
        return obj("id", quiz.get("id"), "title", quiz.get("title"), "questions", questions, "remainingSeconds", remaining,
                "isUseCalculator", quiz.get("isUseCalculator"), "attemptLimit", limit, "attemptMessage", "");
    }

    /** Keeps one answer of a running timed test ("N" clears it); returns the test under way. */
    private JsonObject saveAnswer(Map<String, String> p) {
        need(p, "quizid", "quizGuid", "QuestionId", "selectedValue", "timeTaken");
        JsonObject u = user(p);
        JsonObject quiz = find404("quizzes", "id", p.get("quizid"), "Test");
        JsonObject live = liveTests.get(str(u, "userId") + ":" + str(quiz, "id"));
        if (live == null || live.get("ended").getAsBoolean())
            throw new Refusal(400, "This test is not running.");
        if (objects(quiz.getAsJsonArray("questions")).noneMatch(q -> str(q, "id").equals(p.get("QuestionId"))))
            throw new Refusal(404, "Question not found");
        JsonObject answers = live.getAsJsonObject("answers");
        if (p.get("selectedValue").equalsIgnoreCase("N"))
            answers.remove(p.get("QuestionId"));
        else
            answers.addProperty(p.get("QuestionId"), p.get("selectedValue"));
        return live;
    }

    /** Scores the saved answers against the answer key (marks, minus negative marks) and stores the attempt. */
    private JsonObject endTest(JsonObject live, String timeTaken) {
        JsonObject quiz = find404("quizzes", "id", str(live, "quizId"), "Test");
        JsonObject answers = live.getAsJsonObject("answers");
        double score = 0;
        int correct = 0;
        for (JsonObject q : objects(quiz.getAsJsonArray("questions")).collect(Collectors.toList())) {
            String given = str(answers, str(q, "id"));
            if (given.isEmpty())
                continue;
            if (given.trim().equalsIgnoreCase(str(q, "answer"))) {
                score += num(q, "marks");
                correct++;
            } else {
                score -= num(q, "negative");
            }
        }
        live.addProperty("ended", true);
        db.getAsJsonArray("attempts").add(obj("quizId", str(quiz, "id"), "userId", str(live, "userId"), "score", score,
                "correct", correct, "timeTaken", timeTaken));
        return status(200, "Test submitted. Your score: " + score);
    }

    /** The course as the user sees it: enrolled, own, and the user's rating. */
    private JsonObject courseOut(JsonObject c, JsonObject u) {
        JsonObject out = c.deepCopy();
        out.remove("contents");
        out.remove("subCourses");
        JsonObject rating = u == null ? null : rating(u, str(c, "courseId"));
        out.addProperty("isEnrolled", u != null && u.getAsJsonArray("enrolled").contains(c.get("courseId")));
        out.addProperty("owner", u != null && str(u, "userId").equals(str(c, "userId")));
        out.addProperty("rated", rating == null ? 0 : num(rating, "Rating"));
        return out;
    }

    private JsonObject details(String courseId, JsonObject u) {
        JsonObject c = course(courseId);
        return obj("courseDetails", courseOut(c, u), "courseContentList", c.get("contents"),
                "subCourses", array(elements(c.getAsJsonArray("subCourses")).map(id -> courseOut(course(id.getAsString()), u))));
    }

    private void enrol(JsonObject u, JsonObject c) {
        JsonArray enrolled = u.getAsJsonArray("enrolled");
        if (!enrolled.contains(c.get("courseId"))) {
            enrolled.add(c.get("courseId"));
            c.addProperty("enrolled", (int) num(c, "enrolled") + 1);
        }
        u.addProperty("showCourses", true);
    }

    /** The courses of a category and of every category below it. */
    private Stream<JsonObject> coursesUnder(String categoryId) {
        return Stream.concat(all("courses").filter(c -> str(c, "catId").equals(categoryId)),
                children(categoryId).flatMap(child -> coursesUnder(str(child, "id"))));
    }

    private Stream<JsonObject> children(String categoryId) {
        return all("categories").filter(c -> str(c, "parentId").equals(categoryId));
    }

    private JsonObject rating(JsonObject u, String courseId) {
        return all("ratings").filter(r -> str(r, "userId").equals(str(u, "userId")) && str(r, "CourseId").equals(courseId))
                .findFirst().orElse(null);
    }

    private JsonObject newUser(String name, String email, String password, String gender, String image) {
        int id = all("users").mapToInt(o -> (int) num(o, "userId")).max().orElse(0) + 1;
        JsonObject u = obj("userId", id, "name", name, "email", email, "password", password, "subscribed", false,
                "passwordSet", !password.isEmpty(), "about", "", "city", "", "designation", "", "institution", "",
                "sImage", !image.isEmpty() ? image : gender.equalsIgnoreCase("female") ? "fdefault" : "mdefault",
                "showCourses", false, "enrolled", new JsonArray(), "notifications", 0, "conRead", 0, "dynamicTests", 0);
        db.getAsJsonArray("users").add(u);
        return u;
    }

    /** The user as the app keeps it, with a login token (a new one after sign-out). */
    private JsonObject userData(JsonObject u) {
        if (str(u, "token").isEmpty())
            u.addProperty("token", UUID.randomUUID().toString());
        JsonObject out = u.deepCopy();
        out.remove("password");
        out.addProperty("levelNew", level(u));
        return out;
    }

    /** One level more for every 10 correct answers in stored tests. */
    private int level(JsonObject u) {
        return 1 + correctAnswers(u) / 10;
    }

    private int correctAnswers(JsonObject u) {
        return (int) attemptsOf(u).mapToDouble(a -> num(a, "correct")).sum();
    }

    private Stream<JsonObject> attemptsOf(JsonObject u) {
        return all("attempts").filter(a -> str(a, "userId").equals(str(u, "userId")));
    }

    /** The claims of a JWT (the payload, its middle part). */
    private static JsonObject jwtClaims(String jwt) {
        String[] parts = jwt.split("\\.");
        try {
            return parts.length > 1 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8)).getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(401, "Google sign-in failed.");
        }
    }

    /** The user whose token the call carries. */
    private JsonObject user(Map<String, String> p) {
        need(p, "token");
        JsonObject u = p.get("token").isEmpty() ? null : find("users", "token", p.get("token"));
        if (u == null)
            throw new Refusal(401, "Your session has expired. Please log in again.");
        return u;
    }

    /** The user when the call carries a token, else null. */
    private JsonObject optionalUser(Map<String, String> p) {
        return p.getOrDefault("token", "").isEmpty() ? null : user(p);
    }

    private static void need(Map<String, String> p, String... keys) {
        for (String key : keys)
            if (!p.containsKey(key))
                throw new Refusal(400, "Missing parameter: " + key);
    }

    /** Stores the call's own parameters, with the user's id, in a table. */
    private JsonObject store(String table, JsonObject u, Map<String, String> p) {
        JsonObject record = new JsonObject();
        p.forEach(record::addProperty);
        record.remove("apiKey");
        record.remove("token");
        record.addProperty("userId", str(u, "userId"));
        db.getAsJsonArray(table).add(record);
        return record;
    }

    private JsonObject course(String id) {
        return find404("courses", "courseId", id, "Course");
    }

    private JsonObject category(String id) {
        return find404("categories", "id", id, "Category");
    }

    private JsonObject find404(String table, String key, String value, String what) {
        JsonObject o = find(table, key, value);
        if (o == null)
            throw new Refusal(404, what + " not found");
        return o;
    }

    private JsonObject find(String table, String key, String value) {
        return all(table).filter(o -> str(o, key).equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    private Stream<JsonObject> all(String table) {
        return objects(db.getAsJsonArray(table));
    }

    private static Stream<JsonObject> objects(JsonArray array) {
        return elements(array).map(JsonElement::getAsJsonObject);
    }

    private static Stream<JsonElement> elements(JsonArray array) {
        return StreamSupport.stream(array.spliterator(), false);
    }

    private static boolean matches(JsonObject o, String key, String query) {
        return str(o, key).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        String s = str(o, key);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static JsonObject status(int status, String message) {
        return obj("status", status, "message", message);
    }

    /** A JSON object of key, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonArray array(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}
