// Stand-in for the sign-in service: App.www login.html, logout.html, cell.html; App.api account.html
// (register, getpassword, password); App.ver (the newest version and its archive). Part of StandInServer.
// Accounts live in memory; the SMS codes it "sends" are random and kept for a test to read, as the
// phone's messages would be. VIP, manager rights and locks come only from a test's own Java call.
package com.syvovex.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Accounts {

	private static class User {
		String username, password, cell;
		boolean cellsure, locked;
		int duetimeMobile, duetimeManager;
	}

	private final StandInServer server;
	private final Map<String, User> users = new HashMap<String, User>();
	private final List<String[]> sent = new ArrayList<String[]>(); // username, cell, code
	private final Random random = new Random();
	private int version;
	private String versionUrl;

	Accounts(StandInServer server) {
		this.server = server;
		server.route("www/login.html", this::login);
		server.route("www/logout.html", q -> reply(users.containsKey(q.get("username")) ? "result" : "wrong_username"));
		server.route("www/cell.html", this::cell);
		server.route("api/account.html", this::account);
		server.route("ver/version.html", q -> version == 0 ? null
				: new JSONObject().put("version", version).put("url", versionUrl).toString());
	}

	private String login(Map<String, String> q) throws Exception {
		User u = users.get(q.get("username"));
		if (u == null)
			return reply("wrong_username");
		if (!u.password.equals(q.get("password")))
			return reply("wrong_password");
		if (u.locked)
			return reply("locked_username");
		return new JSONObject().put("username", u.username).put("cellsure", u.cellsure ? 1 : 0)
				.put("timenow", now()).put("duetime_mobile", u.duetimeMobile)
				.put("duetime_manager", u.duetimeManager).toString();
	}

	private String cell(Map<String, String> q) throws Exception {
		User u = users.get(q.get("username"));
		String cell = q.get("cell");
		if (u == null)
			return reply("wrong_username");
		if (!validCell(cell))
			return reply("wrong_cell");
		for (User other : users.values())
			if (other != u && cell.equals(other.cell))
				return reply("existed_cell");
		if ("send".equals(q.get("ac"))) {
			send(u.username, cell);
		} else if ("save".equals(q.get("ac"))) {
			if (!codeSent(u.username, cell, q.get("code")))
				return reply("wrong_code");
			u.cell = cell;
			u.cellsure = true;
		} else
			return null;
		return reply("result");
	}

	private String account(Map<String, String> q) throws Exception {
		String ac = q.get("ac"), username = q.get("username"), cell = q.get("cell"), password = q.get("password");
		User u = users.get(username);
		if ("register".equals(ac)) {
			if (username == null || !username.matches("[A-Za-z0-9_]{3,20}"))
				return reply("wrong_username");
			if (u != null)
				return reply("existed_username");
			if (!validCell(cell))
				return reply("wrong_cell");
			for (User other : users.values())
				if (cell.equals(other.cell))
					return reply("existed_cell");
			if (!validPassword(password))
				return reply("wrong_password");
			createUser(username, password, cell);
			return reply("result");
		} else if ("getpassword".equals(ac) && q.containsKey("code")) {
			if (!validPassword(password))
				return reply("wrong_password");
			if (u == null)
				return reply("no_username");
			if (!codeSent(username, cell, q.get("code")))
				return reply("no_code");
			u.password = password;
			return reply("result");
		} else if ("getpassword".equals(ac)) {
			if (username == null || !username.matches("[A-Za-z0-9_]{3,20}"))
				return reply("wrong_username");
			if (!validCell(cell))
				return reply("wrong_cell");
			if (u == null)
				return reply("no_username");
			if (!cell.equals(u.cell))
				return reply("no_cell");
			send(username, cell);
			return reply("result");
		} else if ("password".equals(ac)) {
			if (u == null || !u.password.equals(password))
				return reply("wrong_password");
			if (!validPassword(q.get("newpassword")))
				return reply("wrong_newpassword");
			u.password = q.get("newpassword");
			return reply("result");
		}
		return null;
	}

	private static String reply(String key) throws Exception {
		return new JSONObject().put(key, 1).toString();
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static boolean validCell(String cell) {
		return cell != null && cell.matches("1[0-9]{10}");
	}

	private static boolean validPassword(String password) {
		return password != null && password.matches("\\S{6,20}");
	}

	private void send(String username, String cell) {
		sent.add(new String[] { username, cell, String.format("%06d", random.nextInt(1000000)) });
	}

	/** Whether code is the latest one sent to this user at this phone. */
	private boolean codeSent(String username, String cell, String code) {
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i)[0].equals(username) && sent.get(i)[1].equals(cell))
				return sent.get(i)[2].equals(code);
		return false;
	}

	// ---- calls for tests, the README's start and the other parts (never reachable over HTTP) ----

	public void createUser(String username, String password, String cell) {
		synchronized (server) {
			User u = new User();
			u.username = username;
			u.password = password;
			u.cell = cell;
			users.put(username, u);
		}
	}

	public boolean checkPassword(String username, String password) {
		synchronized (server) {
			User u = users.get(username);
			return u != null && u.password.equals(password);
		}
	}

	public void setVip(String username, int duetime) {
		synchronized (server) {
			users.get(username).duetimeMobile = duetime;
		}
	}

	public void setManager(String username, int duetime) {
		synchronized (server) {
			users.get(username).duetimeManager = duetime;
		}
	}

	public void lock(String username) {
		synchronized (server) {
			users.get(username).locked = true;
		}
	}

	/** The latest SMS code sent to this phone number or user, or null. */
	public String lastCode(String cellOrUsername) {
		synchronized (server) {
			for (int i = sent.size() - 1; i >= 0; i--)
				if (sent.get(i)[0].equals(cellOrUsername) || sent.get(i)[1].equals(cellOrUsername))
					return sent.get(i)[2];
			return null;
		}
	}

	/** Offers this version at App.ver, unless a newer one is already held. */
	public void setVersion(int version, byte[] apk) {
		synchronized (server) {
			if (version >= this.version) {
				this.version = version;
				versionUrl = server.file("update-" + version + ".apk", apk);
			}
		}
	}
}
