/*
 * Stand-in for the chat servers (main chat server and message centre): their data and the rules
 * they answer by. The accounts, file types, system messages, cities, products and time-axis
 * entries come from stubs/chat-data.txt; what the clients add (messages kept for a recipient until
 * its receipt, stored files, CRM filings, bank cards, trade passwords, orders) is kept in memory.
 */
package stubs.chat;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

class ChatData {

	static final class Account {
		final String name, password, display;
		final int type;
		final long id;
		/** the session id of the last login, main connection and message-centre connection */
		String sessionId;
		IoSession main, centre;
		final List<String> sysMessages = new ArrayList<String>();
		final List<Card> cards = new ArrayList<Card>();
		/** time axis, oldest first: { text, time } */
		final List<String[]> axis = new ArrayList<String[]>();
		String tradePassword;

		Account(String[] f) {
			name = f[1];
			password = f[2];
			type = Integer.parseInt(f[3]);
			id = Long.parseLong(f[4]);
			display = f[5];
		}
	}

	/** a text or a file message, kept until its recipient's receipt */
	static final class Message {
		final long id, time;
		final String from, fromName, to;
		final String text;
		final StoredFile file;

		Message(long id, String from, String fromName, String to, String text, StoredFile file) {
			this.id = id;
			this.from = from;
			this.fromName = fromName;
			this.to = to;
			this.text = text;
			this.file = file;
			this.time = System.currentTimeMillis();
		}
	}

	static final class StoredFile {
		final long id;
		final String from, fromName, to;
		final int fileType;
		/** null until the upload has come */
		byte[] bytes;

		StoredFile(long id, String from, String fromName, String to, int fileType) {
			this.id = id;
			this.from = from;
			this.fromName = fromName;
			this.to = to;
			this.fileType = fileType;
		}
	}

	static final class Card {
		final long id;
		final String cardNum, openName, bankName, branchName, cityId, phone;

		Card(long id, String[] f) {
			this.id = id;
			cardNum = f[0];
			openName = f[1];
			bankName = f[2];
			branchName = f[3];
			cityId = f[4];
			phone = f[5];
		}
	}

	static final class City {
		final String id, name;
		final List<City> children = new ArrayList<City>();

