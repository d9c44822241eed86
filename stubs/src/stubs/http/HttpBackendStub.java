/*
 * Runs a loopback HTTP server on the port of HttpUtil.BASE_URL, with data loaded from the JSON
 * data file into in-memory managers, customers, investments and web-login codes. Day offsets in
 * that file are resolved against the current date. handle first waits on any latch registered for
 * the path through hold. It then answers a non-POST with 405 and an unparseable body with 400.
 * Otherwise route runs, under the single LOCK, the handler chosen by the path; these handlers read
 * and change the shared maps, and an unknown path gives 404. start stops any running server and
 * reloads the file, so each start resets all changed state, while lastSmsCode and idNumOf let
 * tests read that state under the same lock.
 */
package stubs.http;

import com.solneren.android.athena.httpconnection.HttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's HTTP backend (HttpUtil.BASE_URL, host api.example, which stubs/hosts maps
 * to this machine). It answers every path the app posts to: a JSON body in, a JSON reply out
 * (status 0 = success, respDesc = text for the user). Its data comes from stubs/http-data.json;
 * dates there are day offsets from the day it starts. What changes while it runs (passwords, SMS
 * codes, linked customers, web-login codes) is kept in memory only.
 * By hand: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.http.HttpBackendStub
 */
public class HttpBackendStub {
	static final File DATA = new File("stubs/http-data.json");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd");
	private static final Object LOCK = new Object();

	private static HttpServer server;
	private static ExecutorService workers;
	private static JSONObject data;
	private static int passwordValidDays;
	private static long smsValidMillis;
	private static final Map<Long, Manager> managers = new LinkedHashMap<>();
	private static final Map<Long, Customer> customers = new LinkedHashMap<>();
	private static final List<Invest> invests = new ArrayList<>();
	/** web-login code -> "issued", "validated:<userName>", "confirmed:<userName>" or "cancelled" */
	private static final Map<String, String> webCodes = new LinkedHashMap<>();
	private static final Map<String, Sms> smsCodes = new HashMap<>();
	private static final Map<String, String> lastTexted = new HashMap<>();
	private static final Random random = new Random();
	private static int lastCodeId;
	private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

	static class Manager {
		long id;
		String userName, password, name, mobile, crmAccessFlag, resetPw;
		boolean smsCheck;
		LocalDate passwordExpiry;
	}

	static class Customer {
		long id, manager;
		String type, name, mobile, idnum;
		LocalDate birth;
		JSONObject row;
	}

	static class Invest {
		long id;
		Customer customer;
		String code, product;
		double amt, irr;
		LocalDate start, end;
	}

	static class Sms {
		String userName, code;
		long expires;
	}

