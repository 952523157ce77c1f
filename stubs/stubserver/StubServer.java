package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONObject;

/**
 * Stands in for the app's servers on this machine: the account server ("/sthithi"), the Cashew
 * API ("/api"), push registration ("/pnsRegister.php"), the store page and an AMQP check. It keeps
 * its own accounts (in memory, or in the file named by -Dstubserver.file) and answers every call
 * from them. An account stays unpaid until test code calls markPaid. Shared data for other parts
 * of this program: accounts(), find(), byKey(); lock on accounts() while using them.
 */
public final class StubServer {
	public static final class Device implements Serializable {
		public String id, deviceId, name, os, cashewId;
		public boolean wiped;
	}

	public static final class Account implements Serializable {
		public String email, password, name, phone, countryCode = "", countryAbbr = "", key, recoveryKey, subscriptionId;
		public boolean deactivated;
		public long paidFrom, paidUntil;
		public final List<String> cashewIds = new ArrayList<>(), pushTokens = new ArrayList<>();
		public final List<Device> devices = new ArrayList<>();
		public final Set<String> contacts = new LinkedHashSet<>(), addressBook = new LinkedHashSet<>(), groups = new LinkedHashSet<>();
		public final Map<String, Integer> requests = new LinkedHashMap<>();
		/** "sent", "received", "self": message type to count (the message part counts them). */
		public final Map<String, Map<String, Integer>> stats = new LinkedHashMap<>();
	}

	public static String appVersion = System.getProperty("stubserver.appVersion", "1.0"), serverVersion = "1.0";
	private static final Map<String, Account> accounts = new LinkedHashMap<>();
	private static HttpServer server;

	public static Map<String, Account> accounts() {
		return accounts;
	}

	public static Account find(String emailOrCashewId) {
		if (emailOrCashewId == null) return null;
		String id = emailOrCashewId.trim().toLowerCase();
		for (Account a : accounts.values())
			if (a.email.equals(id) || a.cashewIds.contains(id)) return a;
		return null;
	}

	public static Account byKey(String key) {
		for (Account a : accounts.values())
			if (a.key.equals(key)) return a;
		return null;
	}

	/** For tests only: the account's subscription is paid for a year from now. */
	public static void markPaid(String emailOrCashewId) {
		synchronized (accounts) {
			Account a = find(emailOrCashewId);
			a.paidFrom = System.currentTimeMillis();
			a.paidUntil = a.paidFrom + 365L * 86400000L;
			a.subscriptionId = "SUB-" + a.paidFrom;
			save();
		}
	}

	public static boolean isPaid(Account a) {
		return a.paidUntil > System.currentTimeMillis();
	}

	public static synchronized int start(int port) throws IOException {
		if (server != null) return server.getAddress().getPort();
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", StubServer::handle);
		server.start();
		AmqpWorker.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		AmqpWorker.stop();
	}

	public static void main(String[] args) throws IOException {
		int port = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cashewnut.port", "8089")));
		System.out.println("stub server on http://127.0.0.1:" + port);
	}

