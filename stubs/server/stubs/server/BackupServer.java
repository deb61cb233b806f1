/*
 * Replacement backup server, for tests and the start only: the real server is not public. A small
 * working server on JDK's com.sun.net.httpserver, on localhost, that answers the requests the app
 * sends (XML requests with the account in HTTP headers) from what it stored: accounts and PINs, properties, contacts
 * under master ids, acks, status acks, locations and uploaded logs, all held in memory.
 * Its port is the system property stubs.server.port (default 8089). The app's requests go to
 * http://localhost:PORT/ and the log upload to http://localhost:PORT/logs. Setup flows are read
 * from stubs/server/flows/NAME.xml, NAME being the flow the request names; to an account not yet
 * provisioned the flow is served with "Unprovisioned" appended to its name.
 */
package stubs.server;

import com.renratro.android.sync.exception.ErrorCodes;
import com.renratro.android.sync.service.BaseModule;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackupServer {
	private static final Logger s_logger = LoggerFactory.getLogger(BackupServer.class);

	public static final String PORT_PROPERTY = "stubs.server.port";
	public static final int DEFAULT_PORT = 8089;
	private static final File FLOW_DIR = new File("stubs/server/flows");
	private static final String EMPTY_RESPONSE = "<asyncml><response/></asyncml>";
	// the profile headers that provision and login may carry
	private static final String[] PROFILE_HEADERS = {BaseModule.HEADER_EMAIL, BaseModule.HEADER_SHOWEMAIL,
			BaseModule.HEADER_SECURITY_QUESTION, BaseModule.HEADER_SECURITY_ANSWER};
	private static final Pattern RAW_CONTACT_ID = Pattern.compile("raw-contact-id=\"([^\"]*)\"");

	/** What the server holds for one account-identifier. */
	public static class Account {
		/** null until the account is provisioned */
		public String pin;
		public long subLevel = 3;
		public String sessionId;
		public final Map<String, String> profile = new HashMap<String, String>();
		public final Set<String> endpoints = new HashSet<String>();
		public final Map<String, String> properties = new HashMap<String, String>();
		/** master id to contact, in the order they were first stored */
		public final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		/** endpoint to (device raw contact id to master id) */
		public final Map<String, Map<String, String>> deviceContacts = new HashMap<String, Map<String, String>>();
		public final List<String> acks = new ArrayList<String>();
		public final List<String> statuses = new ArrayList<String>();
		public final List<String> locations = new ArrayList<String>();
		/** an operation that the server's operator orders, answered on the next property-exchange-sync */
		public String operation;
		/** settings that the server's operator changes, answered on the next property-exchange-sync */
		public final Map<String, String> changes = new HashMap<String, String>();
	}

	/** A backed-up contact: the contact XML as the device sent it, and its version. */
	public static class Contact {
		public String xml;
		public int version;
	}

	private final HttpServer f_server;
	private final Map<String, Account> f_accounts = new HashMap<String, Account>();
	private final List<byte[]> f_logs = new ArrayList<byte[]>();
	private int mNextMasterId = 1;

	/** Starts a server on the port that the system property names, else on 8089. */
	public static BackupServer start() throws IOException {
		return new BackupServer(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
	}

	public BackupServer(int port) throws IOException {
		f_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		f_server.createContext("/", exchange -> {
			String answer;
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				synchronized (this) {
					answer = answer(exchange.getRequestHeaders(), body, exchange.getResponseHeaders());
				}
			} catch (Exception e) {
				s_logger.error("Failed to handle request", e);
				answer = error("Bad request: " + e);
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		f_server.createContext("/logs", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				f_logs.add(body);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// requests are served side by side: the app's log appender posts here while a request waits
		f_server.setExecutor(Executors.newCachedThreadPool());
		f_server.start();
	}

	public void stop() {
		f_server.stop(0);
	}

	/** Stops, and starts again on the same port holding what this server held, as a restart does. */
	public synchronized BackupServer restart() throws IOException {
		int port = f_server.getAddress().getPort();
		stop();
		BackupServer server = new BackupServer(port);
		server.f_accounts.putAll(f_accounts);
		server.f_logs.addAll(f_logs);
		server.mNextMasterId = mNextMasterId;
		return server;
	}

	public synchronized Account getAccount(String accountIdentifier) {
		return f_accounts.get(accountIdentifier);
	}

	/** The bodies of the log uploads, in the order they came. */
	public synchronized List<byte[]> getLogs() {
		return new ArrayList<byte[]>(f_logs);
	}

	private String answer(Headers headers, byte[] body, Headers responseHeaders) throws Exception {
		String requestType = headers.getFirst(BaseModule.HEADER_REQUESTTYPE);
		String accountId = headers.getFirst(BaseModule.HEADER_ACCOUNT_IDENTIFIER);
		String endpoint = headers.getFirst(BaseModule.HEADER_ENDPOINT_IDENTIFIER);
		s_logger.debug("Request: [Type: " + requestType + "][Account: " + accountId + "]");
		Account account = f_accounts.get(accountId);

		if (BaseModule.REQUESTTYPE_PROPERTY_DOWNLOAD.equals(requestType)) {
			return flow(((Element) parse(body).getElementsByTagName("prop-download").item(0)).getAttribute("name"),
					account == null || account.pin == null);
		}
		if (BaseModule.REQUESTTYPE_PROPERTY_EXCHANGE_ANONYMOUS.equals(requestType)) {
			if (account == null) {
				account = new Account();
				f_accounts.put(accountId, account);
			}
			storeProperties(account, body);
			return EMPTY_RESPONSE;
		}
		if (BaseModule.REQUESTTYPE_PROVISION.equals(requestType) || BaseModule.REQUESTTYPE_LOGIN.equals(requestType)) {
			return login(BaseModule.REQUESTTYPE_PROVISION.equals(requestType), accountId, endpoint, headers, responseHeaders);
		}

		// every other request needs a provisioned account and its PIN
		if (account == null || account.pin == null) {
			return error("Unknown account");
		}
		if (!account.pin.equals(headers.getFirst(BaseModule.HEADER_PASSWORD))) {
			return error("Wrong PIN");
		}
		if (BaseModule.REQUESTTYPE_PASSWORD_CHANGE.equals(requestType)) {
			account.pin = new String(body, StandardCharsets.ISO_8859_1);
			return EMPTY_RESPONSE;
		}
		if (BaseModule.REQUESTTYPE_PROPERTY_EXCHANGE.equals(requestType)) {
			storeProperties(account, body);
			return EMPTY_RESPONSE;
		}
		if (BaseModule.REQUESTTYPE_PROPERTY_EXCHANGE_SYNC.equals(requestType)) {
			// answers with the account's values of the settings that the device sent, and the
			// operator's changes; or with the operation that the operator ordered
			List<String> names = storeProperties(account, body);
			if (account.operation != null) {
				String operation = account.operation;
				account.operation = null;
				return "<asyncml><error message=\"Operation ordered\" operation=\"" + escape(operation) + "\"/></asyncml>";
			}
			account.properties.putAll(account.changes);
			names.addAll(account.changes.keySet());
			account.changes.clear();
			StringBuilder answer = new StringBuilder("<asyncml><response>");
			for (String name : new HashSet<String>(names)) {
				String value = account.properties.get(name);
				// the device writes a missing value as the text null
				if (!"null".equals(value)) {
					answer.append("<property name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>");
				}
			}
			return answer.append("</response></asyncml>").toString();
		}
		if (BaseModule.REQUESTTYPE_ACK_CANCEL.equals(requestType)) {
			account.acks.add("cancel " + new String(body, StandardCharsets.UTF_8));
			return EMPTY_RESPONSE;
		}

		// acks, contact syncs, status acks and locations: by what the body holds
		Map<String, String> deviceIds = account.deviceContacts.get(endpoint);
		if (deviceIds == null) {
			deviceIds = new HashMap<String, String>();
			account.deviceContacts.put(endpoint, deviceIds);
		}
		Document document = parse(body);
		NodeList records = document.getElementsByTagName("record");
		if (document.getElementsByTagName("ack").getLength() > 0) {
			for (int i = 0; i < records.getLength(); i++) {
				Element record = (Element) records.item(i);
				String masterId = record.getAttribute("masterid");
				account.acks.add(masterId + " " + record.getAttribute("sourceid") + " " + record.getAttribute("result") + " "
						+ record.getAttribute("data-type"));
				if (BaseModule.DATATYPE_CONTACT.equals(record.getAttribute("data-type"))
						&& "SUCCESS".equals(record.getAttribute("result")) && account.contacts.containsKey(masterId)) {
					deviceIds.put(record.getAttribute("sourceid"), masterId);
				}
			}
			return EMPTY_RESPONSE;
		}

		String dataTypeHeader = headers.getFirst(BaseModule.HEADER_DATATYPE);
		boolean contactSync = (dataTypeHeader == null) ? records.getLength() == 0 : BaseModule.DATATYPE_CONTACT.equals(dataTypeHeader);
		Set<String> sentIds = new HashSet<String>();
		for (int i = 0; i < records.getLength(); i++) {
			Element record = (Element) records.item(i);
			String dataType = record.getAttribute("data-type");
			String payload = record.getTextContent();
			if (BaseModule.DATATYPE_LOCATION.equals(dataType)) {
				account.locations.add(payload);
			} else if (BaseModule.DATATYPE_STATUS.equals(dataType)) {
				account.statuses.add(payload);
			} else if (BaseModule.DATATYPE_CONTACT.equals(dataType)) {
				contactSync = true;
				storeContact(account, deviceIds, record.getAttribute("operation"), payload, sentIds);
			} else if ("group".equals(dataType)) {
				contactSync = true;
			}
		}
		if (!contactSync) {
			return EMPTY_RESPONSE;
		}
		// a full sync lists every contact of the device: those it no longer has are lacking
		if (BaseModule.REQUESTTYPE_SYNC.equals(requestType)) {
			deviceIds.keySet().retainAll(sentIds);
		}
		// the device is sent every stored contact that it lacks, as a new contact
		StringBuilder operations = new StringBuilder();
		int count = 0;
		for (Map.Entry<String, Contact> entry : account.contacts.entrySet()) {
			if (!deviceIds.containsValue(entry.getKey())) {
				String xml = entry.getValue().xml.replaceFirst(RAW_CONTACT_ID.pattern(),
						"source-id=\"" + entry.getKey() + "\" version=\"" + entry.getValue().version + "\"");
				// group rows name the other device's groups
				xml = xml.replaceAll("<group [^>]*/>", "");
				operations.append("<operation type=\"create\"><![CDATA[" + xml + "]]></operation>");
				count++;
			}
		}
		return "<asyncml><response><summary create-count=\"" + count + "\"/>" + operations + "</response></asyncml>";
	}

	private String login(boolean provision, String accountId, String endpoint, Headers headers, Headers responseHeaders) {
		Account account = f_accounts.get(accountId);
		String pin = headers.getFirst(BaseModule.HEADER_PASSWORD);
		boolean accountExists = account != null && account.pin != null;
		if (accountExists && !account.pin.equals(pin)) {
			return error("Wrong PIN");
		}
		if (!accountExists) {
			if (!provision) {
				return error("Unknown account");
			}
			if (pin == null || pin.isEmpty()) {
				return error("No PIN given");
			}
			if (account == null) {
				account = new Account();
				f_accounts.put(accountId, account);
			}
			account.pin = pin;
		}
		boolean endpointExists = !account.endpoints.add(endpoint);
		for (String name : PROFILE_HEADERS) {
			List<String> values = headers.get(name);
			if (values != null && !values.get(values.size() - 1).isEmpty()) {
				account.profile.put(name, values.get(values.size() - 1));
			}
		}
		String features = headers.getFirst(BaseModule.HEADER_ADD_FEATURES);
		if (features != null && !features.isEmpty()) {
			account.subLevel |= Long.parseLong(features);
		}
		account.sessionId = UUID.randomUUID().toString();

		responseHeaders.set(BaseModule.HEADER_ACCOUNTEXISTS, Boolean.toString(accountExists));
		responseHeaders.set(BaseModule.HEADER_ENDPOINTEXISTS, Boolean.toString(endpointExists));
		responseHeaders.set(BaseModule.HEADER_AUTHENTICATED, "true");
		responseHeaders.set(BaseModule.HEADER_SUB_LEVEL, Long.toString(account.subLevel));
		responseHeaders.set(BaseModule.HEADER_SECURITY_SESSION_IDENTIFIER, account.sessionId);
		return EMPTY_RESPONSE;
	}

	/** The flow of that name; for an account not yet provisioned, its name ends in "Unprovisioned". */
	private String flow(String name, boolean unprovisioned) throws IOException {
		File file = new File(FLOW_DIR, name + ".xml");
		if (!name.matches("[\\w.-]+") || !file.isFile()) {
			return error("Unknown flow: " + name);
		}
		String flow = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		if (unprovisioned) {
			flow = flow.replaceFirst("(<application-flow name=\"[^\"]*)", "$1Unprovisioned");
		}
		return "<asyncml><response>" + flow.replaceAll("(?s)<!--.*?-->", "").trim() + "</response></asyncml>";
	}

	/** Stores the properties of a property exchange; returns their names. */
	private static List<String> storeProperties(Account account, byte[] body) throws Exception {
		List<String> names = new ArrayList<String>();
		NodeList properties = parse(body).getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			names.add(property.getAttribute("name"));
			account.properties.put(property.getAttribute("name"), property.getAttribute("value"));
		}
		return names;
	}

	/** Stores one contact record under its master id, found by the device's raw contact id. */
	private void storeContact(Account account, Map<String, String> deviceIds, String operation, String xml, Set<String> sentIds) {
		Matcher matcher = RAW_CONTACT_ID.matcher(xml);
		String rawId = matcher.find() ? matcher.group(1) : null;
		String masterId = deviceIds.get(rawId);
		sentIds.add(rawId);
		if ("delete".equals(operation)) {
			if (masterId != null) {
				deviceIds.remove(rawId);
				account.contacts.remove(masterId);
			}
			return;
		}
		Contact contact = account.contacts.get(masterId);
		if (contact == null) {
			masterId = "M" + mNextMasterId++;
			contact = new Contact();
			account.contacts.put(masterId, contact);
			deviceIds.put(rawId, masterId);
		}
		if (!xml.equals(contact.xml)) {
			contact.xml = xml;
			contact.version++;
		}
	}

	private static Document parse(byte[] body) throws Exception {
		return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	private static String error(String message) {
		return "<asyncml><error message=\"" + escape(message) + "\" operation=\"" + ErrorCodes.OPERATION_NONE + "\"/></asyncml>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