	/** Loads the data file afresh (state reset) and listens on HttpUtil.BASE_URL's port. */
	public static synchronized void start() throws IOException {
		stop();
		try {
			load();
		} catch (JSONException e) {
			throw new IOException("bad " + DATA + ": " + e.getMessage(), e);
		}
		int port = URI.create(HttpUtil.BASE_URL).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", HttpBackendStub::handle);
		workers = Executors.newCachedThreadPool();
		server.setExecutor(workers); // requests are served side by side
		held.clear();
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			workers.shutdown();
		}
	}

	/** Replies to this path wait until release is counted down (a slow network, so tests can order replies). */
	public static void hold(String path, CountDownLatch release) {
		held.put(path, release);
	}

	/** The code last texted to this manager by getPhoneCode (tests stand for the phone). */
	public static String lastSmsCode(String userName) {
		synchronized (LOCK) {
			return lastTexted.get(userName);
		}
	}

	/** The id-card number of the customer with this mobile (what a customer QR code carries). */
	public static String idNumOf(String mobile) {
		synchronized (LOCK) {
			for (Customer c : customers.values()) {
				if (c.mobile.equals(mobile)) {
					return c.idnum;
				}
			}
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("HTTP backend stand-in on " + HttpUtil.BASE_URL + " (loopback), data " + DATA);
		for (Manager m : managers.values()) {
			System.out.println("  manager " + m.userName + "/" + m.password + (m.smsCheck ? " (SMS check)" : ""));
		}
		for (Customer c : customers.values()) {
			System.out.println("  customer QR: CUSTOMER" + c.idnum + "  " + c.name + " " + c.mobile + " manager " + c.manager);
		}
		for (String code : webCodes.keySet()) {
			System.out.println("  web-login QR: LOGIN" + code);
		}
		Thread.currentThread().join();
	}

	private static void load() throws IOException, JSONException {
		InputStream in = new FileInputStream(DATA);
		try {
			data = new JSONObject(new String(readAll(in), "UTF-8"));
		} finally {
			in.close();
		}
		LocalDate today = LocalDate.now();
		passwordValidDays = data.getInt("passwordValidDays");
		smsValidMillis = data.getLong("smsCodeValidSeconds") * 1000;
		managers.clear();
		customers.clear();
		invests.clear();
		webCodes.clear();
		smsCodes.clear();
		lastTexted.clear();
		lastCodeId = 0;
		JSONArray a = data.getJSONArray("managers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Manager m = new Manager();
			m.id = o.getLong("id");
			m.userName = o.getString("userName");
			m.password = o.getString("password");
			m.name = o.getString("name");
			m.mobile = o.getString("mobile");
			m.crmAccessFlag = o.getString("crmAccessFlag");
			m.smsCheck = o.getBoolean("smsCheck");
			m.resetPw = o.getString("resetPw");
			m.passwordExpiry = today.plusDays(o.getInt("passwordExpiresInDays"));
			managers.put(m.id, m);
		}
		a = data.getJSONArray("customers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Customer c = new Customer();
			c.id = o.getLong("id");
			c.manager = o.getLong("manager");
			c.type = o.getString("type");
			c.name = o.getString("name");
			c.mobile = o.getString("mobile");
			c.birth = today.plusDays(o.getInt("birthdayInDays")).withYear(o.getInt("birthYear"));
			c.idnum = idNumber(o.getString("area"), c.birth, o.getString("seq"));
			c.row = o;
			customers.put(c.id, c);
		}
		a = data.getJSONArray("investments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Invest v = new Invest();
			v.id = o.getLong("investId");
			v.customer = customers.get(o.getLong("customer"));
			v.code = o.getString("investCode");
			v.product = o.getString("productName");
			v.amt = o.getDouble("investAmt");
			v.irr = o.getDouble("yearIrr");
			v.start = today.plusDays(o.getInt("startInDays"));
			v.end = v.start.plusDays(o.getInt("termDays"));
			invests.add(v);
		}
		a = data.getJSONArray("webLoginCodes");
		for (int i = 0; i < a.length(); i++) {
			webCodes.put(a.getString(i), "issued");
		}
	}

	/** 18-digit resident id: area, birth date, sequence (odd last digit = male), ISO 7064 check. */
	static String idNumber(String area, LocalDate birth, String seq) {
		String s = area + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + seq;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (s.charAt(i) - '0') * w[i];
		}
		return s + "10X98765432".charAt(sum % 11);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			CountDownLatch hold = held.get(path);
			if (hold != null) {
				try {
					hold.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "POST only");
				return;
			}
			JSONObject reply;
			try {
				JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
				synchronized (LOCK) {
					reply = route(path, req);
				}
			} catch (JSONException e) {
				send(ex, 400, "bad JSON: " + e.getMessage());
				return;
			}
			if (reply == null) {
				send(ex, 404, "no such path: " + path);
			} else {
				send(ex, 200, reply.toString());
			}
		} finally {
			ex.close();
		}
	}

	private static JSONObject route(String path, JSONObject req) throws JSONException {
		LocalDate today = LocalDate.now();
		switch (path) {
		case "manageraccount/login":
			return login(req, today);
		case "manageraccount/getPhoneCode":
			return phoneCode(req);
		case "manageraccount/changeUserPassword":
			return changePassword(req, today);
		case "manageraccount/relevanceCustomer":
			return relevance(req);
		case "credit/getAllInvest":
			return allInvest(today);
		case "credit/getAllInvestYield":
			return allYield(today);
		case "manageraccount/getCustomersByType":
			return customersByType(req);
		case "manageraccount/birthList":
			return birthList(req, today);
		case "manageraccount/creditList":
			return creditList(req, today);
		case "manageraccount/getCustomerAsset":
			return customerAsset(req, today);
		case "manageraccount/validateAccount":
			return validateAccount(req);
		case "manageraccount/confirm":
			return confirm(req);
		case "manageraccount/cancelLogin":
			return cancelLogin(req);
		case "manageraccount/getRemindInfos":
			return remindInfos(req, today);
		case "manageraccount/getCustomerCount":
			return customerCount(req);
		case "manageraccount/getNewVersion":
			return newVersion(req);
		default:
			return null;
		}
	}

	private static JSONObject reply(int status, String respDesc) throws JSONException {
		return new JSONObject().put("status", status).put("respDesc", respDesc);
	}

	private static Manager byUserName(String userName) {
		for (Manager m : managers.values()) {
			if (m.userName.equals(userName)) {
				return m;
			}
		}
		return null;
	}

	private static Manager byId(JSONObject req) {
		try {
			return managers.get(Long.parseLong(req.optString("id")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject login(JSONObject req, LocalDate today) throws JSONException {
		Manager m = byUserName(req.optString("userName"));
		if (m == null || !m.password.equals(req.optString("password"))) {
			return reply(1, "用户名或密码错误");
		}
		if (m.smsCheck) {
			if (!"1".equals(req.optString("verFlag"))) {
				return reply(-10, "请输入短信验证码");
			}
			String verId = req.optString("verId");
			Sms sms = smsCodes.get(verId);
			if (sms == null || !sms.userName.equals(m.userName) || sms.expires < System.currentTimeMillis()
					|| !sms.code.equals(req.optString("verCode"))) {
				return reply(2, "短信验证码错误或已失效");
			}
			smsCodes.remove(verId);
		}
		return reply(0, "登录成功").put("id", String.valueOf(m.id)).put("name", m.name)
				.put("crmAccessFlag", m.crmAccessFlag).put("resetPw", m.resetPw)
				.put("days", (int) ChronoUnit.DAYS.between(today, m.passwordExpiry));
	}

	private static JSONObject phoneCode(JSONObject req) throws JSONException {
		Manager m = byUserName(req.optString("username"));
		if (m == null) {
			return reply(1, "用户不存在");
		}
		Sms sms = new Sms();
		sms.userName = m.userName;
		sms.code = String.format("%06d", random.nextInt(1000000));
		sms.expires = System.currentTimeMillis() + smsValidMillis;
		String codeId = String.valueOf(++lastCodeId);
		smsCodes.put(codeId, sms);
		lastTexted.put(m.userName, sms.code);
		System.out.println("[HTTP stand-in] SMS to " + m.mobile + ": code " + sms.code);
		return reply(0, "验证码已发送至" + m.mobile.substring(0, 3) + "****" + m.mobile.substring(7))
				.put("codeId", codeId);
	}

	private static JSONObject changePassword(JSONObject req, LocalDate today) throws JSONException {
		Manager m = byUserName(req.optString("username"));
		if (m == null || !m.password.equals(req.optString("oldPwd"))) {
			return reply(1, "原密码错误");
		}
		m.password = req.optString("newPwd");
		m.resetPw = "0";
		m.passwordExpiry = today.plusDays(passwordValidDays);
		return reply(0, "密码修改成功");
	}

	private static JSONObject relevance(JSONObject req) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		String code = req.optString("customerIdCardCode");
		for (Customer c : customers.values()) {
			if (c.idnum.equalsIgnoreCase(code)) {
				c.manager = m.id;
				return reply(0, "已关联客户" + c.name);
			}
		}
		return reply(1, "未找到该证件号码的客户");
	}

	/** Earnings of an investment accrued up to the given day. */
	private static double accrued(Invest v, LocalDate day) {
		long days = Math.max(0, Math.min(ChronoUnit.DAYS.between(v.start, day), ChronoUnit.DAYS.between(v.start, v.end)));
		return v.amt * v.irr / 100 * days / 365;
	}

	private static double expectedProfit(Invest v) {
		return accrued(v, v.end);
	}

	private static JSONObject allInvest(LocalDate today) throws JSONException {
		LocalDate thisMonth = today.withDayOfMonth(1), lastMonth = thisMonth.minusMonths(1);
		double amt = 0, preMonth = 0;
		for (Invest v : invests) {
			amt += v.amt;
			if (!v.start.isBefore(lastMonth) && v.start.isBefore(thisMonth)) {
				preMonth += v.amt;
			}
		}
		return reply(0, "成功").put("amt", money(amt)).put("preMonth", money(preMonth));
	}

	private static JSONObject allYield(LocalDate today) throws JSONException {
		LocalDate thisMonth = today.withDayOfMonth(1), lastMonth = thisMonth.minusMonths(1);
		double amt = 0, preMonth = 0;
		for (Invest v : invests) {
			amt += accrued(v, today);
			preMonth += accrued(v, thisMonth) - accrued(v, lastMonth);
		}
		return reply(0, "成功").put("amt", money(amt)).put("preMonth", money(preMonth));
	}

	private static List<Customer> customersOf(Manager m) {
		List<Customer> list = new ArrayList<>();
		for (Customer c : customers.values()) {
			if (c.manager == m.id) {
				list.add(c);
			}
		}
		return list;
	}

	/** The page pageNo (from 1) of pageSize rows. */
	private static <T> List<T> page(List<T> all, JSONObject req) {
		int size = req.optInt("pageSize", 10), from = (req.optInt("pageNo", 1) - 1) * size;
		if (size < 1 || from < 0 || from >= all.size()) {
			return new ArrayList<>();
		}
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static JSONObject customersByType(JSONObject req) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		String type = String.valueOf(req.optInt("type")), name = req.optString("name");
		List<Customer> all = new ArrayList<>();
		for (Customer c : customersOf(m)) {
			if (c.type.equals(type) && c.name.contains(name)) {
				all.add(c);
			}
		}
		JSONArray infos = new JSONArray();
		for (Customer c : page(all, req)) {
			JSONObject r = c.row;
			infos.put(new JSONObject().put("id", c.id).put("manager", c.manager).put("name", c.name)
					.put("mobile", c.mobile).put("idnum", c.idnum).put("idType", "身份证")
					.put("crSex", (c.idnum.charAt(16) - '0') % 2 == 1 ? "男" : "女")
					.put("email", r.getString("email")).put("arProvince", r.getString("arProvince"))
					.put("arCity", r.getString("arCity")).put("arCounty", r.getString("arCounty"))
					.put("arAddrDetail", r.getString("arAddrDetail")).put("isMember", r.getString("isMember"))
					.put("state", r.getString("state")).put("type", c.type));
		}
		return reply(0, "成功").put("count", all.size()).put("infos", infos);
	}

	/** Days from today to the customer's next birthday (0 = today). */
	private static int daysToBirthday(Customer c, LocalDate today) {
		MonthDay md = MonthDay.from(c.birth);
		LocalDate next = md.atYear(today.getYear());
		if (next.isBefore(today)) {
			next = md.atYear(today.getYear() + 1);
		}
		return (int) ChronoUnit.DAYS.between(today, next);
	}

	/** The manager's customers whose birthday is within the next `within` days, soonest first. */
	private static List<Customer> birthdays(Manager m, int within, final LocalDate today) {
		List<Customer> list = new ArrayList<>();
		for (Customer c : customersOf(m)) {
			if (daysToBirthday(c, today) <= within) {
				list.add(c);
			}
		}
		list.sort(Comparator.comparingInt(c -> daysToBirthday(c, today)));
		return list;
	}

	/** Ongoing investments of the manager's customers maturing within `within` days, soonest first. */
	private static List<Invest> maturing(Manager m, int within, LocalDate today) {
		List<Invest> list = new ArrayList<>();
		for (Invest v : invests) {
			long days = ChronoUnit.DAYS.between(today, v.end);
			if (v.customer.manager == m.id && days >= 0 && days <= within) {
				list.add(v);
			}
		}
		list.sort(Comparator.comparing(v -> v.end));
		return list;
	}

	private static int days(JSONObject req, String key) {
		try {
			return Integer.parseInt(req.optString(key, "14"));
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	private static JSONObject birthList(JSONObject req, LocalDate today) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		List<Customer> all = birthdays(m, days(req, "birthDay"), today);
		JSONArray list = new JSONArray();
		for (Customer c : page(all, req)) {
			list.put(new JSONObject().put("customerId", c.id).put("name", c.name).put("mobile", c.mobile)
					.put("birthday", c.birth.format(MONTH_DAY)).put("days", daysToBirthday(c, today)));
		}
		return reply(0, "成功").put("count", all.size()).put("remindList", list);
	}

	private static JSONObject creditList(JSONObject req, LocalDate today) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		List<Invest> all = maturing(m, days(req, "financeDay"), today);
		JSONArray list = new JSONArray();
		for (Invest v : page(all, req)) {
			list.put(new JSONObject().put("customerId", v.customer.id).put("name", v.customer.name)
					.put("mobile", v.customer.mobile).put("productName", v.product)
					.put("investAmt", money(v.amt)).put("endDate", v.end.format(DAY))
					.put("days", (int) ChronoUnit.DAYS.between(today, v.end)));
		}
		return reply(0, "成功").put("count", all.size()).put("remindList", list);
	}

	private static JSONObject customerAsset(JSONObject req, LocalDate today) throws JSONException {
		Customer c = customers.get(req.optLong("customerId"));
		if (c == null) {
			return reply(1, "客户不存在");
		}
		double amt = 0, profit = 0, weighted = 0;
		JSONArray infos = new JSONArray();
		for (Invest v : invests) {
			if (v.customer != c) {
				continue;
			}
			boolean ended = v.end.isBefore(today);
			if (!ended) {
				amt += v.amt;
				profit += expectedProfit(v);
				weighted += v.amt * v.irr;
			}
			infos.put(new JSONObject().put("investId", v.id).put("investCode", v.code)
					.put("productName", v.product).put("investAmt", money(v.amt))
					.put("investProfit", money(expectedProfit(v))).put("yearIrr", rate(v.irr))
					.put("startDate", v.start.format(DAY)).put("endDate", v.end.format(DAY))
					.put("status", ended ? "已回款" : "收益中"));
		}
		// totals are over the investments still running
		return reply(0, "成功").put("customerId", c.id).put("investAmt", money(amt))
				.put("investProfit", money(profit)).put("yearIrr", rate(amt == 0 ? 0 : weighted / amt))
				.put("investInfos", infos);
	}

	private static JSONObject validateAccount(JSONObject req) throws JSONException {
		String code = req.optString("dimeCode");
		if (!"issued".equals(webCodes.get(code))) {
			return reply(1, "二维码无效或已使用");
		}
		Manager m = byUserName(req.optString("userName"));
		if (m == null) {
			return reply(1, "用户不存在");
		}
		if (code.startsWith("crm") && !"1".equals(m.crmAccessFlag)) {
			return reply(1, "没有CRM系统的权限");
		}
		webCodes.put(code, "validated:" + m.userName);
		return reply(0, "验证通过");
	}

	private static JSONObject confirm(JSONObject req) throws JSONException {
		String code = req.optString("dimeCode"), state = webCodes.get(code);
		if (state == null || !state.startsWith("validated:")) {
			return reply(1, "请先扫码验证账号");
		}
		webCodes.put(code, "confirmed:" + state.substring("validated:".length()));
		return reply(0, "网页端已登录");
	}

	private static JSONObject cancelLogin(JSONObject req) throws JSONException {
		String code = req.optString("dimeCode"), state = webCodes.get(code);
		if (state == null || state.equals("cancelled")) {
			return reply(1, "二维码无效或已取消");
		}
		webCodes.put(code, "cancelled");
		return reply(0, "已取消网页端登录");
	}

	private static JSONObject remindInfos(JSONObject req, LocalDate today) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		return reply(0, "成功").put("birthCount", birthdays(m, days(req, "birthDay"), today).size())
				.put("creditCount", maturing(m, days(req, "financeDay"), today).size());
	}

	private static JSONObject customerCount(JSONObject req) throws JSONException {
		Manager m = byId(req);
		if (m == null) {
			return reply(1, "用户不存在");
		}
		return reply(0, "成功").put("count", customersOf(m).size());
	}

	private static JSONObject newVersion(JSONObject req) throws JSONException {
		JSONObject v = data.getJSONObject("newestVersion");
		boolean newer = v.getInt("versionCode") > req.optInt("versionCode", 0);
		return reply(0, newer ? "发现新版本" + v.getString("versionName") : "已是最新版本")
				.put("versionName", v.getString("versionName")).put("versionCode", v.getInt("versionCode"))
				.put("downloadUrl", v.getString("downloadUrl"));
	}

	private static String money(double yuan) {
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(yuan);
	}

	private static String rate(double percent) {
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(percent) + "%";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
