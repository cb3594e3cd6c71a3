// Stand-in for the app's backend API server: the v2 endpoints, with accounts and credits kept in memory.
package backend;

import android.content.Context;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.q_2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.freecall.callindia.core.BaseCoreJni;

import net.whatscall.goodcall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on loopback at the ports of the app's three host urls (main, retry, report); all share
 * one state. A request body is decrypted with the millis before ':' in its Authorization header;
 * a reply carries the server's own millis as its Authorization header and is encrypted with it.
 * Every reply has "error": 0 on success; a bad uid or token answers error 5.
 */
public class BackendServer {
    static final int START_BALANCE = 1000, DAY_LIMIT = 30000, SPINS = 20, VIDEO_CREDIT = 100;
    static final int INVITE_CREDIT = 5000, PHONE_CREDIT = 500;
    static final int[] SIGN_SEQ = {100, 150, 200, 250, 300, 400, 600};
    static final int[] REWARDS = {0, 10, 20, 50, 100};
    /** prefix:credits per minute:time zone; the first is the home country, its rate the accounts'. */
    static final String RATES = "91:120:Asia/Kolkata 1:60:America/New_York 44:80:Europe/London"
            + " 971:200:Asia/Dubai 966:200:Asia/Riyadh 92:150:Asia/Karachi 880:150:Asia/Dhaka"
            + " 977:200:Asia/Kathmandu 94:180:Asia/Colombo 61:90:Australia/Sydney 86:70:Asia/Shanghai"
            + " 49:80:Europe/Berlin 33:80:Europe/Paris 81:90:Asia/Tokyo 55:120:America/Sao_Paulo"
            + " 62:150:Asia/Jakarta 20:180:Africa/Cairo 93:250:Asia/Kabul";
    /** The store's products (the billing catalog's ids): id, credits, hot, discount. */
    static final Object[][] PRODUCTS = {
            {"credits_30000", 30000, 0, 1.0}, {"credits_100000", 100000, 1, 0.8}, {"credits_400000", 400000, 0, 0.5}};
    /** The install offers: package, name, credit. */
    static final Object[][] OFFERS = {{"org.sample.notes", "Notes", 300}, {"org.sample.weather", "Weather", 200}};

    static class Account {
        String uid, token, sipUser, sipPassword, email = "", password = "", phone = "", inviter = "0";
        String smsPhone, smsCode;
        int balance = START_BALANCE, today, spins, signTimes, inviteCount, inviteCredits;
        LocalDate day, lastSign;
        Set<String> installed = new HashSet<String>();

        /** A new day starts with no credits earned and all spins. */
        void roll() {
            if (!LocalDate.now().equals(day)) {
                day = LocalDate.now();
                today = 0;
                spins = SPINS;
            }
        }

        void earn(int credit) {
            balance += credit;
            today += credit;
        }

        /** The first phone bound to the account earns the phone credit. */
        void bindPhone(String number) {
            if (phone.length() == 0) {
                balance += PHONE_CREDIT;
            }
            phone = number;
        }
    }

    static final Map<String, HttpServer> hosts = new HashMap<String, HttpServer>();
    /** Guards the state; start and close hold the class lock, as HttpServer.stop waits for a running handler. */
    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final Set<String> paidOrders = new HashSet<String>();
    static final Random random = new Random();
    static int nextUid = 100001, nextNotice = 1;
    static final List<JSONObject> notices = new ArrayList<JSONObject>();
    /** What reached the server: infos reports, feedback, and the code sent to each phone. */
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
    public static final List<JSONObject> feedbacks = new CopyOnWriteArrayList<JSONObject>();
    public static final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();

    /** Starts each host that is not running, at the ports of the app's host urls. */
    public static synchronized void start(Context context) throws IOException {
        for (int id : new int[] {R.string.freecall_host_url, R.string.freecall_retry_host_url, R.string.freecall_report_host_url}) {
            String url = context.getString(id);
            if (!hosts.containsKey(url)) {
                URI uri = URI.create(url);
                HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
                server.createContext("/", BackendServer::handle);
                server.start();
                hosts.put(url, server);
            }
        }
    }

