// Stand-in for the app's PHP services (GlobalVar.URL and GlobalVar.URL_Files), which can't be had
// here: a small HTTP server on 127.0.0.1. It keeps its state (customers, FAQ, shops and sellers,
// profiles, orders, requests, uploaded files) in memory, seeded from stubs/services-seed.txt, and
// computes every answer from that state in the JSON shapes that the app reads.
// Run: java -cp target/classes services.PhpServices PORT [SEED FILE]
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class PhpServices {
    /** Status of a cancelled order or request: no longer pending, in progress or complete. */
    static final String CANCELLED = "5";

    static class Customer {
        String id, username, password, code, token, language = "", notification = "";
        boolean blocked;
        String[] profile = new String[5];
        Map<String, String> choices = new LinkedHashMap<>();
    }

    /** An order or a request. */
    static class Item {
        String id, customer, shop, seller, status, text, note, date, answer = "", request = "";
    }

    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String[]> shops = new LinkedHashMap<>();
    private final Map<String, String[]> sellers = new LinkedHashMap<>();
    private final List<String[]> faqs = new ArrayList<>();
    private final List<Item> orders = new ArrayList<>();
    private final List<Item> requests = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    public PhpServices(String seedFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "customer":
                    Customer c = new Customer();
                    c.id = f[1];
                    c.username = f[2];
                    c.password = f[3];
                    c.code = f[4];
                    c.blocked = f[5].equals("yes");
                    customers.put(c.username, c);
                    break;
                case "profile":
                    customers.get(f[1]).profile = java.util.Arrays.copyOfRange(f, 2, 7);
                    break;
                case "shop":
                    shops.put(f[1], java.util.Arrays.copyOfRange(f, 2, f.length));
                    break;
                case "seller":
                    sellers.put(f[1], java.util.Arrays.copyOfRange(f, 2, f.length));
                    break;
                case "choice":
                    customers.get(f[1]).choices.put(f[2], f[3]);
                    break;
                case "faq":
                    faqs.add(java.util.Arrays.copyOfRange(f, 1, f.length));
                    break;
                default:
                    Item item = new Item();
                    item.id = f[1];
                    item.customer = f[2];
                    item.shop = f[3];
                    item.seller = f[4];
                    item.status = f[5];
                    item.text = f[6];
                    item.note = f[7];
                    item.date = f[8];
                    if (f[0].equals("request")) {
                        item.answer = f[9];
                        requests.add(item);
                    } else {
                        orders.add(item);
                    }
            }
        }
    }

    /** Starts serving on 127.0.0.1 at port (0: any free port). */
    public PhpServices start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address that GlobalVar.URL points at; the files are under url() + "uploads/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        PhpServices services = new PhpServices(args.length > 1 ? args[1] : "stubs/services-seed.txt").start(Integer.parseInt(args[0]));
        System.out.println("PHP services' stand-in at " + services.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int uploads = path.indexOf("/uploads/");
            if (uploads >= 0) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring(uploads + "/uploads/".length()));
                }
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            Map<String, Object> params = parse(exchange);
            Object answer;
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
            }
            int status = 200;
            if (answer == null) {
                status = 401;
                answer = map("result", "denied");
            }
            reply(exchange, status, json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The answer of one service, or null when the caller is not logged in. */
    private Object answer(String service, Map<String, Object> p) {
        if (service.equals("login.php")) {
            Customer c = customers.get(text(p, "username"));
            if (c == null || c.blocked || !c.password.equals(text(p, "password"))) {
                return null;
            }
            c.token = UUID.randomUUID().toString().replace("-", "");
            return map("my_customer_id", c.id, "my_customer_password", c.password, "my_customer_datetime", now(),
                    "my_customer_altantis_code", c.code, "my_customer_key", c.token);
        }
        if (service.equals("reset_password.php")) {
            Customer c = customers.get(text(p, "username"));
            return map("result", c == null ? "not found" : c.blocked ? "block" : "ok");
        }
        Customer c = customers.get(text(p, "username"));
        if (c == null || c.token == null || !c.password.equals(text(p, "password")) || !c.token.equals(text(p, "token"))) {
            return null;
        }
        switch (service) {
            case "faq.php":
                List<Object> faq = new ArrayList<>();
                for (String[] f : faqs) {
                    faq.add(map("my_faq_id", f[0], "my_faq_question_en", f[1], "my_faq_answer_en", f[2],
                            "my_faq_question_el", f[3], "my_faq_answer_el", f[4]));
                }
                return map("my_faq", faq);
            case "get_orders.php":
                return map("my_order", list(orders, "order", c));
            case "get_requests.php":
                return map("my_request", list(requests, "request", c));
            case "synch.php":
                return synch(c);
            case "upload_order.php":
                return upload(orders, "orders", c, p);
            case "upload_request.php":
                return upload(requests, "requests", c, p);
            case "cancel_order.php":
                return cancel(orders, c, p);
            case "cancel_request.php":
                return cancel(requests, c, p);
            case "request_profile.php":
                c.profile = new String[]{text(p, "firstname"), text(p, "mobile_p"), text(p, "mobile_s"), text(p, "telephone"), text(p, "address")};
                return map("result", "ok");
            case "set_settings.php":
                // A shop that is sent no seller is assigned one by the shop.
                for (String shop : c.choices.keySet()) {
                    String seller = text(p, "shop_" + shop);
                    c.choices.put(shop, seller.isEmpty() ? "0" : seller);
                }
                c.language = text(p, "device_lang");
                c.notification = text(p, "notification");
                return map("result", "ok");
            default:
                return map("result", "unknown service");
        }
    }

    private Object synch(Customer c) {
        List<Object> shopList = new ArrayList<>();
        for (Map.Entry<String, String[]> shop : shops.entrySet()) {
            String seller = c.choices.get(shop.getKey());
            shopList.add(map("my_shop_id", shop.getKey(), "my_shop_name_en", shop.getValue()[0], "my_shop_name_el", shop.getValue()[1],
                    "my_shop_category_id", shop.getValue()[2], "my_shop_choose", String.valueOf(seller != null), "my_shop_user_id", seller == null ? "0" : seller));
        }
        List<Object> sellerList = new ArrayList<>();
        for (Map.Entry<String, String[]> s : sellers.entrySet()) {
            String[] v = s.getValue();
            sellerList.add(map("my_shop_user_id", s.getKey(), "my_shop_id", v[0], "my_name_en", v[1], "my_surname_en", v[2],
                    "my_name_el", v[3], "my_surname_el", v[4]));
        }
        String[] pr = c.profile;
        return map("my_profile", map("my_name", pr[0], "my_mobile_1", pr[1], "my_mobile_2", pr[2], "my_telephone", pr[3], "my_address", pr[4]),
                "my_shop", shopList, "my_shop_user", sellerList, "my_settings", map("my_language", c.language, "my_notification", c.notification));
    }

    private List<Object> list(List<Item> items, String kind, Customer c) {
        List<Object> out = new ArrayList<>();
        for (Item i : items) {
            if (!i.customer.equals(c.username)) {
                continue;
            }
            String[] seller = sellers.get(i.seller);
            String[] shop = shops.get(i.shop);
            Map<String, Object> row = map("my_" + kind + "_id", i.id, "my_" + kind + "_no", (kind.equals("order") ? "O-" : "R-") + i.id,
                    "my_" + kind + "_text", i.text, "my_" + kind + "_note_to_customer", i.note,
                    "my_" + kind + "_status_type_id", i.status, "my_" + kind + "_datetime_inserted", i.date,
                    "my_user_fullname_en", seller == null ? "" : seller[1] + " " + seller[2],
                    "my_user_fullname_el", seller == null ? "" : seller[3] + " " + seller[4],
                    "my_shop_en", shop == null ? "" : shop[0], "my_shop_el", shop == null ? "" : shop[1]);
            if (kind.equals("request")) {
                row.put("my_request_answer", i.answer);
            } else {
                row.put("my_order_request_id", i.request);
            }
            out.add(row);
        }
        return out;
    }

    private Object upload(List<Item> items, String folder, Customer c, Map<String, Object> p) {
        Item item = new Item();
        item.id = String.valueOf(items.isEmpty() ? 1 : Integer.parseInt(items.get(items.size() - 1).id) + 1);
        item.customer = c.username;
        item.status = "1";
        item.text = text(p, "note");
        item.note = "";
        item.date = now();
        item.request = text(p, "request_id");
        item.seller = text(p, "user");
        for (Map.Entry<String, String[]> shop : shops.entrySet()) {
            if (shop.getValue()[2].equals(text(p, "category"))) {
                item.shop = shop.getKey();
            }
        }
        // An order made from a request goes to the request's shop and seller.
        for (Item request : requests) {
            if (request.id.equals(item.request) && request.customer.equals(c.username)) {
                item.shop = request.shop;
                item.seller = item.seller.isEmpty() ? request.seller : item.seller;
            }
        }
        items.add(item);
        for (int n = 1; n <= 6; n++) {
            if (p.get("file_" + n) instanceof byte[]) {
                files.put(folder + "/" + item.id + "/images/" + n + ".jpeg", (byte[]) p.get("file_" + n));
            }
        }
        if (p.get("sound") instanceof byte[]) {
            files.put(folder + "/" + item.id + "/sound/sound.m4a", (byte[]) p.get("sound"));
        }
        return map("ID", item.id);
    }

    private Object cancel(List<Item> items, Customer c, Map<String, Object> p) {
        for (Item i : items) {
            if (i.id.equals(text(p, "id")) && i.customer.equals(c.username)) {
                i.status = CANCELLED;
                return map("result", "ok");
            }
        }
        return map("result", "not found");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String text(Map<String, Object> p, String name) {
        Object value = p.get(name);
        return value instanceof String ? (String) value : "";
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                s.append(s.length() > 1 ? "," : "").append(json(o));
            }
            return s.append(']').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char ch : String.valueOf(value).toCharArray()) {
            if (ch == '"' || ch == '\\') {
                s.append('\\').append(ch);
            } else if (ch < 0x20) {
                s.append(String.format("\\u%04x", (int) ch));
            } else {
                s.append(ch);
            }
        }
        return s.append('"').toString();
    }

    /** The posted fields: text as String, files of a multipart form as byte[]. */
    static Map<String, Object> parse(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(exchange.getRequestBody());
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            // ISO-8859-1 keeps one char a byte, so files come back unchanged.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                params.put(name.group(1), headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
