/*
 * Stand-in for the app's backend (the survey-portal.example host and its siblings, which the app's
 * network layer rewrites to this server). It replaces the real web backend for the start command and
 * the tests: the JDK's HTTP server on 127.0.0.1, JSON through org.json, all data in memory, seeded
 * from stubs/server/seed.json (or the file named by the system property yimresearch.seed).
 *
 * All hosts share one port. A leading /public and then /api are dropped before routing, so
 * https://survey-app.example/public/api/user/login and /api/user/login both reach "user/login".
 * Parameters come from the query string and a form-encoded, JSON, multipart or empty body; the login
 * comes as the request header "Token". Business errors answer 200 with error/message; endpoints that
 * need a login answer 403 for a missing or unknown token and 200 {error, expired} for an expired one.
 *
 * API: start(port) (0 = a free port), port(), baseUrl(), stop(), reset() (back to the seed), and
 * main(args) (port from args[0], default 8080; prints the base URL).
 * Read-only inspection for tests (copies):
 *   user(nameOrEmail)  a stored user with its profile, flags, "Point" (balance), ledger, exchanges,
 *                      review queue, ratings, notifications, idCard, devices; no password hash.
 *   lastSmsReport()    the latest register/not-get-sms report, or null.
 *   outbox()           the mails the server sent (activation, e-mail check, invitations).
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route { String method; String[] parts; boolean auth; Handler handler; }

    private static final class Part {
        final String type; final byte[] data;
        Part(String type, byte[] data) { this.type = type; this.data = data; }
    }

    private static final class Resp {
        final int status; final byte[] body; final String type;
        Resp(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    private static final class Req {
        String method; JSONObject user;
        final Map<String, String> p = new HashMap<>(), vars = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String p(String key) { String v = p.get(key); return v == null ? "" : v; }
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern PHONE = Pattern.compile("0\\d{8,9}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] LOOKUPS = {"married", "duty", "career", "province", "cardProvider", "isChild", "memberOfFamily", "incomeOfFamily", "ownIncome"};
    private static final String[] TYPES = {"public", "private", "quick", "info"};
    private static final String[] DETAILS = {"paysUsername", "TrueMoneyWalletUsername", "TrueMoneyWalletPhonenumber", "TrueMoneyWalletConfirmValue", "address"};
    private static final String INVALID = "ข้อมูลไม่ถูกต้อง";
    private static final String CLOSED = "คำถามนี้ปิดรับคำตอบแล้ว";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    // Everything below is replaced by reset().
    private JSONObject seed, config;
    private List<JSONObject> users;
    private JSONArray surveys, quick, outbox, smsReports;
    private final Map<String, JSONObject> sessions = new HashMap<>(), tokens = new HashMap<>(), devices = new HashMap<>();
    private final Map<String, Part> files = new HashMap<>();
    private int seq;

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int port) throws IOException {
        random.nextBytes(key);
        routes();
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    public synchronized void reset() {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("yimresearch.seed", "stubs/server/seed.json"))), UTF_8));
            config = seed.getJSONObject("config");
            surveys = seed.getJSONArray("surveys");
            quick = seed.getJSONArray("quickQuestions");
            outbox = new JSONArray();
            smsReports = new JSONArray();
            sessions.clear();
            tokens.clear();
            devices.clear();
            files.clear();
            seq = 1000;
            users = new ArrayList<>();
            for (JSONObject given : each(seed.getJSONArray("users"))) {
                JSONObject u = newUser(given);
                setPassword(u, u.optString("password"));
                u.remove("password");
                for (JSONObject t : each(u.getJSONArray("ledger"))) {
                    t.put("id", ++seq).put("date", STAMP.format(LocalDateTime.now().minusDays(t.optInt("daysAgo")).withNano(0)));
                    t.remove("daysAgo");
                }
                if (u.has("adsViewedMinutesAgo")) {
                    u.put("adsViewedAt", Instant.now().minusSeconds(60L * u.getInt("adsViewedMinutesAgo")).toEpochMilli());
                    u.remove("adsViewedMinutesAgo");
                }
                users.add(u);
            }
            for (JSONObject c : each(seed.getJSONArray("newsCategories"))) {
                for (JSONObject n : each(c.getJSONArray("news"))) image(n.getString("image"));
            }
            for (JSONObject b : each(seed.getJSONArray("banners"))) image(b.getString("image"));
            image(config.getString("loginBonusImage"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed", e);
        }
    }

    // ---- inspection -------------------------------------------------------------------------

    public synchronized JSONObject user(String nameOrEmail) {
        try {
            JSONObject u = nameOrEmail.isEmpty() ? null
                    : find(x -> nameOrEmail.equalsIgnoreCase(x.optString("UserName")) || nameOrEmail.equalsIgnoreCase(x.optString("Email")));
            if (u == null) return null;
            JSONObject copy = new JSONObject(u.toString()).put("Point", balance(u)).put("hasPassword", !u.getString("pwHash").isEmpty());
            copy.remove("salt");
            copy.remove("pwHash");
            JSONArray own = new JSONArray();
            for (Map.Entry<String, JSONObject> d : devices.entrySet()) {
                if (d.getValue().optInt("uid") == u.getInt("id")) own.put(d.getKey());
            }
            return copy.put("devices", own);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject lastSmsReport() {
        try {
            return smsReports.length() == 0 ? null : new JSONObject(smsReports.getJSONObject(smsReports.length() - 1).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray outbox() {
        try {
            return new JSONArray(outbox.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8", token = null;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            query(ex.getRequestURI().getRawQuery(), r.p);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) {
                multipart(raw, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
            } else if (ct.contains("json") && raw.length > 0) {
                JSONObject j = new JSONObject(new String(raw, UTF_8));
                for (String k : keys(j)) r.p.put(k, j.getString(k));
            } else {
                query(new String(raw, UTF_8), r.p);
            }
            String path = ex.getRequestURI().getPath().replaceFirst("^/public(?=/)", "").replaceFirst("^/api(?=/)", "").replaceAll("^/+|/+$", "");
            Object out;
            synchronized (this) {
                out = dispatch(r, path, ex.getRequestHeaders().getFirst("Token"));
            }
            if (out instanceof Resp) {
                status = ((Resp) out).status;
                body = ((Resp) out).body;
                type = ((Resp) out).type;
            } else {
                JSONObject headers = ((JSONObject) out).optJSONObject("headers");
                token = headers == null ? null : headers.optString("Token", null);
                body = out.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"error\":true,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (token != null) ex.getResponseHeaders().set("Token", token);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object dispatch(Req r, String path, String token) throws Exception {
        String[] segs = path.split("/");
        for (Route rt : routes) {
            r.vars.clear();
            if (!(rt.method.equals("ANY") || rt.method.equals(r.method)) || !match(rt.parts, segs, r.vars)) continue;
            JSONObject s = token == null ? null : sessions.get(token);
            boolean expired = s != null && Instant.now().getEpochSecond() > s.getLong("exp");
            r.user = s == null || expired ? null : byId(s.getInt("uid"));
            if (rt.auth && expired) return obj("error", true, "expired", true, "message", "เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่");
            if (rt.auth && r.user == null) return json(403, obj("error", true, "invalidToken", true, "message", "Invalid token"));
            return rt.handler.handle(r);
        }
        return json(404, err("Not found: " + path));
    }

    private static boolean match(String[] parts, String[] segs, Map<String, String> vars) {
        if (parts.length != segs.length) return false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{")) vars.put(parts[i].substring(1, parts[i].length() - 1), segs[i]);
            else if (!parts[i].equals(segs[i])) return false;
        }
        return true;
    }

    private void on(String method, String pattern, boolean auth, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.parts = pattern.split("/");
        r.auth = auth;
        r.handler = handler;
        routes.add(r);
    }

    private static Resp json(int status, JSONObject o) { return new Resp(status, o.toString().getBytes(UTF_8), "application/json; charset=UTF-8"); }

    private static void query(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static void multipart(byte[] b, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), gap = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int at = indexOf(b, delim, 0); at >= 0; ) {
            int start = at + delim.length + 2, next = indexOf(b, delim, start), head = indexOf(b, gap, start);
            if (start > b.length || b[start - 2] == '-' || next < 0 || head < 0 || head > next) break;
            String h = new String(b, start, head - start, UTF_8), name = group(h, "[; ]name=\"([^\"]*)\""), file = group(h, "filename=\"([^\"]*)\"");
            byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            String type = group(h, "(?i)Content-Type:\\s*([^\\r\\n]+)");
            if (file != null) r.files.put(name, new Part(type == null ? "application/octet-stream" : type.trim(), data));
            else r.p.put(name, new String(data, UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    // ---- routes -----------------------------------------------------------------------------

    private void routes() {
        // Startup
        on("POST", "mobile-version/check-require-version", false, r -> {
            JSONObject v = seed.getJSONObject("versions").optJSONObject(r.p("type"));
            if (v == null) return err("Unknown platform");
            return obj("version", v.getInt("latest"), "required", num(r.p("version")) < v.getInt("minimum") ? 1 : 0);
        });
        on("GET", "user/check-is-banned", true, r -> r.user.getBoolean("banned") ? err(r.user.getString("banMessage")) : obj("error", false));
        on("ANY", "user/check-is-require-update-info", true, r -> {
            String date = r.user.getString("DateReqUpdateInfo");
            JSONObject o = obj("DateReqUpdateInfo", date);
            return LocalDate.parse(date).isAfter(LocalDate.now()) ? o : o.put("error", true).put("message", "กรุณาตรวจสอบและปรับปรุงข้อมูลส่วนตัวของคุณ");
        });

        // Login and registration
        on("POST", "user/login", false, r -> {
            String name = r.p("username").trim();
            JSONObject u = name.isEmpty() ? null : find(x -> name.equalsIgnoreCase(x.optString("UserName")) || name.equalsIgnoreCase(x.optString("Email")));
            return u == null || !checkPassword(u, r.p("password")) ? err("ชื่อผู้ใช้ อีเมล หรือรหัสผ่านไม่ถูกต้อง") : loginOrBlock(u);
        });
        for (String provider : new String[]{"fb", "gg", "line", "apple"}) {
            on("POST", "user/auth-" + provider, false, r -> social(provider, r));
        }
        on("POST", "user/confirm-new-phone", false, r -> {
            JSONObject d = useToken(r.p("confirmToken"), "phone");
            if (d == null) return err("รหัสยืนยันหมดอายุ กรุณาเข้าสู่ระบบใหม่");
            JSONObject u = byId(d.getInt("uid"));
            String phone = r.p("phoneNumber").trim(), problem = phoneProblem(phone, u);
            if (problem != null) return err(problem);
            tokens.remove(r.p("confirmToken"));
            u.put("CellPhoneNumber", phone);
            return loginReply(u);
        });
        on("POST", "register", false, r -> {
            String email = r.p("rg_Email").trim(), phone = r.p("rg_PhoneNumber").trim(), password = r.p("rg_Password");
            String problem = emailProblem(email, null);
            if (problem == null) problem = phoneProblem(phone, null);
            if (problem == null && password.length() < 6) problem = "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร";
            if (problem != null) return err(problem);
            JSONObject u = addUser(obj("Email", email, "CellPhoneNumber", phone, "active", false, "activeCode", rnd(6)));
            setPassword(u, password);
            mail(email, "ยืนยันการสมัครสมาชิก", activationLink(u));
            return loginReply(u);
        });
        on("POST", "register/not-get-sms", false, r -> {
            if (r.p("phoneNumber").trim().isEmpty()) return err("กรุณาระบุหมายเลขโทรศัพท์");
            smsReports.put(obj("countryCode", r.p("countryCode"), "phoneNumber", r.p("phoneNumber"),
                    "UserName", r.user == null ? "" : r.user.getString("UserName"), "date", stamp()));
            return obj("message", "เราได้รับรายงานของคุณแล้ว เจ้าหน้าที่จะตรวจสอบและติดต่อกลับโดยเร็ว");
        });
        on("GET", "register/active/UserID/{id}/ActiveCode/{code}", false, r -> {
            JSONObject u = byId(num(r.vars.get("id")));
            if (u == null || u.getString("activeCode").isEmpty() || !u.getString("activeCode").equals(r.vars.get("code"))) {
                return err("ลิงก์ยืนยันไม่ถูกต้องหรือถูกใช้ไปแล้ว");
            }
            u.put("active", true).put("isValidatedEmail", true).put("activeCode", "");
            return obj("error", false, "message", "ยืนยันบัญชีเรียบร้อยแล้ว");
        });
        on("GET", "register/check-existed-phone", false, r -> {
            String problem = phoneProblem(r.p("phone").trim(), r.user);
            return problem == null ? obj("error", false) : err(problem);
        });
        on("GET", "user/finish-register", true, r -> obj("requestInfo", r.user.getBoolean("isInitialUser")));
        on("POST", "user/finish-register", true, r -> {
            if (r.p.isEmpty()) return obj("requestInfo", r.user.getBoolean("isInitialUser"));
            Map<String, String> p = new HashMap<>(r.p);
            p.put("birthday", r.p("day") + "/" + r.p("month") + "/" + r.p("year"));
            if (p.containsKey("PhoneNumber")) p.put("cellPhoneNumber", p.remove("PhoneNumber"));
            if (p.containsKey("password")) p.put("rePassword", p.get("password"));
            for (int i = 1; p.containsKey("yearChild" + i); i++) {
                p.put("childBirthday_" + i, p.get("dayChild" + i) + "/" + p.get("monthChild" + i) + "/" + p.get("yearChild" + i));
            }
            return saveInfo(r.user, p, "usernames", "Fullname", "birthday", "gender");
        });
        on("POST", "user/check-valid-first-survey-input", false, r -> {
            String v = r.p("dataValue").trim(), error = null, warning = null;
            switch (r.p("dataId")) {
                case "4": error = v.length() < 5 ? "กรุณาระบุที่อยู่ให้ครบถ้วน" : null; break;
                case "11": error = usernameProblem(v, r.user); break;
                case "12":
                    if (v.isEmpty()) error = "กรุณาระบุชื่อ-นามสกุล";
                    else if (v.matches(".*\\d.*")) warning = "ชื่อ-นามสกุลมีตัวเลข กรุณาตรวจสอบอีกครั้ง";
                    break;
                case "13": error = v.isEmpty() ? null : phoneProblem(v, r.user); break;
                case "14": error = r.p("dataValue").length() < 6 ? "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร" : null; break;
                case "16":
                    error = birthdayProblem(v);
                    if (error == null && date(v).isBefore(LocalDate.now().minusYears(90))) warning = "กรุณาตรวจสอบปีเกิดอีกครั้ง";
                    break;
                default: error = INVALID;
            }
            return error != null ? err(error) : warning != null ? obj("warning", true, "message", warning) : obj();
        });

        // Profile
        on("ANY", "user/me", true, r -> me(r.user));
        on("ANY", "user/point", true, r -> obj("UserName", r.user.getString("UserName"), "Point", balance(r.user), "FullName", r.user.getString("FullName"),
                "currentMonthPointEarned", monthEarned(r.user)));
        on("GET", "user/change-information", true, r -> {
            JSONObject pr = r.user.getJSONObject("profile");
            JSONArray kids = pr.optJSONArray("childBirthdays");
            StringBuilder births = new StringBuilder();
            for (int i = 0; kids != null && i < kids.length(); i++) births.append(i > 0 ? "|" : "").append(kids.getString(i));
            return obj("isMarried", pr.optInt("married"), "Duty", pr.optInt("duty"), "Career", pr.optInt("career"), "Province", pr.optInt("province"),
                    "cardProvider", pr.optInt("cardProvider"), "isChild", pr.optInt("isChild"), "memberOfFamily", pr.optInt("memberOfFamily"),
                    "incomeOfFamily", pr.optInt("incomeOfFamily"), "ownIncome", pr.optInt("ownIncome"), "detailAddress", pr.optString("detailAddress"),
                    "ChildOfBirth", births.toString(), "Birthday", r.user.getString("Birthday"));
        });
        on("POST", "user/change-information", true, r -> saveInfo(r.user, r.p));
        on("POST", "user/submit-review-information", true, this::submitReview);
        on("POST", "user/change-password", true, r -> {
            if (!r.user.getString("pwHash").isEmpty() && !checkPassword(r.user, r.p("oldPassword"))) return err("รหัสผ่านเดิมไม่ถูกต้อง");
            if (r.p("newPassword").length() < 6) return err("รหัสผ่านใหม่ต้องมีอย่างน้อย 6 ตัวอักษร");
            if (!r.p("newPassword").equals(r.p("rePassword"))) return err("รหัสผ่านใหม่ไม่ตรงกัน");
            setPassword(r.user, r.p("newPassword"));
            return obj("error", false, "message", "เปลี่ยนรหัสผ่านเรียบร้อยแล้ว");
        });
        on("GET", "user/verify-email", true, r -> {
            if (r.user.getBoolean("isValidatedEmail")) return err("อีเมลของคุณได้รับการยืนยันแล้ว");
            if (r.user.getString("Email").isEmpty()) return err("กรุณาระบุอีเมลก่อน");
            r.user.put("activeCode", rnd(6));
            mail(r.user.getString("Email"), "ยืนยันอีเมล", activationLink(r.user));
            return obj("error", false, "message", "ส่งอีเมลยืนยันแล้ว");
        });
        on("POST", "user/ajax-media", true, r -> {
            String name = upload(r, "avatar", "avatar-" + r.user.getInt("id") + ".jpg");
            if (name == null) return obj("success", false, "error", true, "message", "กรุณาเลือกรูปภาพ");
            r.user.put("avatar", name);
            return obj("success", true, "large", fileUrl(name));
        });
        on("GET", "files/{name}", false, r -> {
            Part f = files.get(r.vars.get("name"));
            return f == null ? json(404, err("Not found")) : new Resp(200, f.data, f.type);
        });

        // Surveys
        on("GET", "survey/newest-survey", true, r -> {
            JSONObject o = new JSONObject();
            for (String type : TYPES) {
                JSONArray list = list(type, r.user, true, -1);
                int unseen = 0;
                for (JSONObject s : each(list)) if (!seen(r.user, type, s)) unseen++;
                o.put(type, list).put("new-" + type, unseen);
            }
            JSONArray priv = o.getJSONArray("private");
            return o.put("isSerialSurvey", priv.length() > 0 && surveyById(priv.getJSONObject(0).getInt("SurveyID")).optBoolean("serial"));
        });
        on("GET", "public-survey", true, r -> typeList("public", r.user, -1));
        on("GET", "private-survey", true, r -> typeList("private", r.user, -1));
        on("GET", "survey/info-survey", true, r -> typeList("info", r.user, -1));
        on("GET", "quick-survey", true, r -> typeList("quick", r.user, -1));
        on("GET", "quick-survey/category/{id}", true, r -> typeList("quick", r.user, num(r.vars.get("id"))));
        on("GET", "quick-survey/{id}", true, r -> {
            JSONObject q = quickById(num(r.vars.get("id")));
            if (q == null) return err("ไม่พบคำถาม");
            boolean voted = r.user.getJSONObject("quickVotes").has(q.getString("qid")), closed = closed(q);
            return obj("question", obj("qid", q.getInt("qid"), "qcontent", q.getString("qcontent"), "limitedNote", q.optString("limitedNote"),
                    "limitedNoteType", q.optInt("limitedNoteType")), "result", q.getJSONArray("answers"), "canAnswer", !voted && !closed,
                    "errorMessage", voted ? new JSONArray().put("คุณได้ตอบคำถามนี้แล้ว") : closed ? new JSONArray().put(CLOSED) : new JSONArray());
        });
        on("POST", "quick-survey", true, r -> {
            JSONObject q = quickById(num(r.p("qid"))), a = null;
            for (JSONObject x : q == null ? new ArrayList<JSONObject>() : each(q.getJSONArray("answers"))) if (x.getInt("aid") == num(r.p("aid"))) a = x;
            if (a == null) return err("ไม่พบคำตอบ");
            if (closed(q)) return err(CLOSED);
            JSONObject votes = r.user.getJSONObject("quickVotes");
            String qid = q.getString("qid");
            if (votes.has(qid) && votes.getInt(qid) != a.getInt("aid")) return err("คุณได้ตอบคำถามนี้แล้ว");
            if (!votes.has(qid)) {
                votes.put(qid, a.getInt("aid"));
                a.put("voted", a.getInt("voted") + 1);
            }
            return obj("success", true, "message", "บันทึกคำตอบแล้ว");
        });
        on("POST", "quick-survey/create", true, r -> {
            String question = r.p("question").trim();
            JSONArray answers = new JSONArray();
            for (int i = 1; r.p.containsKey("answer" + i); i++) {
                if (!r.p("answer" + i).trim().isEmpty()) answers.put(obj("aid", ++seq, "acontent", r.p("answer" + i).trim(), "voted", 0));
            }
            if (question.isEmpty() || answers.length() < 2) return err("กรุณาระบุคำถามและคำตอบอย่างน้อย 2 ข้อ");
            int qid = 0;
            for (JSONObject q : each(quick)) qid = Math.max(qid, q.getInt("qid"));
            JSONArray list = new JSONArray().put(obj("qid", ++qid, "cateID", 0, "qcontent", question, "limitedNote", "", "limitedNoteType", 0,
                    "TimeStart", DAY.format(LocalDate.now()), "owner", r.user.getInt("id"), "answers", answers));
            for (JSONObject q : each(quick)) list.put(q);
            quick = list;
            return obj("error", false, "message", "สร้างคำถามเรียบร้อยแล้ว", "qid", qid);
        });
        on("GET", "survey/get-survey-info", true, r -> {
            JSONObject s = surveyById(num(r.p("surveyID")));
            if (s == null) return err("ไม่พบแบบสอบถาม");
            switch (status(s, r.user)) {
                case 1: return err("แบบสอบถามนี้ปิดรับคำตอบแล้ว");
                case 2: return err("คุณไม่อยู่ในกลุ่มเป้าหมายของแบบสอบถามนี้");
                case 3: return err("คุณทำแบบสอบถามนี้แล้ว");
            }
            markSeen(r.user, s.getString("type"), survey(s, r.user));
            return obj("surveyTitle", s.getString("Title"), "IsPublic", s.getString("type").equals("public") ? "1" : "0");
        });
        on("ANY", "ads-video/check-available-view", true, r -> {
            long range = config.getLong("adsRangeMs"), elapsed = Instant.now().toEpochMilli() - r.user.getLong("adsViewedAt");
            boolean available = elapsed >= range;
            return obj("error", 0, "data", obj("availableToWatch", available, "percent", available ? 100 : (int) (elapsed * 100 / range),
                    "rangeTimeTotal", range, "remaining", available ? 0 : range - elapsed));
        });

        // Points
        on("GET", "point", true, r -> {
            int page = Math.max(0, num(r.p("page"))), size = config.getInt("historyPageSize");
            List<JSONObject> ledger = each(r.user.getJSONArray("ledger"));
            ledger.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
            JSONArray fromSurvey = new JSONArray(), fromGame = new JSONArray();
            int nSurvey = 0, nGame = 0;
            for (JSONObject t : ledger) {
                boolean survey = t.getString("source").equals("survey");
                int n = survey ? nSurvey++ : nGame++;
                if (n >= page * size && n < (page + 1) * size) (survey ? fromSurvey : fromGame).put(t);
            }
            return obj("fromSurvey", fromSurvey, "fromGame", fromGame);
        });
        on("POST", "point/confirm-account", true, r -> {
            JSONObject u = r.user;
            if (!checkPassword(u, r.p("password"))) return obj("error", true, "password", true, "message", "รหัสผ่านไม่ถูกต้อง");
            LocalDate birthday = date(r.p("birthday").trim());
            if (birthday == null || !DAY.format(birthday).equals(u.getString("Birthday"))) return obj("error", true, "birthday", true, "message", "วันเกิดไม่ถูกต้อง");
            String idNumber = r.p("idCardNumber").trim();
            if (needsIdCard(u) && !idNumber.matches("\\d{13}")) return obj("error", true, "fileIDCard", true, "message", "กรุณาระบุเลขบัตรประชาชน 13 หลัก");
            if (!seed.getJSONObject("exchangeMethods").has(r.p("method"))) return err("กรุณาเลือกวิธีแลกของรางวัล");
            if (idNumber.matches("\\d{13}")) u.getJSONObject("idCard").put("number", idNumber);
            return obj("error", false, "confirmToken", oneTime("exchange", u, obj("method", r.p("method"))), "dataPrices", seed.getJSONObject("prices"));
        });
        on("GET", "point/check-id-card", true, r -> obj("isRequestIDCard", needsIdCard(r.user)));
        on("POST", "point/confirm-idcard", true, r -> {
            String name = upload(r, "fileIDCard", "idcard-" + r.user.getInt("id") + ".jpg");
            if (name == null) return err("กรุณาแนบรูปบัตรประชาชน");
            r.user.getJSONObject("idCard").put("status", "1").put("image", name);
            return obj("error", false, "message", "อัปโหลดบัตรประชาชนเรียบร้อยแล้ว รอการตรวจสอบ");
        });
        on("POST", "point/exchange", true, this::exchange);
        on("GET", "user/check-daily-login-bonus", true, r -> obj("error", false,
                "loginBonusShowConfirm", !DAY.format(LocalDate.now()).equals(r.user.getString("dailyBonusDate")),
                "imagePath", fileUrl(config.getString("loginBonusImage"))));
        on("POST", "user/check-daily-login-bonus", true, r -> {
            String today = DAY.format(LocalDate.now());
            if (today.equals(r.user.getString("dailyBonusDate"))) return obj("error", true, "message", "วันนี้คุณได้รับโบนัสแล้ว", "latestDailyLoginPointDate", today);
            credit(r.user, "โบนัสเข้าสู่ระบบรายวัน", config.getInt("dailyBonusPoint"), "bonus");
            r.user.put("dailyBonusDate", today);
            return obj("error", false, "message", "คุณได้รับ " + config.getInt("dailyBonusPoint") + " คะแนน", "latestDailyLoginPointDate", today);
        });

        // Engagement
        on("POST", "extra/rating-feedback", true, r -> {
            int point = num(r.p("point"));
            if (point < 1 || point > 5) return err("กรุณาให้คะแนน 1-5 ดาว");
            r.user.getJSONArray("ratings").put(obj("platform", r.p("platform"), "codeVersion", r.p("codeVersion"), "point", point,
                    "feedback", r.p("feedback"), "date", stamp()));
            return obj("success", true, "message", "ขอบคุณสำหรับความคิดเห็น");
        });
        on("POST", "recommend/sendmail", true, r -> {
            List<String> to = new ArrayList<>();
            for (String s : r.p("recipients").split(",")) if (!s.trim().isEmpty()) to.add(s.trim());
            if (to.isEmpty()) return err("กรุณาระบุอีเมลผู้รับ");
            for (String s : to) if (!EMAIL.matcher(s).matches()) return err("อีเมลไม่ถูกต้อง: " + s);
            if (r.p("subject").trim().isEmpty()) return err("กรุณาระบุหัวข้อ");
            for (String s : to) outbox.put(obj("to", s, "from", r.user.getString("Email"), "subject", r.p("subject").trim(), "body", r.p("content"), "date", stamp()));
            return obj("success", true, "message", "ส่งคำเชิญถึงเพื่อน " + to.size() + " คนแล้ว");
        });
        on("GET", "user/friends", true, r -> {
            JSONArray data = new JSONArray();
            for (JSONObject f : users) {
                if (f.getInt("referrer") == r.user.getInt("id")) {
                    data.put(obj("uid", f.getInt("id"), "fullname", f.getString("FullName"), "email", f.getString("Email"), "image", fileUrl(f.getString("avatar"))));
                }
            }
            return obj("data", data);
        });
        on("GET", "extra/home", false, r -> {
            JSONObject news = new JSONObject();
            for (JSONObject c : each(seed.getJSONArray("newsCategories"))) {
                JSONArray items = news(c), first = new JSONArray();
                for (int i = 0; i < Math.min(items.length(), config.getInt("homeNewsPerCategory")); i++) first.put(items.get(i));
                news.put(c.getString("id"), obj("name", c.getString("name"), "news", first));
            }
            JSONArray banners = new JSONArray();
            for (JSONObject b : each(seed.getJSONArray("banners"))) banners.put(new JSONObject(b.toString()).put("image", fileUrl(b.getString("image"))));
            return obj("news", news, "banner", banners);
        });
        on("GET", "news/{category}", false, r -> {
            for (JSONObject c : each(seed.getJSONArray("newsCategories"))) if (c.getString("id").equals(r.vars.get("category"))) return obj("data", news(c));
            return obj("data", new JSONArray());
        });

        // Device and tracking
        on("ANY", "gcm", false, r -> {
            String fcm = r.p("token").isEmpty() ? r.p("regId") : r.p("token"), id = null;
            if (fcm.isEmpty()) return err("Missing token");
            for (Map.Entry<String, JSONObject> d : devices.entrySet()) if (fcm.equals(d.getValue().optString("token"))) id = d.getKey();
            int uid = r.user != null ? r.user.getInt("id") : id == null ? 0 : devices.get(id).getInt("uid");
            devices.put(id == null ? id = String.valueOf(++seq) : id, obj("token", fcm, "uid", uid));
            return obj("error", false, "id", Integer.parseInt(id));
        });
        on("POST", "gcm/delete", false, r -> devices.remove(r.p("id")) != null ? obj("success", true) : err("ไม่พบอุปกรณ์"));
        on("ANY", "gcm/confirm-showing-notification", false, r -> {
            if (r.user != null) r.user.getJSONArray("notifications").put(obj("notiId", r.p("notiId"), "isRespondedNoti", r.p("isRespondedNoti"), "date", stamp()));
            return obj("success", true);
        });
        on("GET", "cookie-tracking/get-status", true, r -> obj("error", false, "status", r.user.getString("cookieStatus")));
        on("POST", "cookie-tracking/update-ads-id", true, r -> {
            if (r.p("ads_id").trim().isEmpty()) return obj("success", false, "error", true, "message", "Missing ads_id");
            r.user.put("adsId", r.p("ads_id").trim()).put("adsIdFrom", r.p("from"));
            return obj("success", true);
        });
    }

    // ---- handlers too long for the table ------------------------------------------------------

    private Object social(String provider, Req r) throws Exception {
        String t = r.p("idToken").isEmpty() ? r.p("accessToken") : r.p("idToken");
        String subject = t.contains(":") ? t.substring(0, t.indexOf(':')) : t, email = t.contains(":") ? t.substring(t.indexOf(':') + 1).trim() : "";
        if (subject.trim().isEmpty()) return err("ไม่สามารถยืนยันตัวตนกับผู้ให้บริการได้");
        JSONObject u = find(x -> {
            JSONArray ids = x.optJSONArray("identities");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (provider.equals(ids.optJSONObject(i).optString("provider")) && subject.equals(ids.optJSONObject(i).optString("subject"))) return true;
            }
            return false;
        });
        if (u != null) return loginOrBlock(u);
        if (!email.isEmpty() && find(x -> email.equalsIgnoreCase(x.optString("Email"))) != null) {
            return obj("emailExisted", true, "refEmail", email, "message", "อีเมลนี้มีบัญชีอยู่แล้ว กรุณาเข้าสู่ระบบด้วยอีเมลและรหัสผ่าน");
        }
        u = addUser(obj("Email", email, "isValidatedEmail", !email.isEmpty(), "identities", new JSONArray().put(obj("provider", provider, "subject", subject))));
        return obj("signup", true, "message", "กรุณายืนยันหมายเลขโทรศัพท์เพื่อสมัครสมาชิก",
                "confirmPhoneLink", "register/confirm-phone/csrf/" + oneTime("phone", u, obj()) + "/refUserName/");
    }

    /** Saves user/change-information (and the converted finish-register form); all or nothing. */
    private JSONObject saveInfo(JSONObject u, Map<String, String> p, String... required) throws Exception {
        List<String> errors = new ArrayList<>();
        for (String k : required) {
            if (p.getOrDefault(k, "").trim().isEmpty() && !errors.contains("กรุณากรอกข้อมูลให้ครบถ้วน")) errors.add("กรุณากรอกข้อมูลให้ครบถ้วน");
        }
        JSONObject set = new JSONObject(), profile = new JSONObject(u.getJSONObject("profile").toString());
        for (String k : LOOKUPS) {
            if (!p.containsKey(k)) continue;
            if (num(p.get(k)) < 0) errors.add(INVALID + ": " + k);
            else profile.put(k, num(p.get(k)));
        }
        if (p.containsKey("detailAddress")) {
            if (p.get("detailAddress").trim().length() < 5) errors.add("กรุณาระบุที่อยู่ให้ครบถ้วน");
            else profile.put("detailAddress", p.get("detailAddress").trim());
        }
        if (p.containsKey("isChild")) {
            JSONArray kids = new JSONArray();
            for (int i = 1; i <= profile.optInt("isChild"); i++) {
                LocalDate d = date(p.get("childBirthday_" + i));
                if (d == null) errors.add("วันเกิดบุตรคนที่ " + i + " ไม่ถูกต้อง");
                else kids.put(DAY.format(d));
            }
            profile.put("childBirthdays", kids);
        }
        String v;
        if ((v = p.get("usernames")) != null) check(errors, usernameProblem(v.trim(), u), set, "UserName", v.trim());
        if ((v = p.get("Fullname")) != null) check(errors, v.trim().isEmpty() ? "กรุณาระบุชื่อ-นามสกุล" : null, set, "FullName", v.trim());
        if ((v = p.get("birthday")) != null) check(errors, birthdayProblem(v.trim()), set, "Birthday", date(v.trim()) == null ? "" : DAY.format(date(v.trim())));
        if ((v = p.get("gender")) != null) check(errors, v.matches("[01]") ? null : "กรุณาระบุเพศ", set, "Gender", num(v));
        if ((v = p.get("cellPhoneNumber")) != null && !v.trim().isEmpty()) check(errors, phoneProblem(v.trim(), u), set, "CellPhoneNumber", v.trim());
        if ((v = p.get("password")) != null) {
            check(errors, v.length() < 6 ? "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร" : !v.equals(p.get("rePassword")) ? "รหัสผ่านไม่ตรงกัน" : null, set, "password", v);
        }
        if (!errors.isEmpty()) return obj("error", true, "message", new JSONArray(errors));
        for (String k : keys(set)) if (!k.equals("password")) u.put(k, set.get(k));
        if (set.has("password")) setPassword(u, set.getString("password"));
        boolean complete = !u.getString("UserName").isEmpty() && !u.getString("FullName").isEmpty()
                && !u.getString("Birthday").startsWith("0000") && u.getInt("Gender") >= 0;
        u.put("profile", profile).put("isInitialUser", u.getBoolean("isInitialUser") && !complete)
                .put("DateReqUpdateInfo", DAY.format(LocalDate.now().plusDays(config.getInt("updateInfoDays"))));
        return obj("success", true, "data", obj("message", "บันทึกข้อมูลเรียบร้อยแล้ว"));
    }

    private static void check(List<String> errors, String problem, JSONObject set, String key, Object value) throws JSONException {
        if (problem != null) errors.add(problem);
        else set.put(key, value);
    }

    private Object submitReview(Req r) throws Exception {
        JSONObject u = r.user, errors = new JSONObject();
        String email = r.p("email").trim(), phone = r.p("CellPhoneNumber").trim(), name = r.p("Fullnames").trim(), birthday = r.p("birthday").trim();
        if (!email.isEmpty() && emailProblem(email, u) != null) errors.put("email", emailProblem(email, u));
        if (!phone.isEmpty() && phoneProblem(phone, u) != null) errors.put("cellPhoneNumber", phoneProblem(phone, u));
        if (r.p.containsKey("Fullnames") && (name.isEmpty() || name.matches(".*\\d.*"))) errors.put("Fullnames", "ชื่อ-นามสกุลไม่ถูกต้อง");
        if (r.p.containsKey("gender") && !r.p("gender").matches("[01]")) errors.put("gender", "กรุณาระบุเพศ");
        if (!birthday.isEmpty() && birthdayProblem(birthday) != null) errors.put("birthday", birthdayProblem(birthday));
        if (errors.length() > 0) return obj("error", true, "message", errors.toString());
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.getString("Email"))) {
            u.put("Email", email).put("isValidatedEmail", false).put("activeCode", rnd(6));
            mail(email, "ยืนยันอีเมล", activationLink(u));
        }
        if (!phone.isEmpty()) u.put("CellPhoneNumber", phone);
        JSONObject review = u.getJSONObject("review");
        if (!name.isEmpty()) review.put("FullName", name);
        if (r.p.containsKey("gender")) review.put("Gender", r.p("gender"));
        if (!birthday.isEmpty()) review.put("Birthday", DAY.format(date(birthday)));
        return obj("success", true, "message", "ส่งข้อมูลเพื่อรอการตรวจสอบแล้ว");
    }

    private Object exchange(Req r) throws Exception {
        JSONObject u = r.user, d = useToken(r.p("confirmToken"), "exchange");
        if (d == null || d.getInt("uid") != u.getInt("id")) return err("การยืนยันตัวตนหมดอายุ กรุณายืนยันตัวตนใหม่");
        String type = r.p("type"), request = type + "|" + r.p("value");
        if (d.has("done")) return d.getString("done").equals(request) ? d.getJSONObject("reply") : err("รายการนี้ดำเนินการแล้ว กรุณายืนยันตัวตนใหม่");
        JSONObject m = seed.getJSONObject("exchangeMethods").getJSONObject(d.getString("method"));
        if (m.has("types") && !m.getJSONArray("types").toString().contains("\"" + type + "\"")) return err("ประเภทของรางวัลไม่ถูกต้อง");
        JSONArray table = seed.getJSONObject("prices").optJSONArray(m.has("table") ? m.getString("table") : seed.getJSONObject("typeTables").optString(type));
        int value = num(r.p("value"));
        boolean listed = false;
        for (int i = 0; table != null && i < table.length(); i++) listed |= table.getInt(i) == value;
        if (!listed) return err("จำนวนคะแนนไม่ถูกต้อง");
        if (type.equals("paypal") && !EMAIL.matcher(r.p("paysUsername").trim()).matches()) return err("กรุณาระบุอีเมล PayPal ให้ถูกต้อง");
        if (type.equals("truemoneyWallet") && (r.p("TrueMoneyWalletUsername").trim().isEmpty() || !PHONE.matcher(r.p("TrueMoneyWalletPhonenumber").trim()).matches())) {
            return err("กรุณาระบุชื่อและเบอร์โทรศัพท์ TrueMoney Wallet ให้ถูกต้อง");
        }
        if (m.has("table") && r.p("address").trim().length() < 5) return err("กรุณาระบุที่อยู่สำหรับจัดส่ง");
        int discount = u.getBoolean("isMembership") ? u.getInt("discountPercent") : 0, charged = value * (100 - discount) / 100;
        if (charged > balance(u)) return err("คะแนนของคุณไม่เพียงพอ");
        JSONObject details = new JSONObject();
        for (String k : DETAILS) if (r.p.containsKey(k)) details.put(k, r.p(k));
        credit(u, "แลกของรางวัล " + m.getString("name"), -charged, "exchange");
        u.getJSONArray("exchanges").put(obj("id", ++seq, "method", num(d.getString("method")), "type", type, "value", value, "charged", charged,
                "baht", (value + 4) / 5, "details", details, "status", "pending", "date", stamp()));
        JSONObject reply = obj("error", false, "message", "ส่งคำขอแลกของรางวัลแล้ว ใช้ " + charged + " คะแนน");
        d.put("done", request).put("reply", reply);
        return reply;
    }

    // ---- users, sessions and one-time tokens ------------------------------------------------

    private JSONObject newUser(JSONObject given) throws JSONException {
        JSONObject u = new JSONObject(seed.getJSONObject("userDefaults").toString());
        for (String k : keys(given)) u.put(k, given.get(k));
        u.put("DateReqUpdateInfo", DAY.format(LocalDate.now().plusDays(u.optInt("updateInfoInDays"))));
        u.remove("updateInfoInDays");
        return u;
    }

    private JSONObject addUser(JSONObject given) throws JSONException {
        int id = 0;
        for (JSONObject x : users) id = Math.max(id, x.getInt("id"));
        JSONObject u = newUser(given.put("id", id + 1));
        users.add(u);
        return u;
    }

    private JSONObject find(Predicate<JSONObject> test) {
        for (JSONObject u : users) if (test.test(u)) return u;
        return null;
    }

    private JSONObject byId(int id) { return find(u -> u.optInt("id") == id); }

    private void setPassword(JSONObject u, String password) throws JSONException {
        u.put("salt", password.isEmpty() ? "" : rnd(16)).put("pwHash", password.isEmpty() ? "" : hash(u.getString("salt"), password));
    }

    private static boolean checkPassword(JSONObject u, String password) throws JSONException {
        return !u.getString("pwHash").isEmpty() && MessageDigest.isEqual(u.getString("pwHash").getBytes(UTF_8), hash(u.getString("salt"), password).getBytes(UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(UTF_8))) s.append(String.format("%02x", b));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String rnd(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A JWT-shaped session token (header.payload.HMAC), remembered until it expires. */
    private String issueToken(JSONObject u) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = Instant.now().getEpochSecond(), exp = now + config.getLong("sessionDays") * 86400;
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8));
        String body = b64.encodeToString(obj("sub", u.getInt("id"), "iat", now, "exp", exp, "jti", rnd(8)).toString().getBytes(UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String token = head + "." + body + "." + b64.encodeToString(mac.doFinal((head + "." + body).getBytes(UTF_8)));
        sessions.put(token, obj("uid", u.getInt("id"), "exp", exp));
        return token;
    }

    private JSONObject loginReply(JSONObject u) throws Exception {
        return obj("logined", true, "UserName", u.getString("UserName"), "DateReqUpdateInfo", u.getString("DateReqUpdateInfo"),
                "isValidatedEmail", u.getBoolean("isValidatedEmail"), "userid", u.getString("id"),
                "isHavePhoneNumber", !u.getString("CellPhoneNumber").isEmpty(), "headers", obj("Token", issueToken(u)));
    }

    private JSONObject loginOrBlock(JSONObject u) throws Exception {
        if (u.getBoolean("banned")) return err(u.getString("banMessage"));
        // A phone is required unless the user is marked "phoneRequired": false (an account from
        // before the rule, which logs in and is asked for a phone inside the app).
        if (u.getString("CellPhoneNumber").isEmpty() && u.optBoolean("phoneRequired", true)) {
            return obj("error", true, "message", "phoneblock", "confirmToken", oneTime("phone", u, obj()));
        }
        return loginReply(u);
    }

    private String oneTime(String kind, JSONObject u, JSONObject data) throws JSONException {
        String t = rnd(16);
        tokens.put(t, data.put("kind", kind).put("uid", u.getInt("id")).put("exp", Instant.now().getEpochSecond() + config.getLong("confirmMinutes") * 60));
        return t;
    }

    private JSONObject useToken(String t, String kind) throws JSONException {
        JSONObject d = tokens.get(t);
        return d != null && d.getString("kind").equals(kind) && Instant.now().getEpochSecond() <= d.getLong("exp") ? d : null;
    }

    private JSONObject me(JSONObject u) throws Exception {
        JSONObject o = new JSONObject(), review = u.getJSONObject("review");
        for (String k : new String[]{"UserName", "Email", "FullName", "CellPhoneNumber", "Birthday", "Gender", "isValidatedEmail", "isInitialUser", "isLightUser",
                "isMembership", "isRequestIDCardOCR"}) {
            o.put(k, u.get(k));
        }
        return o.put("userid", u.getString("id")).put("discountPercent", u.getBoolean("isMembership") ? u.getInt("discountPercent") : 0)
                .put("isHavePhoneNumber", !u.getString("CellPhoneNumber").isEmpty()).put("isHavePassword", !u.getString("pwHash").isEmpty())
                .put("idCardStatus", idCardStatus(u)).put("Avatar", fileUrl(u.getString("avatar")))
                .put("requestChangeInformation_FullName", review.optString("FullName")).put("requestChangeInformation_Gender", review.optString("Gender"))
                .put("requestChangeInformation_Birthday", review.optString("Birthday"));
    }

    private JSONObject idCardStatus(JSONObject u) throws JSONException {
        String status = u.getJSONObject("idCard").getString("status");
        return new JSONObject(seed.getJSONObject("idCardTexts").getJSONObject(status).toString()).put("status", status);
    }

    private static boolean needsIdCard(JSONObject u) throws JSONException {
        String status = u.getJSONObject("idCard").getString("status");
        return status.equals("0") || status.equals("2");
    }

    // ---- validation -------------------------------------------------------------------------

    private boolean taken(String field, String value, JSONObject self) {
        return find(x -> x != self && value.equalsIgnoreCase(x.optString(field))) != null;
    }

    private String usernameProblem(String v, JSONObject self) {
        return !v.matches("[A-Za-z0-9_.]{4,30}") ? "ชื่อผู้ใช้ต้องเป็นตัวอักษรภาษาอังกฤษหรือตัวเลข 4-30 ตัว"
                : taken("UserName", v, self) ? "ชื่อผู้ใช้นี้ถูกใช้แล้ว" : null;
    }

    private String phoneProblem(String v, JSONObject self) {
        return !PHONE.matcher(v).matches() ? "หมายเลขโทรศัพท์ไม่ถูกต้อง" : taken("CellPhoneNumber", v, self) ? "หมายเลขโทรศัพท์นี้ถูกใช้แล้ว" : null;
    }

    private String emailProblem(String v, JSONObject self) {
        return !EMAIL.matcher(v).matches() ? "รูปแบบอีเมลไม่ถูกต้อง" : taken("Email", v, self) ? "อีเมลนี้ถูกใช้แล้ว" : null;
    }

    private static String birthdayProblem(String v) {
        LocalDate d = date(v);
        return d == null || d.isAfter(LocalDate.now()) ? "วันเกิดไม่ถูกต้อง" : d.isAfter(LocalDate.now().minusYears(16)) ? "ต้องมีอายุอย่างน้อย 16 ปี" : null;
    }

    /** A date as the app sends it: d/M/yyyy, padded or not; null when it is not a real date. */
    private static LocalDate date(String v) {
        try {
            return LocalDate.parse(v == null ? "" : v.trim(), DMY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- surveys, news, points, files -------------------------------------------------------

    private JSONObject surveyById(int id) throws JSONException {
        for (JSONObject s : each(surveys)) if (s.getInt("SurveyID") == id) return s;
        return null;
    }

    private JSONObject quickById(int id) throws JSONException {
        for (JSONObject q : each(quick)) if (q.getInt("qid") == id) return q;
        return null;
    }

    private static int status(JSONObject s, JSONObject u) throws JSONException {
        JSONObject mine = u.getJSONObject("surveyStatus");
        String end = s.optString("TimeEnd");
        if (mine.has(s.getString("SurveyID"))) return mine.getInt(s.getString("SurveyID"));
        return !end.isEmpty() && LocalDate.parse(end).isBefore(LocalDate.now()) ? 1 : s.optInt("StatusSurvey");
    }

    /** A survey as this user sees it: own status, and the phone / ID card flags that apply to them
     *  (a phone-limited survey is also limited for an initial user, who owes the first survey). */
    private JSONObject survey(JSONObject s, JSONObject u) throws JSONException {
        JSONObject o = new JSONObject(s.toString());
        o.remove("type");
        o.remove("serial");
        boolean noPhone = u.getString("CellPhoneNumber").isEmpty();
        boolean idCard = s.optBoolean("idCardRequiredSurvey") && !u.getJSONObject("idCard").getString("status").equals("3");
        o.put("noTelSurveyLimited", s.optBoolean("noTelSurveyLimited") && (noPhone || u.getBoolean("isInitialUser"))).put("phoneNumberRequiredSurvey", s.optBoolean("phoneNumberRequiredSurvey") && noPhone)
                .put("idCardRequiredSurvey", idCard).put("StatusSurvey", status(s, u)).put("isQuick", false);
        return idCard ? o.put("idCardRequiredSurveyData", idCardStatus(u)) : o;
    }

    /** A quick question whose TimeEnd has passed takes no more votes. */
    private static boolean closed(JSONObject q) {
        String end = q.optString("TimeEnd");
        return !end.isEmpty() && LocalDate.parse(end).isBefore(LocalDate.now());
    }

    private JSONObject quickItem(JSONObject q, JSONObject u) throws JSONException {
        int total = 0;
        for (JSONObject a : each(q.getJSONArray("answers"))) total += a.getInt("voted");
        return obj("SurveyID", q.getInt("qid"), "Title", q.getString("qcontent"), "totalAnswer", total, "TimeStart", q.getString("TimeStart"), "TimeEnd", q.optString("TimeEnd"),
                "cateID", q.getInt("cateID"), "Point", "0", "url", "", "StatusSurvey", u.getJSONObject("quickVotes").has(q.getString("qid")) ? 3 : closed(q) ? 1 : 0,
                "noTelSurveyLimited", false, "phoneNumberRequiredSurvey", false, "isQuick", true);
    }

    /** Surveys of one type for this user; open = only those they can still take; category -1 = all. */
    private JSONArray list(String type, JSONObject u, boolean open, int category) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : each(type.equals("quick") ? quick : surveys)) {
            if (!type.equals("quick") && !type.equals(s.getString("type")) || category >= 0 && s.getInt("cateID") != category) continue;
            JSONObject o = type.equals("quick") ? quickItem(s, u) : survey(s, u);
            int status = o.getInt("StatusSurvey");
            if (!open || status == 0 || status == 4 || status == 5) out.put(o);
        }
        return out;
    }

    private JSONObject typeList(String type, JSONObject u, int category) throws JSONException {
        JSONArray data = list(type, u, false, category);
        for (JSONObject s : each(data)) markSeen(u, type, s);
        return obj("data", data);
    }

    private static boolean seen(JSONObject u, String type, JSONObject s) throws JSONException {
        return u.getJSONArray("seen").toString().contains("\"" + type + ":" + s.getInt("SurveyID") + "\"");
    }

    private static void markSeen(JSONObject u, String type, JSONObject s) throws JSONException {
        if (!seen(u, type, s)) u.getJSONArray("seen").put(type + ":" + s.getInt("SurveyID"));
    }

    private JSONArray news(JSONObject category) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject n : each(category.getJSONArray("news"))) out.put(new JSONObject(n.toString()).put("image", fileUrl(n.getString("image"))));
        return out;
    }

    private static int balance(JSONObject u) throws JSONException {
        int sum = 0;
        for (JSONObject t : each(u.getJSONArray("ledger"))) sum += t.getInt("point");
        return sum;
    }

    private static int monthEarned(JSONObject u) throws JSONException {
        String month = DAY.format(LocalDate.now()).substring(0, 7);
        int sum = 0;
        for (JSONObject t : each(u.getJSONArray("ledger"))) if (t.getInt("point") > 0 && t.getString("date").startsWith(month)) sum += t.getInt("point");
        return sum;
    }

    private void credit(JSONObject u, String title, int point, String source) throws JSONException {
        u.getJSONArray("ledger").put(obj("id", ++seq, "title", title, "point", point, "source", source, "date", stamp()));
    }

    private void mail(String to, String subject, String body) throws JSONException {
        outbox.put(obj("to", to, "subject", subject, "body", body, "date", stamp()));
    }

    private static String activationLink(JSONObject u) throws JSONException {
        return "https://survey-portal.example/public/register/active/UserID/" + u.getInt("id") + "/ActiveCode/" + u.getString("activeCode");
    }

    /** Stores an uploaded image under a fixed name (a new upload replaces the old one). */
    private String upload(Req r, String field, String name) {
        Part f = r.files.get(field);
        if (f == null || f.data.length == 0) return null;
        files.put(name, new Part(f.type.startsWith("image/") ? f.type : "image/jpeg", f.data));
        return name;
    }

    private String fileUrl(String name) { return name.isEmpty() ? "" : baseUrl() + "/files/" + name; }

    /** A small generated picture standing in for the seed's news, banner and bonus images. */
    private void image(String name) throws IOException {
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 90; y++) img.setRGB(x, y, y > 60 && x > 16 && x < 144 ? 0xFFFFFF : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        files.put(name, new Part("image/png", out.toByteArray()));
    }

    // ---- JSON helpers -----------------------------------------------------------------------

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject err(String message) throws JSONException { return obj("error", true, "message", message); }

    private static String stamp() { return STAMP.format(LocalDateTime.now().withNano(0)); }

    private static Iterable<String> keys(JSONObject o) { return o::keys; }

    private static List<JSONObject> each(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }
}