		City(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Order {
		final long id;
		final String user, productName;
		final BigDecimal amount;
		boolean paid;

		Order(long id, String user, String productName, BigDecimal amount) {
			this.id = id;
			this.user = user;
			this.productName = productName;
			this.amount = amount;
		}
	}

	/** result of a request that may be refused: ok 0 with a comment, or 1 with the reason */
	static final class Answer {
		final int ok;
		final String comment;

		Answer(int ok, String comment) {
			this.ok = ok;
			this.comment = comment;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** file type id -> name */
	final Map<Long, String> fileTypes = new LinkedHashMap<Long, String>();
	final List<City> provinces = new ArrayList<City>();
	private final Map<String, City> cities = new LinkedHashMap<String, City>();
	/** product id -> { least amount, name } */
	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	private final List<Message> kept = new ArrayList<Message>();
	private final Map<Long, StoredFile> files = new LinkedHashMap<Long, StoredFile>();
	private final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
	/** CRM filings: { user, customer, file id, type name } */
	final List<String[]> filings = new ArrayList<String[]>();
	private long lastId = 0;

	ChatData(File dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String kind = line.split(" ", 2)[0];
			if (kind.equals("account")) {
				Account a = new Account(line.split(" ", 6));
				accounts.put(a.name, a);
			} else if (kind.equals("filetype")) {
				String[] f = line.split(" ", 3);
				fileTypes.put(Long.parseLong(f[1]), f[2]);
			} else if (kind.equals("sysmsg")) {
				String[] f = line.split(" ", 3);
				accounts.get(f[1]).sysMessages.add(f[2]);
			} else if (kind.equals("city")) {
				String[] f = line.split(" ", 4);
				City c = new City(f[1], f[3]);
				cities.put(c.id, c);
				(f[2].equals("-") ? provinces : cities.get(f[2]).children).add(c);
			} else if (kind.equals("product")) {
				String[] f = line.split(" ", 4);
				products.put(f[1], new String[] { f[2], f[3] });
			} else if (kind.equals("axis")) {
				String[] f = line.split(" ", 5);
				accounts.get(f[1]).axis.add(new String[] { f[4], f[2] + " " + f[3] });
			} else {
				throw new IOException("unknown record: " + line);
			}
		}
	}

	synchronized long nextId() {
		return ++lastId;
	}

	// ---- login --------------------------------------------------------------------------------

	/** null when the login is right, otherwise the reason it is refused */
	synchronized String refuseLogin(int type, String user, String password) {
		Account a = accounts.get(user);
		if (a == null) {
			return "账号不存在";
		}
		if (!a.password.equals(password)) {
			return "密码错误";
		}
		if (a.type != type) {
			return "账号类型不符";
		}
		return null;
	}

	synchronized String newSessionId(String user) {
		Account a = accounts.get(user);
		a.sessionId = UUID.randomUUID().toString().replace("-", "");
		return a.sessionId;
	}

	// ---- chat ---------------------------------------------------------------------------------

	synchronized Message keep(String from, String fromName, String to, String text, StoredFile file) {
		Message m = new Message(nextId(), from, fromName.isEmpty() ? accounts.get(from).display : fromName, to, text, file);
		kept.add(m);
		return m;
	}

	/** kept messages for a user: sender -> messages, in the order they came */
	synchronized Map<String, List<Message>> keptFor(String user) {
		Map<String, List<Message>> bySender = new LinkedHashMap<String, List<Message>>();
		for (Message m : kept) {
			if (m.to.equals(user)) {
				if (!bySender.containsKey(m.from)) {
					bySender.put(m.from, new ArrayList<Message>());
				}
				bySender.get(m.from).add(m);
			}
		}
		return bySender;
	}

	/** a receipt: the message is dropped when it is the user's */
	synchronized boolean receipt(String user, long id) {
		for (Message m : kept) {
			if (m.id == id && m.to.equals(user)) {
				return kept.remove(m);
			}
		}
		return false;
	}

	synchronized StoredFile announceFile(String from, String fromName, String to, int fileType) {
		StoredFile f = new StoredFile(nextId(), from, fromName, to, fileType);
		files.put(f.id, f);
		return f;
	}

	synchronized StoredFile file(long id) {
		return files.get(id);
	}

	/** files a stored file for a customer under a CRM file type */
	synchronized Answer fileToCrm(String user, long fileId, long typeId, String customer) {
		StoredFile f = files.get(fileId);
		if (f == null || f.bytes == null) {
			return new Answer(1, "文件不存在");
		}
		String typeName = fileTypes.get(typeId);
		if (typeName == null) {
			return new Answer(1, "文件类型不存在");
		}
		filings.add(new String[] { user, customer, String.valueOf(fileId), typeName });
		return new Answer(0, "已归档为" + typeName);
	}

	// ---- a customer's own calls ---------------------------------------------------------------

	private void axis(Account a, String text) {
		a.axis.add(new String[] { text, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
	}

	/** a page (from 1) of the time axis, newest first */
	synchronized List<String[]> axisPage(String user, int page, int pageSize) {
		List<String[]> all = new ArrayList<String[]>(accounts.get(user).axis);
		java.util.Collections.reverse(all);
		int from = Math.max(page - 1, 0) * Math.max(pageSize, 0);
		return from >= all.size() ? new ArrayList<String[]>() : all.subList(from, Math.min(all.size(), from + pageSize));
	}

	/** f: card number, open name, bank, branch, city id, phone */
	synchronized Answer addCard(String user, String[] f) {
		Account a = accounts.get(user);
		if (!f[0].matches("\\d{16,19}")) {
			return new Answer(1, "银行卡号格式不正确");
		}
		if (!cities.containsKey(f[4])) {
			return new Answer(1, "开户城市不存在");
		}
		if (!f[5].matches("1\\d{10}")) {
			return new Answer(1, "手机号格式不正确");
		}
		for (Card c : a.cards) {
			if (c.cardNum.equals(f[0])) {
				return new Answer(1, "该银行卡已绑定");
			}
		}
		Card card = new Card(nextId(), f);
		a.cards.add(card);
		axis(a, "绑定银行卡 " + card.bankName + " 尾号" + tail(card));
		return new Answer(0, String.valueOf(card.id));
	}

	synchronized Answer setTradePassword(String user, String password, String code) {
		Account a = accounts.get(user);
		if (a.tradePassword != null) {
			return new Answer(1, "交易密码已设置");
		}
		if (!code.matches("\\d{6}")) {
			return new Answer(1, "验证码格式不正确");
		}
		if (!password.matches("\\d{6}")) {
			return new Answer(1, "交易密码须为6位数字");
		}
		a.tradePassword = password;
		axis(a, "设置交易密码");
		return new Answer(0, "交易密码设置成功");
	}

	synchronized Answer changeTradePassword(String user, String oldPassword, String newPassword) {
		Account a = accounts.get(user);
		if (a.tradePassword == null) {
			return new Answer(1, "尚未设置交易密码");
		}
		if (!a.tradePassword.equals(oldPassword)) {
			return new Answer(1, "原交易密码错误");
		}
		if (!newPassword.matches("\\d{6}")) {
			return new Answer(1, "交易密码须为6位数字");
		}
		a.tradePassword = newPassword;
		axis(a, "修改交易密码");
		return new Answer(0, "交易密码修改成功");
	}

	synchronized Answer applyBuy(String user, String productId, String amount) {
		String[] product = products.get(productId);
		if (product == null) {
			return new Answer(1, "产品不存在");
		}
		if (!amount.matches("\\d+(\\.\\d{1,2})?")) {
			return new Answer(1, "金额格式不正确");
		}
		BigDecimal money = new BigDecimal(amount);
		if (money.compareTo(new BigDecimal(product[0])) < 0) {
			return new Answer(1, "起购金额为" + product[0] + "元");
		}
		Order o = new Order(nextId(), user, product[1], money);
		orders.put(o.id, o);
		axis(accounts.get(user), "申请购买 " + o.productName + " " + o.amount + "元");
		return new Answer(0, String.valueOf(o.id));
	}

	synchronized Answer pay(String user, long orderId, long cardId, String password) {
		Account a = accounts.get(user);
		Order o = orders.get(orderId);
		if (o == null || !o.user.equals(user)) {
			return new Answer(1, "订单不存在");
		}
		if (o.paid) {
			return new Answer(1, "订单已支付");
		}
		Card card = null;
		for (Card c : a.cards) {
			if (c.id == cardId) {
				card = c;
			}
		}
		if (card == null) {
			return new Answer(1, "银行卡不存在");
		}
		if (a.tradePassword == null) {
			return new Answer(1, "尚未设置交易密码");
		}
		if (!a.tradePassword.equals(password)) {
			return new Answer(1, "交易密码错误");
		}
		o.paid = true;
		axis(a, "支付 " + o.productName + " " + o.amount + "元 银行卡尾号" + tail(card));
		return new Answer(0, String.valueOf(o.id));
	}

	private static String tail(Card c) {
		return c.cardNum.substring(c.cardNum.length() - 4);
	}
}