	private static void handle(HttpExchange x) throws IOException {
		Map<String, List<String>> p = new HashMap<>();
		parse(x.getRequestURI().getRawQuery(), p);
		parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
		Object out;
		int code = 200;
		if (path.equals("/amqp")) {
			try (Socket s = new Socket("127.0.0.1", Integer.getInteger("cashewnut.amqpPort", 5672))) {
				out = "OK";
			} catch (IOException e) {
				out = "RabbitMQ unreachable";
				code = 503;
			}
		} else synchronized (accounts) {
			try {
				out = answer(method, path, p);
			} catch (RuntimeException e) {
				out = reply(-1, "comments", "Bad request: " + e);
			}
			if (method.equals("POST")) save();
		}
		if (out == null) {
			out = reply(-1, "comments", "unknown path");
			code = 404;
		}
		byte[] body = (out instanceof String ? (String) out : JSONObject.wrap(out).toString()).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", out instanceof String ? "text/html; charset=utf-8" : "application/json");
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private static Object answer(String method, String path, Map<String, List<String>> p) {
		if (path.startsWith("/store/apps/details"))
			return "<html><body><div itemprop=\"softwareVersion\">" + appVersion + "</div></body></html>";
		if (path.equals("/pnsRegister.php")) return pushToken(p);
		String rest = path.replaceFirst("^/(api|sthithi)", "");
		if (rest.equals(path)) return null;
		if (rest.equals("/version")) return path.startsWith("/api") ? appVersion : serverVersion;
		if (rest.equals("") || rest.equals("/")) return method.equals("GET") ? "OK" : pushToken(p);
		String[] s = rest.substring(1).split("/");
		if (s[0].equals("user") && s.length > 2) return user(method, s[1].trim().toLowerCase(), String.join("/", Arrays.copyOfRange(s, 2, s.length)), p);
		if (!s[0].equals("account") || s.length < 2) return null;
		Account a = byKey(one(p, "key"));
		if (a == null) return reply(10203, "comments", "Not signed in");
		if (a.deactivated) return reply(20003, "comments", "This account has been deactivated");
		String action = String.join("/", Arrays.copyOfRange(s, 1, s.length));
		switch (action) {
			case "cashewid": {
				String id = one(p, "cashew_id").trim().toLowerCase();
				if (!id.matches("[a-z0-9]+[._]?[a-z0-9]+") || id.length() < 5 || id.length() > 25) return reply(10104, "comments", "Invalid Cashew ID");
				Account owner = find(id);
				if (owner != null && owner != a) return reply(10102, "comments", "Cashew ID taken");
				if (owner == null) a.cashewIds.add(id);
				Device d = device(a, one(p, "device_id"));
				if (d != null) d.cashewId = id;
				return reply(0);
			}
			case "profile":
				if (expired(a)) return expiredReply(a);
				if (p.containsKey("name")) a.name = one(p, "name");
				if (p.containsKey("phone")) {
					if (!validPhone(one(p, "phone"))) return reply(10104, "comments", "Invalid phone number");
					a.phone = one(p, "phone");
					a.countryCode = one(p, "country_code");
					a.countryAbbr = one(p, "country_abbr");
				}
				return reply(0, "comments", "", "email", a.email, "name", a.name, "phone", a.phone, "country_code", a.countryCode,
						"country_abbr", a.countryAbbr, "cashew_ids", a.cashewIds);
			case "devices": {
				List<Object> list = new ArrayList<>();
				for (Device d : a.devices)
					list.add(obj("id", d.id, "name", d.name, "operating_system", d.os, "device_id", d.deviceId));
				return reply(0, "devices", list);
			}
			case "devices/wipe": {
				Device d = device(a, one(p, "device_id"));
				if (d == null) return reply(10202, "comments", "Unknown device");
				d.wiped = true;
				return reply(0);
			}
			case "devices/deactivate":
				a.devices.removeIf(d -> Arrays.asList(String.valueOf(one(p, "ids")).split(",")).contains(d.id));
				return reply(0);
			case "stats": {
				Map<String, Object> r = reply(0);
				for (String k : new String[] {"sent", "received", "self"})
					r.put(k, a.stats.getOrDefault(k, new LinkedHashMap<>()));
				r.put("groups", String.valueOf(a.groups.size()));
				return r;
			}
			case "subscription":
				return expired(a) ? expiredReply(a) : reply(0, "comments", "", "subscription_details", subscription(a));
			case "purchase":
				if (isPaid(a)) return reply(40208, "comments", "Subscription already active");
				return reply(0, "google_product_id", "cashewnut_subscription_1y", "subscription_period", "1 Year", "price", "9.99 USD");
			case "purchase/verify":
				// Store receipts can't be checked here: only an account a test marked paid passes.
				if (!isPaid(a)) return reply(50209, "comments", "The purchase could not be verified");
				return reply(0, "subscription_details", subscription(a));
			case "contacts/sync":
				a.addressBook.addAll(all(p, "phone"));
				a.addressBook.addAll(all(p, "email"));
				// the uploaded address book is matched like a search
			case "contacts/search": {
				Map<String, Object> phones = new LinkedHashMap<>(), emails = new LinkedHashMap<>();
				for (String q : all(p, "phone"))
					for (Account o : accounts.values())
						if (o != a && !o.deactivated && !o.cashewIds.isEmpty() && samePhone(o.phone, q)) phones.put(q, names(o));
				for (String q : all(p, "email")) {
					Account o = accounts.get(q.trim().toLowerCase());
					if (o != null && o != a && !o.deactivated && !o.cashewIds.isEmpty()) emails.put(q, names(o));
				}
				return reply(0, "contacts", obj("phone", phones, "email", emails));
			}
			case "contacts/request":
				a.requests.put(one(p, "from") + ">" + one(p, "to"), Integer.valueOf(one(p, "status")));
				return reply(0);
		}
		return null;
	}

	private static Object user(String method, String id, String action, Map<String, List<String>> p) {
		Account a = find(id);
		if (action.equals("register")) {
			if (a != null) return reply(10102, "comments", "E-mail already registered");
			if (!id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !validPhone(one(p, "phone")))
				return reply(10104, "comments", "Invalid e-mail or phone number");
			a = new Account();
			a.email = id;
			a.password = one(p, "password");
			a.name = one(p, "name");
			a.phone = one(p, "phone");
			a.countryAbbr = String.valueOf(one(p, "country_abbr"));
			a.key = UUID.randomUUID().toString();
			accounts.put(id, a);
			return reply(0);
		}
		if (a == null) return reply(10202, "comments", "Unknown user");
		String[] s = action.split("/");
		if (s.length == 4 && s[0].equals("otheruser") && s[3].equals("getprofile")) {
			if (!authorized(a, p)) return reply(10203, "comments", "Wrong password");
			Account o = find(s[2]);
			if (o == null || o.deactivated) return reply(30002, "comments", "User does not exist");
			return reply(0, "name", o.name, "phone", o.phone, "email", o.email);
		}
		switch (action) {
			case "authenticate": {
				if (!a.password.equals(one(p, "password"))) return reply(10203, "comments", "Wrong password");
				if (a.deactivated) return reply(20003, "comments", "This account has been deactivated");
				String deviceId = one(p, "device_id");
				if (deviceId != null && device(a, deviceId) == null) {
					Device d = new Device();
					d.id = UUID.randomUUID().toString().substring(0, 8);
					d.deviceId = deviceId;
					d.name = one(p, "device_name");
					d.os = one(p, "os");
					a.devices.add(d);
				}
				return reply(0, "key", a.key, "email", a.email, "name", a.name, "phone", a.phone, "country_code", a.countryCode,
						"country_abbr", a.countryAbbr, "subscription_details", subscription(a));
			}
			case "accounts": {
				Device d = device(a, one(p, "device_id"));
				if (d != null && d.wiped) {
					a.devices.remove(d);
					return reply(20004, "comments", "Remote wipe applied");
				}
				List<Object> own = new ArrayList<>(), other = new ArrayList<>();
				for (String c : a.cashewIds)
					(d != null && c.equals(d.cashewId) ? own : other).add(obj("username", c));
				return reply(0, "device_accounts", own, "other_accounts", other);
			}
			case "account/recovery":
				if (method.equals("GET")) {
					a.recoveryKey = UUID.randomUUID().toString();
					return reply(0, "comments", "Recovery link sent to " + a.email);
				}
				if (a.recoveryKey == null || !a.recoveryKey.equals(one(p, "key"))) return reply(10203, "comments", "Invalid recovery key");
				a.recoveryKey = null;
				// the recovery link's new password is set like a changed one
			case "password/change":
				if (one(p, "password") == null || one(p, "password").isEmpty()) return reply(10104, "comments", "Empty password");
				a.password = one(p, "password");
				return reply(0);
			case "contacts/add": {
				if (!authorized(a, p)) return reply(10203, "comments", "Wrong password");
				List<Object> added = new ArrayList<>();
				for (String c : all(p, "id")) {
					Account o = find(c);
					if (o == null || o.deactivated) continue;
					a.contacts.add(c.trim().toLowerCase());
					added.add(obj("id", c, "name", o.name, "phone", o.phone, "email", o.email));
				}
				return reply(0, "contacts", added);
			}
		}
		return null;
	}

	private static Object pushToken(Map<String, List<String>> p) {
		String k = String.valueOf(one(p, "auth_key")), plain = k;
		try {
			plain = k.matches("([0-9a-fA-F]{2})+") ? new String(HexFormat.of().parseHex(k), StandardCharsets.UTF_8)
					: new String(Base64.getDecoder().decode(k), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not encoded: the key itself
		}
		for (Account a : accounts.values())
			if (k.equals(a.key) || plain.endsWith(a.key)) {
				if (!a.pushTokens.contains(one(p, "token"))) a.pushTokens.add(one(p, "token"));
				return reply(0);
			}
		return reply(10203, "comments", "Unknown auth key");
	}

	private static boolean authorized(Account a, Map<String, List<String>> p) {
		return a.key.equals(one(p, "key")) || a.password.equals(one(p, "password"));
	}

	private static Device device(Account a, String deviceId) {
		for (Device d : a.devices)
			if (d.deviceId.equals(deviceId)) return d;
		return null;
	}

	private static Map<String, Object> names(Account o) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String c : o.cashewIds) m.put(c, o.name);
		return m;
	}

