// Stands in for the app's backend: answers the app's POST api/Lss/<Name> calls from an in-memory state
// loaded from seed.json, and serves pictures by GET /pic/<name>. Start: StubServer [port] (default 8080).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final DateTimeFormatter MON = DateTimeFormatter.ofPattern("yyyy-MM");
    static final int PAGE = 20;

    static class Rec {
        final String shop;
        final LocalDate in;
        LocalDate out;
        Rec(String shop, LocalDate in, LocalDate out) { this.shop = shop; this.in = in; this.out = out; }
    }

    final Map<String, String[]> cat = new HashMap<>();          // barcode -> spec, pattern, size
    final Map<String, Rec> recs = new TreeMap<>();               // barcode -> a shop's stock record
    final List<JSONObject> shops = new ArrayList<>(), notices = new ArrayList<>(), feedback = new ArrayList<>();
    final Map<String, JSONObject> tokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Random rnd = new Random();
    final JSONArray saleStand, tiers, terms;
    String host;

    StubServer(JSONObject seed) {
        LocalDate start = LocalDate.now();
        JSONObject c = seed.getJSONObject("catalogue");
        for (String k : c.keySet()) {
            JSONArray a = c.getJSONArray(k);
            cat.put(k, new String[]{a.getString(0), a.getString(1), a.getString(2)});
        }
        saleStand = seed.getJSONArray("saleStand");
        tiers = seed.getJSONArray("tiers");
        terms = seed.getJSONArray("terms");
        for (Object o : seed.getJSONArray("notices")) {
            JSONObject n = (JSONObject) o;
            notices.add(n.put("Notice_Date", start.minusDays((Integer) n.remove("days")).toString()));
        }
        notices.sort((a, b) -> b.getString("Notice_Date").compareTo(a.getString("Notice_Date")));
        for (Object o : seed.getJSONArray("shops")) {
            JSONObject s = (JSONObject) o;
            JSONObject st = (JSONObject) s.remove("stock");
            for (String k : st.keySet()) {
                JSONArray d = st.getJSONArray(k);
                recs.put(k, new Rec(s.getString("lsstel"), start.minusDays(d.getInt(0)),
                        d.length() > 1 ? start.minusDays(d.getInt(1)) : null));
            }
            for (Object u : s.getJSONArray("customers")) {
                JSONObject cu = (JSONObject) u;
                cu.put("shijian", start.minusDays(cu.getInt("days")) + "T10:30:00");
                JSONObject cl = cu.optJSONObject("claim");
                if (cl == null) continue;
                String[] names = {"shijian", "shenshijian", "ValidateDate", "SignedDate"};
                JSONArray d = cl.getJSONArray("days");
                for (int i = 0; i < d.length(); i++) cl.put(names[i], start.minusDays(d.getInt(i)).toString());
            }
            shops.add(s);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        JSONObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        StubServer s = new StubServer(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/Lss/", s::api);
        http.createContext("/pic/", s::pic);
        http.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    void api(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/Lss/".length());
        JSONObject r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            host = ex.getRequestHeaders().getFirst("Host");
            r = call(name, body.isBlank() ? new JSONObject() : new JSONObject(body));
        } catch (RuntimeException e) {
            r = no("请求有误：" + e.getMessage());
        }
        System.out.println(name + " -> " + r.getString("result") + " " + r.getString("message"));
        send(ex, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
    }

    void pic(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pic/".length());
        byte[] b = uploads.get(name);
        if (b != null) {
            send(ex, "image/jpeg", b);
        } else if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[320 * 200];
            Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.3f, 0.9f));
            img.setRGB(0, 0, 320, 200, px, 0, 320);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, "image/png", out.toByteArray());
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static JSONObject ok(String message, Object value) {
        return new JSONObject().put("result", "OK").put("message", message).put("value", value.toString());
    }

    static JSONObject no(String message) {
        return new JSONObject().put("result", "NO").put("message", message).put("value", "");
    }

    JSONObject call(String name, JSONObject q) {
        String tel = q.optString("lsstel");
        switch (name) {
            case "UserLogin": return login(tel, q.optString("lss_pwd_str"));
            case "UserPhoneReg": return shop(tel) != null ? no("该手机号已注册") : ok(code(), "");
            case "UserPhoneSms": return shop(tel) == null ? no("该手机号未注册") : ok(code(), "");
            case "UserRegister": return register(q);
        }
        JSONObject s = tokens.get(q.optString("token"));
        if (s == null) return no("登录已失效，请重新登录");
        switch (name) {
            case "UserFullGet": return fullGet(s);
            case "ChangeLoginPassword":
                s.put("pwd", q.optString("lss_pwd_str"));
                return ok("密码修改成功，请重新登录", "");
            case "AddFeedback":
                feedback.add(new JSONObject().put("lsstel", s.get("lsstel")).put("uFeed", q.optString("uFeed")));
                return ok("反馈已提交，谢谢！", "");
            case "GetNotice": return ok("", page(notices, q.optString("uPage"), 10));
            case "InStore": return inStore(s, q.optString("uCode").trim());
            case "OutStore": return outStore(s, q.optString("uCode").trim());
            case "SelectStore": return selectStore(s, q);
            case "HistoryStore": return historyStore(s, q);
            case "RewardStatList": return rewardList(s, q);
            case "RewardStatDetail":
                return ok("", new JSONObject().put("salesRewardList", perSize(s, q, saleStand)).put("saleStand", saleStand));
            case "GetSignedRewardDetail": return signedDetail(s, q);
            case "GetContractTerms": {
                JSONArray a = new JSONArray();
                for (Object t : terms) a.put(new JSONObject().put("pic", url((String) t)));
                return ok("", a);
            }
            case "ToApplySigned": return applySigned(s, q);
            case "LssGubaoList": return claimList(s);
            case "LssGubaoDetail": return claimDetail(s, q.optString("uPhone"));
            case "ValidateCode": return validate(s, q);
            case "TireReceipt": return receipt(s, q);
            case "LssUsersList": return usersList(s);
            case "LssUsersSig": return userDetail(s, q.optString("uid"));
            default: return no("没有这个接口：" + name);
        }
    }

    JSONObject shop(String tel) {
        for (JSONObject s : shops) if (s.getString("lsstel").equals(tel)) return s;
        return null;
    }

    String code() { return String.format("%06d", rnd.nextInt(1000000)); }

    String url(String pic) { return "http://" + host + "/pic/" + pic; }

    static String today() { return LocalDate.now().toString(); }

    JSONObject login(String tel, String pwd) {
        JSONObject s = shop(tel);
        if (s == null || !s.getString("pwd").equals(pwd)) return no("手机号或密码错误");
        JSONObject r = ok("登录成功", s.getString("state"));
        if (s.getString("state").equals("审核成功")) {
            String t = UUID.randomUUID().toString();
            tokens.put(t, s);
            r.put("token", t);
        }
        return r;
    }

    JSONObject register(JSONObject q) {
        String tel = q.optString("lsstel");
        if (tel.isEmpty() || shop(tel) != null) return no("该手机号已注册");
        JSONObject s = new JSONObject().put("lsstel", tel).put("pwd", q.optString("lss_pwd_str"))
                .put("state", "审核中").put("tier", -1).put("customers", new JSONArray());
        for (String k : new String[]{"lssname", "lssren", "lssdz", "cityId", "lss_content_sales",
                "lss_content_content", "uCard1", "uCard2", "uName1", "uName2"}) s.put(k, q.optString(k));
        for (int i = 1; i <= 2; i++) {
            String pic = tel + "-" + i + ".jpg";
            uploads.put(pic, Base64.getMimeDecoder().decode(q.optString(i == 1 ? "lss_img_one" : "lss_img_two")));
            s.put("img" + i, pic);
        }
        shops.add(s);
        return ok("注册成功，请等待审核", "");
    }

    JSONObject fullGet(JSONObject s) {
        JSONObject v = new JSONObject();
        for (String k : new String[]{"lssren", "lssname", "lsstel", "cityId", "lssdz", "lss_content_sales",
                "lss_content_content"}) v.put(k, s.getString(k));
        return ok("", v.put("lss_img_one", url(s.getString("img1"))).put("lss_img_two", url(s.getString("img2"))));
    }

    static JSONArray page(List<JSONObject> all, String page, int size) {
        int p = page.matches("\\d+") ? Math.max(1, Integer.parseInt(page)) : 1;
        return new JSONArray(all.subList(Math.min(all.size(), (p - 1) * size), Math.min(all.size(), p * size)));
    }

    JSONObject inStore(JSONObject s, String code) {
        if (!cat.containsKey(code)) return no("条码" + code + "不存在");
        Rec r = recs.get(code);
        if (r != null) return no("条码" + code + (r.out == null ? "已入库" : "已出库"));
        recs.put(code, new Rec(s.getString("lsstel"), LocalDate.now(), null));
        return ok("入库成功", "");
    }

    JSONObject outStore(JSONObject s, String code) {
        if (!cat.containsKey(code)) return no("条码" + code + "不存在");
        Rec r = recs.get(code);
        if (r == null || !r.shop.equals(s.getString("lsstel"))) return no("条码" + code + "不在本店库存中");
        if (r.out != null) return no("条码" + code + "已出库");
        r.out = LocalDate.now();
        return ok("出库成功", "");
    }

    /** "yyyy-M" is a whole month, "yyyy-M-d" a day; empty is this month. */
    static LocalDate day(String t, boolean first) {
        String[] p = (t.isBlank() ? YearMonth.now().toString() : t.trim()).split("-");
        if (p.length == 3) return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        YearMonth m = YearMonth.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        return first ? m.atDay(1) : m.atEndOfMonth();
    }

    static boolean in(LocalDate d, LocalDate[] r) { return d != null && !d.isBefore(r[0]) && !d.isAfter(r[1]); }

    static LocalDate[] range(JSONObject q) {
        return new LocalDate[]{day(q.optString("sDate"), true), day(q.optString("eDate"), false)};
    }

    /** This shop's records: [barcode, spec, pattern, size] with the record. */
    List<Map.Entry<String[], Rec>> mine(JSONObject s) {
        List<Map.Entry<String[], Rec>> l = new ArrayList<>();
        for (Map.Entry<String, Rec> e : recs.entrySet()) {
            if (!e.getValue().shop.equals(s.getString("lsstel"))) continue;
            String[] t = cat.get(e.getKey());
            l.add(Map.entry(new String[]{e.getKey(), t[0], t[1], t[2]}, e.getValue()));
        }
        return l;
    }

    static JSONObject outRow(String[] t, Rec r) {
        return new JSONObject().put("barcode", t[0]).put("sPec", t[1]).put("pattern", t[2]).put("date", r.out.toString());
    }

    /** rows: "month|spec|pattern" -> {in, out}. */
    static JSONObject table(Map<String, int[]> rows, JSONArray outs, String page) {
        List<JSONObject> list = new ArrayList<>();
        int sales = 0;
        for (Map.Entry<String, int[]> e : rows.entrySet()) {
            int[] n = e.getValue();
            if (n[0] == 0 && n[1] == 0) continue;
            String[] k = e.getKey().split("\\|");
            sales += n[1];
            list.add(new JSONObject().put("sPec", k[1]).put("pattern", k[2]).put("barcount", "" + n[0])
                    .put("monSales", "" + n[1]).put("date", k[0]).put("short_date", k[0])
                    .put("stockRatio", n[0] == 0 ? "0" : String.format(Locale.ROOT, "%.2f", n[1] / (double) n[0])));
        }
        return new JSONObject().put("allcount", "" + list.size()).put("allsales", "" + sales)
                .put("storeList", page(list, page, PAGE)).put("storeCKList", outs);
    }

    JSONObject selectStore(JSONObject s, JSONObject q) {
        String m = q.optString("uDate");
        LocalDate[] r = {day(m, true), day(m, false)};
        String spec = q.optString("uSpec").trim().toUpperCase(), pat = q.optString("uPattern").trim().toUpperCase();
        Map<String, int[]> rows = new TreeMap<>();
        JSONArray outs = new JSONArray();
        for (Map.Entry<String[], Rec> e : mine(s)) {
            String[] t = e.getKey();
            Rec rec = e.getValue();
            if (!t[1].toUpperCase().contains(spec) || !t[2].toUpperCase().contains(pat)) continue;
            int[] n = rows.computeIfAbsent(r[0].format(MON) + "|" + t[1] + "|" + t[2], k -> new int[2]);
            if (rec.out == null) n[0]++;
            if (in(rec.out, r)) {
                n[1]++;
                outs.put(outRow(t, rec));
            }
        }
        return ok("", table(rows, outs, q.optString("uPage")));
    }

    JSONObject historyStore(JSONObject s, JSONObject q) {
        LocalDate[] r = range(q);
        Map<String, int[]> rows = new TreeMap<>();
        JSONArray outs = new JSONArray();
        for (Map.Entry<String[], Rec> e : mine(s)) {
            String[] t = e.getKey();
            Rec rec = e.getValue();
            if (in(rec.in, r)) rows.computeIfAbsent(rec.in.format(MON) + "|" + t[1] + "|" + t[2], k -> new int[2])[0]++;
            if (in(rec.out, r)) {
                rows.computeIfAbsent(rec.out.format(MON) + "|" + t[1] + "|" + t[2], k -> new int[2])[1]++;
                outs.put(outRow(t, rec));
            }
        }
        return ok("", table(rows, outs, q.optString("uPage")));
    }

    JSONObject tier(JSONObject s) {
        int i = s.optInt("tier", -1);
        return i < 0 ? null : tiers.getJSONObject(i);
    }

    static int amount(JSONArray stand, String size) {
        for (int i = 0; i < stand.length(); i++) {
            JSONObject o = stand.getJSONObject(i);
            if (o.getString("Size").equals(size)) return Integer.parseInt(o.getString("Amount"));
        }
        return 0;
    }

    JSONObject rewardList(JSONObject s, JSONObject q) {
        LocalDate[] r = range(q);
        JSONObject tier = tier(s);
        Map<LocalDate, int[]> days = new TreeMap<>(Comparator.reverseOrder());  // sold, sale reward, signed reward
        for (Map.Entry<String[], Rec> e : mine(s)) {
            if (!in(e.getValue().out, r)) continue;
            int[] d = days.computeIfAbsent(e.getValue().out, k -> new int[3]);
            d[0]++;
            d[1] += amount(saleStand, e.getKey()[3]);
            if (tier != null) d[2] += amount(tier.getJSONArray("listStand"), e.getKey()[3]);
        }
        JSONArray rows = new JSONArray(), signed = new JSONArray();
        int all = 0;
        for (Map.Entry<LocalDate, int[]> e : days.entrySet()) {
            int[] d = e.getValue();
            all += d[1] + d[2];
            rows.put(new JSONObject().put("allBarCount", "" + d[0]).put("allSalesReward", "" + d[1])
                    .put("rk_short_date", e.getKey().toString()));
            if (tier != null) signed.put(new JSONObject().put("allBarCount", "" + d[0]).put("allSignedReward", "" + d[2]));
        }
        return ok("", new JSONObject().put("SingnedStatus", tier == null ? "0" : "1")
                .put("contractCount", tier == null ? "" : tier.getString("ContractLevel")).put("allReward", "" + all)
                .put("RewardStatList", rows).put("SingnedRewardList", signed));
    }

    /** Sold tyres of the range per size, priced by the given table. */
    JSONArray perSize(JSONObject s, JSONObject q, JSONArray stand) {
        LocalDate[] r = range(q);
        String label = q.optString("sDate").equals(q.optString("eDate")) ? q.optString("sDate")
                : q.optString("sDate") + "至" + q.optString("eDate");
        Map<String, Integer> n = new TreeMap<>();
        for (Map.Entry<String[], Rec> e : mine(s)) if (in(e.getValue().out, r)) n.merge(e.getKey()[3], 1, Integer::sum);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : n.entrySet()) {
            int each = amount(stand, e.getKey());
            a.put(new JSONObject().put("size", e.getKey()).put("barCount", "" + e.getValue()).put("reward", "" + each)
                    .put("salesReward", "" + each * e.getValue()).put("rk_short_date", label));
        }
        return a;
    }

    JSONObject signedDetail(JSONObject s, JSONObject q) {
        JSONObject t = tier(s);
        if (t == null) return no("您尚未签约");
        return ok("", new JSONObject().put("ListSalesReward", perSize(s, q, t.getJSONArray("listStand")))
                .put("listSignedStandList", tiers).put("SignedLevel", t.getString("singLevel"))
                .put("ContractLevel", t.getString("ContractLevel")));
    }

    JSONObject applySigned(JSONObject s, JSONObject q) {
        if (tier(s) != null) return no("您已签约，无需申请");
        if (s.has("apply")) return no("您已提交签约申请，请等待审核");
        JSONObject a = new JSONObject().put("date", today());
        for (String k : new String[]{"uName", "uTel", "uSales", "cName", "uCard", "uMessage"}) a.put(k, q.optString(k));
        s.put("apply", a);
        return ok("签约申请已提交，请等待审核", "");
    }

    List<JSONObject> customers(JSONObject s) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : s.getJSONArray("customers")) l.add((JSONObject) o);
        return l;
    }

    JSONObject claimList(JSONObject s) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : customers(s)) if (c.has("claim")) l.add(c);
        l.sort((a, b) -> b.getJSONObject("claim").getString("shijian").compareTo(a.getJSONObject("claim").getString("shijian")));
        JSONArray a = new JSONArray();
        for (JSONObject c : l) a.put(new JSONObject().put("userName", c.getString("uname")).put("shouji", c.getString("shouji"))
                .put("status", c.getJSONObject("claim").getString("status")));
        return ok("", a);
    }

    /** The customer with this phone who has a claim. */
    JSONObject claimer(JSONObject s, String phone) {
        for (JSONObject c : customers(s)) if (c.getString("shouji").equals(phone) && c.has("claim")) return c;
        return null;
    }

    JSONObject claimDetail(JSONObject s, String phone) {
        JSONObject c = claimer(s, phone);
        if (c == null) return no("没有该手机号的理赔记录");
        JSONObject cl = c.getJSONObject("claim");
        String receipt = new JSONObject().put("ValidateDate", cl.optString("ValidateDate"))
                .put("SignedDate", cl.optString("SignedDate")).toString();
        return ok("", new JSONObject().put("bcode", cl.getString("bcode")).put("shijian", cl.getString("shijian"))
                .put("zhuangtai", cl.getString("status")).put("jujue", cl.optString("jujue"))
                .put("shenshijian", cl.optString("shenshijian")).put("TireReceipt", receipt));
    }

    JSONObject validate(JSONObject s, JSONObject q) {
        JSONObject c = claimer(s, q.optString("uPhone"));
        if (c == null) return no("没有该手机号的理赔记录");
        JSONObject cl = c.getJSONObject("claim");
        if (!cl.getString("status").equals("3")) return no("该理赔当前不能验证");
        if (!c.getString("code").equals(q.optString("uCode").trim())) return no("验证码错误");
        cl.put("status", "4").put("ValidateDate", today());
        return ok("验证成功", "");
    }

    JSONObject receipt(JSONObject s, JSONObject q) {
        JSONObject c = claimer(s, q.optString("uPhone"));
        if (c == null) return no("没有该手机号的理赔记录");
        JSONObject cl = c.getJSONObject("claim");
        if (!cl.getString("status").equals("4")) return no("该理赔尚未验证，不能签收");
        if (!cl.getString("bcode").equals(q.optString("uCode"))) return no("条码不符");
        cl.put("status", "6").put("SignedDate", today());
        return ok("签收成功", "");
    }

    JSONObject usersList(JSONObject s) {
        JSONArray a = new JSONArray();
        for (JSONObject c : customers(s)) a.put(new JSONObject().put("uid", c.getString("uid"))
                .put("uname", c.getString("uname")).put("shouji", c.getString("shouji")).put("chepai", c.getString("chepai")));
        return ok("", a);
    }

    JSONObject userDetail(JSONObject s, String uid) {
        for (JSONObject c : customers(s)) {
            if (!c.getString("uid").equals(uid)) continue;
            JSONArray tyres = new JSONArray();
            for (Object b : c.getJSONArray("tyres")) {
                String[] t = cat.get((String) b);
                tyres.put(new JSONObject().put("barcode", b).put("invstd", t[0]).put("pattern", t[1]));
            }
            return ok("", new JSONObject().put("uname", c.getString("uname")).put("shouji", c.getString("shouji"))
                    .put("chepai", c.getString("chepai")).put("shijian", c.getString("shijian")).put("sqlapp", tyres.toString()));
        }
        return no("没有这个客户");
    }
}
