package stubserver;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message part of the server replacement: a worker on rpc_queue (RabbitMQ at cashewnut.host /
 * cashewnut.amqpPort). Each request names its sender by the headers "user" (a Cashew ID) and
 * "auth_key" (the account's key from StubServer); the reply goes to the request's reply queue with
 * its correlation id. Pushes go to "user_<cashew id>" with the correlation id naming their kind:
 * cashew_header (messages and their statuses), contact_header (contact requests and flags),
 * cashew_group_message_type6 (a group operation), group_config_type6 (a whole group). Commands:
 * 1 message, 2 contact request, 3 sync, 4 statuses and contact flags, 5 attachment uploaded,
 * 6 attachment download, 7 group operation; a message of type "upload" carries a file.
 */
public final class AmqpWorker {
	static final class Msg {
		int id, type, senderFlag;
		String from, groupId = "", clientId, created, syncTime;
		long createdMillis;
		JSONObject header, body;
		JSONArray declared;
		final List<String> to = new ArrayList<>();
		final Map<String, int[]> states = new LinkedHashMap<>(); // read, delivered, flag
		final TreeMap<Integer, JSONObject> uploaded = new TreeMap<>();
		boolean delivered;
	}

	static final class Request {
		int id, status;
		String from, to, syncTime;
		JSONObject header;
	}

	static final class Group {
		String id, name, owner;
		int version;
		JSONArray options = new JSONArray();
		final List<String> members = new ArrayList<>(), admins = new ArrayList<>();
		final Map<String, String> presence = new HashMap<>();
	}

	static final Map<Integer, Msg> messages = new LinkedHashMap<>();
	static final Map<Integer, Request> requests = new LinkedHashMap<>();
	static final Map<String, Group> groups = new LinkedHashMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	private static final List<Object[]> outbox = new ArrayList<>();
	private static int nextId = 1;
	private static Connection connection;
	private static Channel channel;

	/** Starts the worker; false when RabbitMQ can't be reached. */
	public static synchronized boolean start() {
		if (connection != null && connection.isOpen()) return true;
		try {
			open();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void open() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("cashewnut.host", "127.0.0.1"));
		factory.setPort(Integer.getInteger("cashewnut.amqpPort", 5672));
		factory.setUsername(System.getProperty("cashewnut.amqpUser", "guest"));
		factory.setPassword(System.getProperty("cashewnut.amqpPassword", "guest"));
		connection = factory.newConnection();
		channel = connection.createChannel();
		channel.queueDeclare("rpc_queue", true, false, false, null);
		channel.basicConsume("rpc_queue", false, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
				try {
					outbox.clear();
					Object reply = handle(props, body);
					// a sync answers after its pushes; other requests before theirs, so that the
					// sender knows the ids the pushes name
					boolean sync = reply instanceof JSONObject && ((JSONObject) reply).has("msg_ids");
					if (!sync) publish(props, reply);
					for (Object[] o : outbox)
						channel.basicPublish("", (String) o[0], new AMQP.BasicProperties.Builder().correlationId((String) o[1]).build(), (byte[]) o[2]);
					if (sync) publish(props, reply);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					channel.basicAck(envelope.getDeliveryTag(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void publish(AMQP.BasicProperties props, Object reply) throws Exception {
		if (reply != null && props.getReplyTo() != null)
			channel.basicPublish("", props.getReplyTo(), new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build(),
					reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static synchronized void stop() {
		try {
			if (connection != null) connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection = null;
	}

	static synchronized Object handle(AMQP.BasicProperties props, byte[] body) throws Exception {
		Map<String, Object> h = props.getHeaders() == null ? new HashMap<>() : props.getHeaders();
		String user = canonical(String.valueOf(h.get("user")));
		StubServer.Account account;
		synchronized (StubServer.accounts()) {
			account = StubServer.byKey(String.valueOf(h.get("auth_key")));
		}
		boolean upload = "upload".equals(props.getType());
		if (account == null || user == null || !account.cashewIds.contains(user))
			return upload ? reply(10203) : "-1";
		if (upload) {
			String name = "att_" + UUID.randomUUID();
			files.put(name, body);
			return reply(0).put("uploaded_file_name", name);
		}
		JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject data = request.optJSONObject("data");
		switch (request.optString("cmd")) {
			case "1": return message(account, user, data);
			case "2": return contactRequest(user, data.getJSONObject("header"));
			case "3": return sync(user, data);
			case "4": return statuses(user, data);
			case "5": return attached(user, data);
			case "6": return download(user, data);
			case "7": return group(user, data);
		}
		return reply(-1).put("comments", "unknown command");
	}

	// cmd 1: stores the message, answers its id and delivers it once its attachments are in
	private static Object message(StubServer.Account account, String user, JSONObject data) throws Exception {
		if (!StubServer.isPaid(account)) return "-1";
		JSONObject header = data.getJSONObject("header");
		String clientId = header.has("client_params") ? header.get("client_params").toString() : null;
		for (Msg m : messages.values())
			if (clientId != null && m.from.equals(user) && clientId.equals(m.clientId)) return sentReply(m);
		Msg m = new Msg();
		m.from = user;
		m.groupId = header.optString("group_id");
		if (!m.groupId.isEmpty()) {
			Group g = groups.get(m.groupId);
			if (g == null || !g.members.contains(user)) return "-1";
			for (String id : g.members) if (!id.equals(user)) m.to.add(id);
		} else {
			JSONArray to = header.getJSONArray("to");
			for (int i = 0; i < to.length(); i++) {
				String id = canonical(to.getString(i));
				if (id != null && !m.to.contains(id)) m.to.add(id);
			}
		}
		if (m.to.isEmpty() && m.groupId.isEmpty()) return "-1";
		m.id = nextId++;
		m.type = header.optInt("type");
		m.clientId = clientId;
		m.header = header;
		m.body = data.optJSONObject("body");
		m.declared = data.optJSONArray("attachments");
		m.createdMillis = System.currentTimeMillis();
		m.created = m.syncTime = now();
		for (String id : m.to) m.states.put(id, new int[3]);
		messages.put(m.id, m);
		// a message to oneself counts as sent, as received and under "self"
		boolean self = m.to.size() == 1 && m.to.get(0).equals(user);
		count(user, "sent", m.type);
		if (self) count(user, "self", m.type);
		for (String id : m.to) if (self || !id.equals(user)) count(id, "received", m.type);
		if (m.declared == null || m.declared.length() == 0) deliver(m);
		return sentReply(m);
	}

	private static JSONObject sentReply(Msg m) throws Exception {
		return new JSONObject().put("msg_id", m.id).put("recipients", recipients(m));
	}

	private static void deliver(Msg m) throws Exception {
		m.delivered = true;
		for (String id : m.to) if (!id.equals(m.from)) push(id, "cashew_header", render(m, ""));
	}

	// the message as JsonUtils reads it
	private static JSONObject render(Msg m, String event) throws Exception {
		JSONObject h = new JSONObject();
		h.put("id", m.id).put("from", m.from).put("group_id", m.groupId).put("type", m.type).put("folder", "inbox")
				.put("to", m.groupId.isEmpty() ? new JSONArray(m.to) : new JSONArray().put(m.groupId))
				.put("creation_timestamp", m.created).put("creation_time", m.createdMillis).put("sync_time", m.syncTime)
				.put("status", 0).put("event", event).put("sender_flag", m.senderFlag);
		for (String k : new String[] {"subject", "client_params", "priority", "restriction", "acknowledge", "expiry", "scheduled_time"})
			if (m.header.has(k)) h.put(k, m.header.get(k));
		JSONArray attachments = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : m.uploaded.entrySet()) {
			attachments.put(new JSONObject().put("name", fileName(m, e.getKey())).put("size", e.getValue().optLong("size"))
					.put("padding", e.getValue().optInt("padding")).put("mime", e.getValue().optString("mime")));
		}
		return new JSONObject().put("header", h).put("body", m.body == null ? new JSONObject() : m.body)
				.put("recipients", recipients(m)).put("attachments", attachments);
	}

	// the sender's file name, or the uploaded name when the message declared none
	private static String fileName(Msg m, int index) {
		JSONObject d = m.declared == null ? null : m.declared.optJSONObject(index);
		String name = d == null ? "" : d.optString("name");
		return name.isEmpty() ? m.uploaded.get(index).optString("attachment_name") : name;
	}

	private static JSONArray recipients(Msg m) throws Exception {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, int[]> e : m.states.entrySet())
			a.put(new JSONObject().put("id", e.getKey()).put("read", e.getValue()[0]).put("delivered", e.getValue()[1]).put("flag", e.getValue()[2]));
		return a;
	}

	// cmd 5: one attachment of a message has been uploaded
	private static Object attached(String user, JSONObject data) throws Exception {
		Msg m = messages.get(data.optInt("msg_id"));
		String name = data.optString("attachment_name");
		if (m == null || !m.from.equals(user) || !files.containsKey(name)) return reply(30002).put("comments", "unknown message or file");
		m.uploaded.put(data.optInt("index"), data);
		if (!m.delivered && m.uploaded.size() >= (m.declared == null ? 0 : m.declared.length())) deliver(m);
		return reply(0).put("message_id", m.id);
	}

	// cmd 6: an attachment of a message the user sent or received
	private static Object download(String user, JSONObject data) throws Exception {
		Msg m = messages.get(data.optInt("msg_id"));
		if (m == null || (!m.from.equals(user) && !m.to.contains(user))) return reply(30002).put("comments", "unknown message");
		for (Map.Entry<Integer, JSONObject> e : m.uploaded.entrySet()) {
			JSONObject u = e.getValue();
			if (u.optString("attachment_name").equals(data.optString("attachment_name")) || fileName(m, e.getKey()).equals(data.optString("attachment_name")))
				return reply(0).put("msg_id", m.id).put("attachment_name", u.getString("attachment_name")).put("size", u.optLong("size"))
						.put("padding", u.optInt("padding")).put("data", Base64.getEncoder().encodeToString(files.get(u.getString("attachment_name"))));
		}
		return reply(30002).put("comments", "unknown attachment");
	}

	// cmd 4: message statuses ({"status":{...}}) and contact flags ({"status":n}) of this user
	private static Object statuses(String user, JSONObject data) throws Exception {
		JSONObject flags = new JSONObject();
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String key = it.next();
			JSONObject v = data.getJSONObject(key);
			Object status = v.opt("status");
			if (status instanceof Number) {
				Request r = requests.get(Integer.parseInt(key));
				if (r == null || !r.to.equals(user)) continue;
				r.status = ((Number) status).intValue();
				r.syncTime = now();
				r.header.put("status", r.status);
				synchronized (StubServer.accounts()) {
					StubServer.Account from = StubServer.find(r.from), to = StubServer.find(r.to);
					if (from != null) from.requests.put(r.from + ">" + r.to, r.status);
					if (r.status == 1 && from != null && to != null) {
						from.contacts.add(r.to);
						to.contacts.add(r.from);
					}
				}
				push(r.from, "contact_header", new JSONObject().put("id", "" + r.id).put("status", r.status));
				flags.put(key, new JSONObject().put("status", r.status));
				continue;
			}
			Msg m = messages.get(Integer.parseInt(key));
			if (m == null) continue;
			JSONObject s = status instanceof JSONObject ? (JSONObject) status : new JSONObject();
			int[] st = m.states.get(user);
			if (st != null) {
				if ("1".equals(s.optString("read"))) st[0] = st[1] = 1;
				if ("1".equals(s.optString("ack"))) st[1] = 1;
				if ("1".equals(s.optString("recipient_deleted"))) st[2] = 1;
			}
			if (m.from.equals(user) && "1".equals(v.optString("self_deleted"))) m.senderFlag = 1;
			m.syncTime = now();
			if (!m.from.equals(user)) push(m.from, "cashew_header", render(m, "status_sync"));
		}
		return reply(0).put("data", flags);
	}

	// cmd 2: a contact request to one Cashew ID
	private static Object contactRequest(String user, JSONObject header) throws Exception {
		String to = canonical(header.getJSONArray("to").optString(0));
		if (to == null || !user.equals(canonical(header.optString("from")))) return "-1";
		Request r = new Request();
		r.id = nextId++;
		r.from = user;
		r.to = to;
		r.syncTime = now();
		JSONObject control = header.optJSONObject("control_parameters");
		r.status = control == null ? 0 : control.optInt("status");
		r.header = new JSONObject().put("id", "" + r.id).put("from", user).put("to", new JSONArray().put(to))
				.put("type", "" + header.optInt("type")).put("folder", "inbox").put("creation_timestamp", r.syncTime).put("status", r.status)
				.put("subject", new JSONObject().put("content", header.optString("comments")))
				.put("client_params", header.optJSONObject("client_params") == null ? new JSONObject() : header.getJSONObject("client_params"));
		requests.put(r.id, r);
		synchronized (StubServer.accounts()) {
			StubServer.Account sender = StubServer.find(user);
			sender.requests.put(user + ">" + to, r.status);
			r.header.put("from_name", sender.name == null || sender.name.isEmpty() ? user : sender.name);
		}
		push(to, "contact_header", contactMessage(r));
		return new JSONObject().put("msg_id", "" + r.id);
	}

	private static JSONObject contactMessage(Request r) throws Exception {
		return new JSONObject().put("header", new JSONObject(r.header.toString()).put("sync_time", r.syncTime));
	}

	// cmd 3: pushes what this user has since the given id or time, then answers the ids
	private static Object sync(String user, JSONObject data) throws Exception {
		String last = data.optString("last_msg_id"), since = data.optString("since", "null");
		int after = last.matches("[0-9]+") ? Integer.parseInt(last) : 0;
		boolean bySince = !since.equals("null") && !since.isEmpty();
		JSONArray ids = new JSONArray();
		for (Msg m : messages.values()) {
			int[] st = m.states.get(user);
			boolean own = m.from.equals(user) && m.senderFlag == 0, received = st != null && st[2] == 0 && m.delivered && !own;
			if ((own || received) && m.id > after && (!bySince || m.syncTime.compareTo(since) >= 0)) {
				push(user, "cashew_header", render(m, "status_sync"));
				ids.put(m.id);
			}
		}
		for (Request r : requests.values())
			if ((r.to.equals(user) || r.from.equals(user)) && (!bySince || r.syncTime.compareTo(since) >= 0))
				push(user, "contact_header", contactMessage(r));
		for (Group g : groups.values())
			if (g.members.contains(user)) push(user, "group_config_type6", snapshot(g));
		return reply(0).put("msg_ids", ids);
	}

	// cmd 7: the operations GroupMessageBuilder sends; every member hears of the change
	private static Object group(String user, JSONObject data) throws Exception {
		int type = data.optInt("type", -1);
		Group g;
		List<String> before = new ArrayList<>();
		JSONObject event = new JSONObject();
		if (type == 2) {
			g = new Group();
			g.id = "GRP_" + nextId++;
			g.name = data.optString("name");
			g.owner = user;
			g.members.add(user);
			g.admins.add(user);
			g.members.addAll(known(data.optJSONArray("members"), g.members));
			groups.put(g.id, g);
			event.put("action", 0).put("members", new JSONArray(g.members));
		} else {
			g = groups.get(data.optString("group_id"));
			if (g == null || !g.members.contains(user)) return reply(30002).put("comments", "unknown group");
			before.addAll(g.members);
			boolean admin = g.admins.contains(user);
			JSONArray listed = data.optJSONArray("members");
			String member = canonical(data.optString(type == 4 ? "description" : "member", null));
			if ((type == 0 || type == 4) && member != null && g.members.contains(member) && user.equals(g.owner)) {
				g.owner = member;
				if (!g.admins.contains(member)) g.admins.add(member);
				event.put("action", 4).put("description", member);
			} else if (type == 3 && admin) {
				g.name = data.optString("name");
				event.put("action", 5);
			} else if (type == 5 && admin) {
				List<String> added = known(listed, g.members);
				g.members.addAll(added);
				event.put("action", 2).put("members", new JSONArray(added));
			} else if ((type == 6 || type == 7) && admin) {
				List<String> changed = known(data.optJSONArray("admins"), new ArrayList<>());
				changed.retainAll(g.members);
				changed.remove(g.owner);
				if (type == 7) g.admins.removeAll(changed);
				for (String id : changed) if (type == 6 && !g.admins.contains(id)) g.admins.add(id);
				event.put("action", type).put("subscribers", new JSONArray(changed));
			} else if ((type == 8 || type == 9) && admin) {
				g.options = data.optJSONArray("permissions") == null ? new JSONArray() : data.getJSONArray("permissions");
				event.put("action", type).put("options", g.options);
			} else if (type == 10) {
				List<String> removed = known(listed, new ArrayList<>());
				removed.retainAll(g.members);
				if (!admin && !removed.equals(Collections.singletonList(user))) return reply(10203).put("comments", "not an admin");
				g.members.removeAll(removed);
				g.admins.removeAll(removed);
				if (removed.contains(g.owner)) g.owner = g.admins.isEmpty() ? (g.members.isEmpty() ? "" : g.members.get(0)) : g.admins.get(0);
				if (!g.owner.isEmpty() && !g.admins.contains(g.owner)) g.admins.add(g.owner);
				event.put("action", 3).put("members", new JSONArray(removed));
			} else if (type == 11) {
				g.presence.put(user, data.optString("presence"));
				event.put("action", 11).put("presence", data.optString("presence"));
			}
		}
		if (event.has("action")) {
			g.version++;
			JSONObject note = snapshotFields(g).put("cashew_id", user).put("members", new JSONArray()).put("subscribers", new JSONArray());
			for (Iterator<String> it = event.keys(); it.hasNext();) {
				String k = it.next();
				note.put(k, event.get(k));
			}
			Set<String> told = new LinkedHashSet<>(before);
			told.addAll(g.members);
			for (String id : told) push(id, "cashew_group_message_type6", note);
			for (String id : g.members) push(id, "group_config_type6", snapshot(g));
			synchronized (StubServer.accounts()) {
				for (String id : told) {
					StubServer.Account a = StubServer.find(id);
					if (a == null) continue;
					if (g.members.contains(id)) a.groups.add(g.id);
					else a.groups.remove(g.id);
				}
			}
		}
		return reply(0).put("group", snapshot(g));
	}

	private static JSONObject snapshotFields(Group g) throws Exception {
		return new JSONObject().put("group_id", g.id).put("name", g.name).put("owner", g.owner).put("description", g.owner)
				.put("version", g.version).put("timestamp", System.currentTimeMillis()).put("admins", new JSONArray(g.admins))
				.put("options", g.options).put("permissions", g.options);
	}

	// the whole group as MessageParser.parseGroupType6 reads it
	private static JSONObject snapshot(Group g) throws Exception {
		JSONArray members = new JSONArray();
		for (String id : g.members) {
			String p = g.presence.getOrDefault(id, "available");
			members.put(new JSONObject().put("cashew_id", id).put("status", p.equals("busy") ? "2" : p.equals("unavailable") ? "3" : "1"));
		}
		return snapshotFields(g).put("members", members).put("subscribers", new JSONArray(g.admins));
	}

	// the Cashew IDs of the list that belong to an account and are not in the exclusions
	private static List<String> known(JSONArray list, List<String> exclude) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list != null && i < list.length(); i++) {
			Object o = list.opt(i);
			String id = canonical(o instanceof JSONObject ? ((JSONObject) o).optString("cashew_id") : String.valueOf(o));
			if (id != null && !exclude.contains(id) && !out.contains(id)) out.add(id);
		}
		return out;
	}

	// a Cashew ID as the account holds it, or null when no account has it
	static String canonical(String id) {
		if (id == null) return null;
		synchronized (StubServer.accounts()) {
			StubServer.Account a = StubServer.find(id);
			return a == null || a.deactivated ? null : id.trim().toLowerCase();
		}
	}

	private static void count(String id, String kind, int type) {
		synchronized (StubServer.accounts()) {
			StubServer.Account a = StubServer.find(id);
			if (a != null) a.stats.computeIfAbsent(kind, k -> new LinkedHashMap<>()).merge("" + type, 1, Integer::sum);
		}
	}

	// queued until the reply is out
	private static void push(String id, String kind, JSONObject payload) throws Exception {
		String queue = "user_" + id.trim().toLowerCase();
		channel.queueDeclare(queue, true, false, false, null);
		outbox.add(new Object[] {queue, kind, payload.toString().getBytes(StandardCharsets.UTF_8)});
	}

	private static JSONObject reply(int status) throws Exception {
		return new JSONObject().put("status", status);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