	private static boolean validPhone(String phone) {
		return phone != null && phone.matches("\\+?[0-9 ()-]{5,20}");
	}

	private static boolean samePhone(String a, String b) {
		String x = a == null ? "" : a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
		return Math.min(x.length(), y.length()) >= 5 && (x.endsWith(y) || y.endsWith(x));
	}

	private static boolean expired(Account a) {
		return a.paidUntil != 0 && !isPaid(a);
	}

	private static Map<String, Object> expiredReply(Account a) {
		return reply(50209, "comments", "Your subscription expired on " + date(a.paidUntil) + ". Please renew it to keep sending messages.");
	}

	private static Map<String, Object> subscription(Account a) {
		boolean paid = isPaid(a);
		return obj("subscription_type", paid ? "P" : "T", "subscription_status", paid ? "Active" : "Inactive",
				"subscription_id", paid ? a.subscriptionId : "", "subscription_start_date", paid ? date(a.paidFrom) : "",
				"subscription_end_date", paid ? date(a.paidUntil) : "");
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis)) + " 00:00:00";
	}

	private static Map<String, Object> reply(int status, Object... pairs) {
		Map<String, Object> m = obj("status", status);
		m.putAll(obj(pairs));
		return m;
	}

	private static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	private static void parse(String form, Map<String, List<String>> p) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			p.computeIfAbsent(k, n -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static String one(Map<String, List<String>> p, String k) {
		return p.containsKey(k) ? p.get(k).get(0) : null;
	}

	private static List<String> all(Map<String, List<String>> p, String k) {
		return p.getOrDefault(k, Collections.emptyList());
	}

	@SuppressWarnings("unchecked")
	private static void load() {
		String file = System.getProperty("stubserver.file");
		if (file == null || !new File(file).exists()) return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			synchronized (accounts) {
				accounts.putAll((Map<String, Account>) in.readObject());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void save() {
		String file = System.getProperty("stubserver.file");
		if (file == null) return;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new LinkedHashMap<>(accounts));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