    /** Closes the host at this url, as if it were down; start opens it again. */
    public static synchronized void close(String url) {
        HttpServer server = hosts.remove(url);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Closes every host and forgets all state. */
    public static synchronized void stop() {
        for (String url : new ArrayList<String>(hosts.keySet())) {
            close(url);
        }
        synchronized (accounts) {
            accounts.clear();
            paidOrders.clear();
            notices.clear();
        }
        reports.clear();
        feedbacks.clear();
        sentCodes.clear();
    }

    public static void addNotice(String title, String text) throws JSONException {
        synchronized (accounts) {
            notices.add(new JSONObject().put("id", nextNotice++).put("title", title).put("text", text));
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] out = new byte[0];
        String sign = "" + System.currentTimeMillis();
        int status = 200;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String json = BaseCoreJni.gdd2j(null, body, auth.substring(0, auth.indexOf(':')).getBytes());
            JSONObject reply;
            synchronized (accounts) {
                reply = answer(exchange.getRequestURI().getPath(), new JSONObject(json));
            }
            if (reply == null) {
                status = 404;
            } else {
                out = BaseCoreJni.ged2(null, reply.toString().getBytes(StandardCharsets.UTF_8), sign.getBytes());
            }
        } catch (RuntimeException | JSONException e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Authorization", sign);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static JSONObject reply(int error, Object... fields) throws JSONException {
        JSONObject reply = new JSONObject().put("error", error);
        for (int i = 0; i < fields.length; i += 2) {
            reply.put((String) fields[i], fields[i + 1]);
        }
        return reply;
    }

    static JSONObject sip(Account a) throws JSONException {
        return new JSONObject().put("username", a.sipUser).put("password", a.sipPassword);
    }

    /** The rate entry whose prefix is the longest one the phone starts with, or null. */
    static String[] rate(String phone) {
        String number = phone.replaceFirst("^(\\+|00)", "");
        String[] best = null;
        for (String entry : RATES.split(" ")) {
            String[] rate = entry.split(":");
            if (number.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
                best = rate;
            }
        }
        return best;
    }

    /**
     * The SIP service bills a call of the account with this SIP user: minutes at the dialled
     * number's rate (the accounts' rate where it has none). Returns the rate and the balance after.
     */
    public static int[] bill(String sipUser, String number, int minutes) {
        String[] rate = rate(number);
        int price = rate == null ? homeRate() : Integer.parseInt(rate[1]);
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.sipUser.equals(sipUser)) {
                    a.balance -= minutes * price;
                    return new int[] {price, a.balance};
                }
            }
        }
        return new int[] {price, 0};
    }

    static int homeRate() {
        return Integer.parseInt(RATES.split(" ")[0].split(":")[1]);
    }

    static Account byField(String email, String phone) {
        for (Account a : accounts.values()) {
            if (email != null ? email.equals(a.email) : phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** The product the store sells at this price (a payment names its product by the price paid). */
    static Object[] productAt(final String price) {
        List<q_2.b_2> ids = new ArrayList<q_2.b_2>();
        for (Object[] p : PRODUCTS) {
            ids.add(q_2.b_2.a().b((String) p[0]).c("inapp").a());
        }
        final Object[][] found = new Object[1][];
        c_2.c(null).c(null).b().a().d(q_2.a().b(ids).a(), (result, details) -> {
            for (m_2 d : details) {
                for (Object[] p : PRODUCTS) {
                    if (d.a().a().equals(price) && p[0].equals(d.b())) {
                        found[0] = p;
                    }
                }
            }
        });
        return found[0];
    }

    /** The reply to one request, or null for an unknown path. */
    static JSONObject answer(String path, JSONObject q) throws JSONException {
        switch (path) {
        case "/v2/account/create/": {
            Account a = new Account();
            a.uid = String.valueOf(nextUid++);
            a.token = UUID.randomUUID().toString().replace("-", "");
            a.sipUser = "sip" + a.uid;
            a.sipPassword = UUID.randomUUID().toString().substring(0, 8);
            accounts.put(a.uid, a);
            return reply(0, "uid", a.uid, "token", a.token, "rate", homeRate(), "balance", a.balance, "sip", sip(a));
        }
        case "/v2/account/login/": {
            Account a = byField(q.optString("email"), null);
            if (a == null || a.email.length() == 0 || !a.password.equals(q.optString("password"))) {
                return reply(3, "message", "Wrong email or password.");
            }
            a.roll();
            return reply(0, "uid", a.uid, "token", a.token, "balance", a.balance, "today_balance", a.today,
                    "rate", homeRate(), "phone", a.phone, "sign_sequence_times", a.signTimes,
                    "last_sign_date", a.lastSign == null ? "" : a.lastSign.getYear() + "-" + a.lastSign.getMonthValue() + "-" + a.lastSign.getDayOfMonth(),
                    "invitee_enable", a.inviter.equals("0") ? 1 : 0, "inviter_userid", a.inviter, "sip", sip(a));
        }
        case "/v2/conf/get/": {
            JSONArray packages = new JSONArray();
            for (Object[] offer : OFFERS) {
                packages.put(offer[0]);
            }
            return reply(0, "mcc", new JSONArray("[\"404\",\"405\"]"), "prob", new JSONArray("[60,30,10]"),
                    "sip_ips", new JSONArray().put("localhost:5060"), "interstitial_ad_req", new JSONArray("[2,4]"),
                    "package_names", packages, "sign_credits_seq", new JSONArray(SIGN_SEQ), "recommend_freecall", 20,
                    "native_ad_show_time", 5, "ad_priority", new JSONArray("[{\"1_3_\":[2,5]},{\"2\":[1,3]}]"));
        }
        case "/v2/install/conf/": {
            JSONArray infos = new JSONArray();
            for (Object[] offer : OFFERS) {
                infos.put(new JSONObject().put("package_name", offer[0]).put("name", offer[1]).put("credit", offer[2]));
            }
            return reply(0, "infos", infos);
        }
        case "/v2/google/product/": {
            JSONArray products = new JSONArray();
            for (Object[] p : PRODUCTS) {
                products.put(new JSONObject().put("product_id", p[0]).put("credits", p[1]).put("hot", p[2]).put("discount", p[3]));
            }
            return reply(0, "products", products);
        }
        case "/v2/notice/get/":
            return reply(0, "notices", new JSONArray(notices));
        case "/v2/infos/report/":
            reports.add(q);
            return reply(0);
        case "/v2/pollfish/request/":
            return reply(0);
        }
        Account a = accounts.get(q.optString("uid"));
        if (a == null || !a.token.equals(q.optString("token"))) {
            return reply(5, "message", "The login has expired.");
        }
        a.roll();
        switch (path) {
        case "/v2/account/bind/": {
            if (!q.optString("email").contains("@") || q.optString("password").length() == 0) {
                return reply(11, "message", "Enter a valid email and a password.");
            }
            Account other = byField(q.optString("email"), null);
            if (other != null && other != a) {
                return reply(4, "message", "This email belongs to another account.");
            }
            a.email = q.optString("email");
            a.password = q.optString("password");
            return reply(0, "email", a.email);
        }
        case "/v2/account/bind/phone/": {
            Account other = byField(null, q.optString("phone"));
            if (other != null && other != a) {
                return reply(4, "message", "This phone belongs to another account.");
            }
            a.bindPhone(q.optString("phone"));
            return reply(0, "balance", a.balance, "phone", a.phone);
        }
        case "/v2/account/get/":
            return reply(0, "inviter_userid", a.inviter, "invitee_enable", a.inviter.equals("0") ? 1 : 0);
        case "/v2/account/destroy/":
            accounts.remove(a.uid);
            return reply(0);
        case "/v2/credit/get/":
            return reply(0, "balance", a.balance);
        case "/v2/credit/add/": {
            if (q.optInt("event_type") == 1) {
                if (a.spins <= 0) {
                    return reply(7, "message", "No spins left today.");
                }
                a.spins--;
            }
            a.earn(Math.max(0, Math.min(q.optInt("credit"), DAY_LIMIT - a.today)));
            return reply(0, "balance", a.balance, "today_balance", a.today);
        }
        case "/v2/credit/rand/":
            return reply(0, "credit_initial", a.spins > 0 ? 10 + random.nextInt(190) : 0, "rewards", new JSONArray(REWARDS),
                    "video_credit", VIDEO_CREDIT, "today_count", a.spins, "today_balance", a.today, "day_credit_limit", DAY_LIMIT);
        case "/v2/credit/sign/": {
            LocalDate today = LocalDate.now();
            if (today.equals(a.lastSign)) {
                return reply(9, "message", "Already checked in today.");
            }
            a.signTimes = today.minusDays(1).equals(a.lastSign) ? a.signTimes + 1 : 1;
            a.lastSign = today;
            int credit = SIGN_SEQ[(a.signTimes - 1) % SIGN_SEQ.length];
            a.earn(credit);
            return reply(0, "sign_credit", credit, "balance", a.balance, "today_balance", a.today, "sign_times", a.signTimes);
        }
        case "/v2/credit/invite/": {
            String id = q.optString("invite_uid");
            Account inviter = accounts.get(id);
            if (!a.inviter.equals("0")) {
                return reply(13, "message", "The inviter is already set.");
            } else if (id.equals(a.uid)) {
                return reply(14, "message", "An account cannot invite itself.");
            } else if (inviter == null) {
                return reply(1, "message", "No such user.");
            }
            a.inviter = id;
            inviter.inviteCount++;
            inviter.inviteCredits += INVITE_CREDIT;
            inviter.balance += INVITE_CREDIT;
            return reply(0, "inviter_userid", a.inviter);
        }
        case "/v2/credit/invite/get/":
            return reply(0, "invite_count", a.inviteCount, "invite_balance", a.inviteCredits);
        case "/v2/credit/check/":
            return reply(0);
        case "/v2/feedback/report/":
            feedbacks.add(q);
            return reply(0);
        case "/v2/rate/phone/":
        case "/v2/rate/sm/": {
            String[] rate = rate(q.optString("phone"));
            if (rate == null) {
                return reply(6, "message", "No rate for this number.");
            }
            return reply(0, "price", Integer.parseInt(rate[1]), "time_zone", rate[2], "phone", q.optString("phone"));
        }
        case "/v2/install/report/": {
            String pkg = q.optString("package_name");
            for (Object[] offer : OFFERS) {
                if (offer[0].equals(pkg) && a.installed.add(pkg)) {
                    a.earn((Integer) offer[2]);
                    return reply(0, "balance", a.balance);
                }
            }
            return reply(10, "message", "No credit for this install.");
        }
        case "/v2/pollfish/query/":
            return reply(0, "survey_credits", 0, "balance", a.balance);
        case "/v2/google/check/": {
            for (Object[] p : PRODUCTS) {
                if (p[0].equals(q.optString("productid"))) {
                    return reply(0, "code", 0, "reason", "");
                }
            }
            return reply(0, "code", 1, "reason", "No such product.");
        }
        case "/v2/google/pay/": {
            Object[] product = productAt(q.optString("cent"));
            if (product == null || !paidOrders.add(q.optString("inapp_purchase_data"))) {
                return reply(12, "message", "This purchase cannot be credited.");
            }
            a.balance += (Integer) product[1];
            return reply(0, "balance", a.balance, "today_balance", a.today);
        }
        case "/v2/vcode/send/":
            a.smsPhone = q.optString("phone");
            a.smsCode = String.valueOf(1000 + random.nextInt(9000));
            sentCodes.put(a.smsPhone, a.smsCode);
            System.out.println("backend: sent code " + a.smsCode + " to " + a.smsPhone);
            return reply(0, "balance", a.balance);
        case "/v2/vcode/verify/":
            if (a.smsCode == null || !a.smsCode.equals(q.optString("code"))) {
                return reply(8, "message", "Wrong code.");
            }
            a.bindPhone(a.smsPhone);
            a.smsCode = null;
            return reply(0, "phone", a.phone);
        }
        return null;
    }
}
