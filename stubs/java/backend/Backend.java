/*
 * Stand-in for the app's real web service backend (simascservices/rest/...), which can't be had
 * here. A plain HTTPS server that speaks the app's JSON protocol (fields param1..., codes in
 * param1 and messages in param2, both encrypted), with the app's own Encrypt on the same fields
 * the app encrypts. Its state lives in memory; the alert tree, icons and news come from
 * stubs/backend/tree.json, its certificate from stubs/backend/localhost.p12 (the one the app pins,
 * src/main/assets/certs/server.crt). The SMS it would send are printed to stdout.
 *
 * Run: java -cp target/classes:<dependency class path> backend.Backend [port, 8443 by default],
 * from the project folder; a test calls Backend.start(port) and stop().
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meldetec.utils.security.Encrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements HttpHandler {

	static final String DATA = "stubs/backend/tree.json";
	static final String KEYSTORE = "stubs/backend/localhost.p12";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	/** XMPP server that gets an account for each new citizen */
	static final String XMPP_HOST = System.getProperty("meldetec.xmpp.host", "localhost");

	// Codes the app reads
	static final String OK = "0001", CODE_NEEDED = "0000", OTHER_TERMINAL = "0119", BLOCKED = "0126",
			GENERIC_ERROR = "0002", TREE_OUTDATED = "0023", ALL_OUTDATED = "9901", ICONS_OUTDATED = "9900";
	/** The test alert, answered as any other and kept nowhere */
	static final String TEST_ALERT = "109299399499599";
	// Refusals the app only shows as "code - message"
	static final String WRONG_LOGIN = "0101", NO_SESSION = "0102", WRONG_CODE = "0103", CITIZEN_EXISTS = "0104",
			UNKNOWN_CITIZEN = "0105", UNKNOWN_ALERT = "0106", MISSING_DATA = "0107";

	/** Profile fields as NEW_USER and MODIFY_PROFILE send them and GET_PROFILE answers them */
	static final int[] PROFILE = {2, 3, 4, 5, 6, 8, 9, 12, 13, 16, 17, 18, 19, 21, 22, 23};
	/** Profile fields that travel as they are: the photo (base64) and the password (MD5) */
	static final Set<String> UNENCRYPTED = Set.of("param1", "param8", "param13");

	final ObjectMapper mapper = new ObjectMapper();
	final JsonNode data;
	final SecureRandom random = new SecureRandom();
	/** Alert ids go on from a random start: each alert's chat room on the XMPP server outlives this backend */
	final int firstAlert = 1 + random.nextInt(1 << 30);
	HttpsServer server;

	// State
	String treeDate, iconsDate;
	/** Citizens by document (upper case): their profile, "paramN" to plain value */
	final Map<String, Map<String, String>> citizens = new HashMap<>();
	final Set<String> blocked = new HashSet<>();
	/** Enrolled phones by enrollment */
	final Map<String, Terminal> terminals = new HashMap<>();
	/** One-time codes by document and phone */
	final Map<String, String> codes = new HashMap<>();
	/** Alerts sent, newest last: "paramN" to plain value, and the document of the sender */
	final List<Map<String, String>> alerts = new ArrayList<>();
	/** Push tokens by phone */
	final Map<String, String> tokens = new HashMap<>();
	String lastSms;
	/** The fields of the last alert request, "paramN" to plain value */
	Map<String, String> lastAlert;

	/** A phone enrolled for a citizen */
	static final class Terminal {
		final String document, phone;
		boolean loggedIn = true;

		Terminal(String document, String phone) {
			this.document = document;
			this.phone = phone;
		}
	}

	/** A request the state refuses, answered with its code and message */
	static final class Refused extends RuntimeException {
		final String code;

		Refused(String code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	Backend(JsonNode data) {
		this.data = data;
		treeDate = data.path("treeDate").asText();
		iconsDate = data.path("iconsDate").asText();
	}

	public static void main(String[] args) throws Exception {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Backend on https://localhost:" + backend.port() + "/simascservices/rest/");
	}

	/**
	 * Starts the backend on the port (0: any free port), with the data and certificate under stubs/.
	 */
	public static Backend start(int port) throws Exception {
		Backend backend = new Backend(new ObjectMapper().readTree(new File(DATA)));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		backend.server = HttpsServer.create(new InetSocketAddress(port), 0);
		backend.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		backend.server.createContext("/", backend);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Marks a citizen, by document, as blocked or not */
	public synchronized void block(String document, boolean isBlocked) {
		if (isBlocked) {
			blocked.add(document.trim().toUpperCase(Locale.ROOT));
		} else {
			blocked.remove(document.trim().toUpperCase(Locale.ROOT));
		}
	}

	/** The text of the last SMS sent, such as "Your code: 123456" */
	public synchronized String lastSms() {
		return lastSms;
	}

	/** The fields of the last CREATE_ALERT or CREATE_ALERT_CALL request, "paramN" to plain value */
	public synchronized Map<String, String> lastAlert() {
		return lastAlert;
	}

	/** The push token registered for a phone, or null */
	public synchronized String token(String phone) {
		return tokens.get(phone);
	}

	/** Gives the alert tree and the icons a new date of update, so that apps holding them reload */
	public synchronized void updateTree(boolean tree, boolean icons) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (tree) {
			treeDate = now;
		}
		if (icons) {
			iconsDate = now;
		}
	}

	/** Publishes a news item after those of the data file */
	public synchronized void addNews(String title, String message) {
		((ArrayNode) data.path("news")).addObject().put("title", title).put("message", message)
				.put("date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ObjectNode answer;
		try {
			String path = exchange.getRequestURI().getPath();
			String service = path.substring(path.indexOf("/rest/") + 6).replaceAll("/+$", "");
			JsonNode in = mapper.readTree(exchange.getRequestBody());
			synchronized (this) {
				answer = answer(service, in == null || !in.isObject() ? mapper.createObjectNode() : in);
			}
		} catch (Refused e) {
			answer = reply(e.code, e.getMessage());
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			answer = reply(GENERIC_ERROR, "Server error");
		}
		byte[] bytes = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	ObjectNode answer(String service, JsonNode in) {
		switch (service) {
			case "simCiudadanoJSON/newUser":
				return newUser(in);
			case "simCiudadanoJSON/access":
				return login(in);
			case "simCiudadanoJSON/solNum":
				citizen(in, true);
				sendCode(document(in), required(in, "param6"));
				return reply(OK, "A code has been sent to your phone by SMS");
			case "simCiudadanoJSON/checkNum":
				return loginWithCode(in);
			case "simCiudadanoJSON/activateTerminal":
				return activateTerminal(in);
			case "simCiudadanoJSON/remindPwd":
				return rememberPassword(in);
			case "simCiudadanoJSON/checkMLog":
				return reply(OK, "").put("param3", Encrypt.ecryptAES(session(in, "param2").document));
			case "simCiudadanoJSON/closeSession":
				Terminal terminal = terminals.get(plain(in, "param2"));
				if (terminal != null) {
					terminal.loggedIn = false;
				}
				return reply(OK, "");
			case "simCiudadanoJSON/requestProfile":
				return profile(session(in, "param2").document);
			case "simCiudadanoJSON/modUser":
				return modifyProfile(in);
			case "simCiudadanoJSON/checkSystem":
				return checkSystem(in);
			case "simTiposAlertaJSON/getAlertsTree":
				return tree(in);
			case "simTiposAlertaJSON/getIcons":
				return icons();
			case "simTiposAlertaJSON/requestAlerts":
				return myAlerts(session(in, "param2").document);
			case "simTiposAlertaJSON/newAlert":
				return createAlert(in, false);
			case "simTiposAlertaJSON/alertCall":
				return createAlert(in, true);
			case "simNotificacioneJSON/registrarToken":
				tokens.put(required(in, "param1"), required(in, "param4"));
				return reply(OK, "");
			case "simNotificacioneJSON/solicitarNews":
				return news(in);
			default:
				return reply(GENERIC_ERROR, "Unknown service " + service);
		}
	}

	// Citizens

	ObjectNode newUser(JsonNode in) {
		String document = required(in, "param11").trim().toUpperCase(Locale.ROOT);
		String phone = required(in, "param23");
		if (raw(in, "param13") == null) {
			throw new Refused(MISSING_DATA, "Missing password");
		}
		if (citizens.containsKey(document)) {
			throw new Refused(CITIZEN_EXISTS, "A citizen with this document already exists");
		}
		Map<String, String> citizen = new HashMap<>();
		citizen.put("param1", String.valueOf(citizens.size() + 1));
		citizen.put("param11", document);
		setProfile(citizen, in);
		citizens.put(document, citizen);
		xmppAccount(document.toLowerCase(Locale.ROOT));
		sendCode(document, phone);
		return reply(OK, "Citizen created; a code has been sent to your phone by SMS");
	}

	ObjectNode modifyProfile(JsonNode in) {
		String document = required(in, "param11").trim().toUpperCase(Locale.ROOT);
		Map<String, String> citizen = citizens.get(document);
		if (citizen == null) {
			throw new Refused(UNKNOWN_CITIZEN, "Unknown citizen");
		}
		if (blocked.contains(document)) {
			throw new Refused(BLOCKED, "Citizen blocked");
		}
		setProfile(citizen, in);
		return reply(OK, "Profile saved");
	}

	/** Copies the profile fields present in the request, decrypting the encrypted ones */
	void setProfile(Map<String, String> citizen, JsonNode in) {
		for (int n : PROFILE) {
			String param = "param" + n;
			String raw = raw(in, param);
			if (raw != null) {
				String value = UNENCRYPTED.contains(param) ? raw : Encrypt.decryptAES(raw);
				// sent as "1" or "0", read back as "true" or "false"
				citizen.put(param, n == 5 ? String.valueOf("1".equals(value) || "true".equals(value)) : value);
			}
		}
	}

	ObjectNode profile(String document) {
		ObjectNode citizen = mapper.createObjectNode();
		for (Map.Entry<String, String> field : citizens.get(document).entrySet()) {
			if (!field.getKey().equals("param13")) {
				citizen.put(field.getKey(), UNENCRYPTED.contains(field.getKey())
						? field.getValue() : Encrypt.ecryptAES(field.getValue()));
			}
		}
		ObjectNode answer = reply(OK, "");
		answer.set("param3", citizen);
		return answer;
	}

	ObjectNode rememberPassword(JsonNode in) {
		Map<String, String> citizen = citizen(in, false);
		String phone = required(in, "param6");
		if (!phone.equals(String.valueOf(citizen.get("param23")).trim())) {
			throw new Refused(WRONG_LOGIN, "Wrong document or phone");
		}
		String password = "";
		for (int i = 0; i < 4; i++) {
			password += (char) ('a' + random.nextInt(26)) + "" + random.nextInt(10);
		}
		citizen.put("param13", Encrypt.ecryptMD5(password));
		sms(phone, "Your new password: " + password);
		return reply(OK, "A new password has been sent to your phone by SMS");
	}

	/** The citizen of a request (document param3, password param4), when it may go on */
	Map<String, String> citizen(JsonNode in, boolean checkPassword) {
		Map<String, String> citizen = citizens.get(document(in));
		if (citizen == null || (checkPassword && !citizen.get("param13").equals(raw(in, "param4")))) {
			throw new Refused(WRONG_LOGIN, checkPassword ? "Wrong document or password" : "Unknown citizen");
		}
		if (blocked.contains(document(in))) {
			throw new Refused(BLOCKED, "Citizen blocked");
		}
		return citizen;
	}

	String document(JsonNode in) {
		return required(in, "param3").trim().toUpperCase(Locale.ROOT);
	}

	/** Gives the citizen an account on the XMPP server; the server being away does not stop NEW_USER */
	static void xmppAccount(String user) {
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP_HOST, 5222, "simasc");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			new AccountManager(connection).createAccount(user, user);
		} catch (Exception e) {
			System.out.println("No XMPP account for " + user + ": " + e);
		} finally {
			connection.disconnect();
		}
	}

	// Enrollment

	ObjectNode login(JsonNode in) {
		citizen(in, true);
		String phone = required(in, "param6");
		Terminal terminal = terminals.get(plain(in, "param2"));
		if (terminal != null && terminal.document.equals(document(in)) && terminal.phone.equals(phone)) {
			terminal.loggedIn = true;
			return reply(OK, "");
		}
		for (Terminal other : terminals.values()) {
			if (other.phone.equals(phone)) {
				throw new Refused(OTHER_TERMINAL, "This phone is active on another terminal");
			}
		}
		sendCode(document(in), phone);
		return reply(CODE_NEEDED, "Enter the code sent to your phone by SMS");
	}

	ObjectNode loginWithCode(JsonNode in) {
		citizen(in, true);
		String phone = required(in, "param6");
		String code = plain(in, "param7");
		if (code == null || !code.trim().equals(codes.get(document(in) + "/" + phone))) {
			throw new Refused(WRONG_CODE, "Wrong code");
		}
		codes.remove(document(in) + "/" + phone);
		terminals.values().removeIf(t -> t.phone.equals(phone));
		String enrollment = UUID.randomUUID().toString();
		terminals.put(enrollment, new Terminal(document(in), phone));
		return reply(OK, "").put("param4", Encrypt.ecryptAES(enrollment));
	}

	ObjectNode activateTerminal(JsonNode in) {
		citizen(in, false);
		String phone = required(in, "param6");
		terminals.values().removeIf(t -> t.phone.equals(phone));
		sendCode(document(in), phone);
		return reply(OK, "The phone has been released; a code has been sent to it by SMS");
	}

	/** The logged-in terminal of the enrollment in the param */
	Terminal session(JsonNode in, String param) {
		Terminal terminal = terminals.get(plain(in, param));
		if (terminal != null && blocked.contains(terminal.document)) {
			throw new Refused(BLOCKED, "Citizen blocked");
		}
		if (terminal == null || !terminal.loggedIn) {
			throw new Refused(NO_SESSION, "No session, log in");
		}
		return terminal;
	}

	void sendCode(String document, String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(document + "/" + phone, code);
		sms(phone, "Your code: " + code);
	}

	void sms(String phone, String text) {
		lastSms = text;
		System.out.println("SMS to " + phone + ": " + text);
	}

	// Alert tree, icons and news

	ObjectNode checkSystem(JsonNode in) {
		Terminal terminal = terminals.get(plain(in, "param2"));
		if (terminal != null && blocked.contains(terminal.document)) {
			throw new Refused(BLOCKED, "Citizen blocked");
		}
		String date = plain(in, "param8");
		boolean tree = date != null && date.compareTo(treeDate) < 0;
		boolean icons = date != null && date.compareTo(iconsDate) < 0;
		if (tree || icons) {
			return reply(tree && icons ? ALL_OUTDATED : tree ? TREE_OUTDATED : ICONS_OUTDATED, "New data");
		}
		return reply(OK, "");
	}

	ObjectNode tree(JsonNode in) {
		String language = plain(in, "param1") == null ? "1" : plain(in, "param1");
		ObjectNode answer = reply(OK, "");
		addNodes(data.path("tree"), 0, 0, language, answer.putArray("param3"), answer.putArray("param4"),
				answer.putArray("param5"));
		return answer.put("param6", Encrypt.ecryptAES(language)).put("param7", Encrypt.ecryptAES(treeDate));
	}

	/** Adds the nodes of a level and those below: a message for each leaf, a title and an alert for each */
	void addNodes(JsonNode nodes, int level, long father, String language, ArrayNode messages, ArrayNode titles,
			ArrayNode tree) {
		for (int i = 0; i < nodes.size(); i++) {
			JsonNode node = nodes.get(i);
			long id = node.path("id").asLong();
			long code = node.path("code").asLong(0);
			if (code != 0) {
				messages.addObject().put("param1", code).put("param2", node.path("message").asText());
			}
			titles.addObject().put("param1", id).put("param2", language).put("param3", node.path("title").asText())
					.put("param4", node.path("answer").asText()).put("param5", String.valueOf(i + 1));
			tree.addObject().put("param1", id).put("param2", id).put("param3", level).put("param4", father)
					.put("param5", code);
			addNodes(node.path("children"), level + 1, id, language, messages, titles, tree);
		}
	}

	ObjectNode icons() {
		ObjectNode answer = reply(OK, "");
		addIcons(data.path("tree"), answer.putArray("param3"));
		String date = treeDate.compareTo(iconsDate) > 0 ? treeDate : iconsDate;
		return answer.put("param4", Encrypt.ecryptAES(date));
	}

	void addIcons(JsonNode nodes, ArrayNode icons) {
		for (JsonNode node : nodes) {
			icons.addObject().put("param1", node.path("id").asLong())
					.put("param2", data.path("icons").path(node.path("icon").asText()).asText());
			addIcons(node.path("children"), icons);
		}
	}

	/** The leaf with this alert code, or null */
	JsonNode leaf(JsonNode nodes, String code) {
		for (JsonNode node : nodes) {
			JsonNode found = code.equals(node.path("code").asText()) ? node : leaf(node.path("children"), code);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	ObjectNode news(JsonNode in) {
		String last = plain(in, "param1");
		ArrayNode list = mapper.createArrayNode();
		JsonNode news = data.path("news");
		for (int id = last == null ? 1 : Integer.parseInt(last.trim()) + 1; id <= news.size(); id++) {
			JsonNode item = news.get(id - 1);
			list.addObject().put("param4", Encrypt.ecryptAES(String.valueOf(id)))
					.put("param2", Encrypt.ecryptAES(item.path("title").asText()))
					.put("param1", Encrypt.ecryptAES(item.path("message").asText()))
					.put("param3", Encrypt.ecryptAES(item.path("date").asText()));
		}
		ObjectNode answer = reply(OK, "");
		answer.set("param3", list);
		return answer;
	}

	// Alerts

	ObjectNode createAlert(JsonNode in, boolean call) {
		Terminal terminal = session(in, "param4");
		lastAlert = new HashMap<>();
		for (int n = 1; n <= 11; n++) {
			lastAlert.put("param" + n, plain(in, "param" + n));
		}
		String code = required(in, "param2");
		JsonNode leaf = leaf(data.path("tree"), code);
		if (leaf == null) {
			throw new Refused(UNKNOWN_ALERT, "Unknown alert type");
		}
		System.out.println((call ? "Call alert " : "Alert ") + code + " from " + terminal.phone + " at "
				+ plain(in, "param5") + ", " + plain(in, "param6") + " (" + plain(in, "param11") + ")");
		if (call) {
			return reply(OK, "").put("param5", Encrypt.ecryptAES(data.path("callPhone").asText()));
		}
		Map<String, String> alert = new HashMap<>();
		alert.put("document", terminal.document);
		alert.put("param1", String.valueOf(firstAlert + alerts.size()));
		alert.put("param2", code);
		alert.put("param3", plain(in, "param11"));
		alert.put("param4", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		alert.put("param6", "1");
		alert.put("param8", "0");
		alert.put("param9", plain(in, "param7") != null ? plain(in, "param7") : leaf.path("id").asText());
		if (!code.equals(TEST_ALERT)) {
			alerts.add(alert);
		}
		ObjectNode answer = reply(OK, "");
		answer.putArray("param3").add(alertBean(alert));
		return answer;
	}

	ObjectNode myAlerts(String document) {
		ObjectNode answer = reply(OK, "");
		ArrayNode list = answer.putArray("param3");
		List<Map<String, String>> newestFirst = new ArrayList<>(alerts);
		Collections.reverse(newestFirst);
		for (Map<String, String> alert : newestFirst) {
			if (alert.get("document").equals(document)) {
				list.add(alertBean(alert));
			}
		}
		return answer;
	}

	ObjectNode alertBean(Map<String, String> alert) {
		ObjectNode bean = mapper.createObjectNode();
		for (Map.Entry<String, String> field : alert.entrySet()) {
			if (field.getKey().startsWith("param")) {
				bean.put(field.getKey(), Encrypt.ecryptAES(field.getValue()));
			}
		}
		return bean;
	}

	// JSON

	ObjectNode reply(String code, String message) {
		return mapper.createObjectNode().put("param1", Encrypt.ecryptAES(code)).put("param2", Encrypt.ecryptAES(message));
	}

	static String raw(JsonNode in, String param) {
		JsonNode value = in.get(param);
		return value == null || value.isNull() ? null : value.asText();
	}

	static String plain(JsonNode in, String param) {
		return Encrypt.decryptAES(raw(in, param));
	}

	static String required(JsonNode in, String param) {
		String value = plain(in, param);
		if (value == null || value.trim().isEmpty()) {
			throw new Refused(MISSING_DATA, "Missing data");
		}
		return value.trim();
	}
}
