/*
 * Stand-in for the shop backend (not the real server): keeps users, tokens, categories, commodities,
 * orders and the newest version in memory, loaded from stubs/server/shop-data.json, and computes each
 * answer of the app's calls from them. ShopServer carries the HTTP; this class holds the rules.
 */
package shopstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class Shop {

	/** Commodities and orders per page; the app sends no page size. */
	static final int PAGE_SIZE = 10;
	static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";

	/** One HTTP answer. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** A refused call: success "0" with msg, and a code starting with "W" for a rejected token or signature. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final File file;
	ObjectNode data;
	/** token -> userName bound at login ("" before it). */
	private final Map<String, String> tokens = new HashMap<String, String>();
	final List<String> calls = new ArrayList<String>();
	/** The paths called over https (inside a CONNECT tunnel). */
	final List<String> httpsCalls = new ArrayList<String>();
	private String failPath, failMsg, answerPath;
	private JsonNode answerData;
	private int orderSeq;

	Shop(File file) {
		this.file = file;
		reset();
	}

	/** Reloads the data file; orders get their dates relative to today and their prices from the catalogue. */
	synchronized void reset() {
		try {
			data = (ObjectNode) mapper.readTree(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tokens.clear();
		calls.clear();
		httpsCalls.clear();
		failPath = null;
		answerPath = null;
		orderSeq = 1000;
		String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		for (JsonNode n : data.get("orders")) {
			ObjectNode o = (ObjectNode) n;
			String day = LocalDate.now().plusDays(o.path("day").asInt()).toString();
			o.put("orderTime", day + " " + time);
			ArrayNode items = mapper.createArrayNode();
			for (Iterator<Map.Entry<String, JsonNode>> it = o.get("items").getFields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				addItem(items, commodity(e.getKey()), e.getValue().asDouble());
			}
			o.put("items", items);
		}
	}

	synchronized void failNext(String path, String msg) {
		failPath = path;
		failMsg = msg;
	}

	synchronized void answerNext(String path, JsonNode data) {
		answerPath = path;
		answerData = data;
	}

	synchronized ObjectNode user(String userName) {
		for (JsonNode u : data.get("users")) {
			if (u.path("userName").asText().equals(userName)) {
				return (ObjectNode) u;
			}
		}
		return null;
	}

	synchronized List<ObjectNode> orders(String userName) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (JsonNode o : data.get("orders")) {
			if (o.path("userName").asText().equals(userName)) {
				list.add((ObjectNode) o);
			}
		}
		// newest first; within the same second the later order (higher id) first
		list.sort(Comparator.comparing((ObjectNode o) -> o.path("orderTime").asText())
				.thenComparing(o -> Integer.parseInt(o.path("orderId").asText())).reversed());
		return list;
	}

	/** Answers one request; host and path without port or query, query and body as sent. */
	synchronized Reply answer(String method, String host, String path, String query, byte[] body) {
		calls.add(path);
		if (failPath != null && path.endsWith(failPath)) {
			String msg = failMsg;
			failPath = null;
			if (msg == null) {
				return new Reply(500, "text/plain", "stub failure".getBytes(StandardCharsets.UTF_8));
			}
			return envelope(new Refusal("", msg), null, 1, false);
		}
		if (answerPath != null && path.endsWith(answerPath)) {
			answerPath = null;
			return ok(answerData);
		}
		if ("GET".equals(method) && isPicture("http://" + host + path)) {
			return new Reply(200, "image/png", png(path));
		}
		ObjectNode p = params(query, body);
		try {
			switch (path) {
			case "/v2/version/update":
				return ok(data.get("version"));
			case "/v2/auth/token": {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, "");
				ObjectNode t = mapper.createObjectNode();
				t.put("token", token);
				return ok(t);
			}
			case "/v2/login":
				return login(p);
			case "/v2/logout":
				signed(p, false);
				tokens.remove(p.path("token").asText());
				return ok(null);
			case "/v2/user/chgPwd":
				return changePassword(signed(p, true), p);
			case "/v2/store/info":
				return ok(publicUser(signed(p, true)));
			case "/v2/category/getCategory":
				signed(p, true);
				return ok(data.get("categories"));
			case "/v2/commodity/list":
				signed(p, true);
				return commodities(p);
			case "/v2/order/list":
				return orderList(signed(p, true), p);
			case "/v2/order/orderGoods": {
				ObjectNode o = order(signed(p, true), p);
				ObjectNode view = orderView(o);
				view.put("goods", goods(o, false));
				return ok(view);
			}
			case "/v2/order/againOrder":
			case "/v2/order/editOrder":
				return ok(goods(order(signed(p, true), p), true));
			case "/v2/order/saveOrder":
				return saveOrder(signed(p, true), p);
			case "/v2/order/updateOrder":
				return updateOrder(signed(p, true), p);
			default:
				return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Refusal r) {
			return envelope(r, null, 1, false);
		}
	}

	// ---- rules ----

	/** Checks token and signature; the token's user, or with needUser false null when the token is not yet bound. */
	private ObjectNode signed(ObjectNode p, boolean needUser) throws Refusal {
		String token = p.path("token").asText();
		if (token.isEmpty() || !tokens.containsKey(token)) {
			throw new Refusal("W001", "登录已失效，请重新登录");
		}
		if (!md5(token + SIGNATURE_KEY + p.path("timestamp").asText()).equals(p.path("signature").asText())) {
			throw new Refusal("W002", "签名错误，请重新登录");
		}
		ObjectNode user = user(tokens.get(token));
		if (user == null && needUser) {
			throw new Refusal("W003", "请先登录");
		}
		return user;
	}

	private Reply login(ObjectNode p) throws Refusal {
		signed(p, false);
		ObjectNode user = user(p.path("userName").asText());
		if (user == null || !user.path("password").asText().equals(p.path("password").asText())) {
			throw new Refusal("", "账号或密码错误");
		}
		tokens.put(p.path("token").asText(), user.path("userName").asText());
		return ok(publicUser(user));
	}

	private Reply changePassword(ObjectNode user, ObjectNode p) throws Refusal {
		if (!user.path("userName").asText().equals(p.path("userName").asText())) {
			throw new Refusal("", "账号不一致");
		}
		if (!user.path("password").asText().equals(p.path("password").asText())) {
			throw new Refusal("", "原始密码错误");
		}
		String newPassword = p.path("newPassword").asText();
		if (newPassword.isEmpty()) {
			throw new Refusal("", "新密码不能为空");
		}
		user.put("password", newPassword);
		user.put("modify", false);
		return ok(publicUser(user));
	}

	/** firstCategory (a category or its parent), keyWord in the name, activityType 1 = new products, then the page. */
	private Reply commodities(ObjectNode p) {
		String category = text(p, "firstCategory");
		String keyWord = text(p, "keyWord");
		boolean onlyNew = p.path("activityType").asInt() == 1;
		List<JsonNode> list = new ArrayList<JsonNode>();
		for (JsonNode c : data.get("commodities")) {
			String cat = c.path("categoryId").asText();
			if ((category.isEmpty() || category.equals(cat) || category.equals(parentOf(cat)))
					&& c.path("commodityName").asText().contains(keyWord)
					&& (!onlyNew || "01".equals(c.path("newProduct").asText()))) {
				list.add(c);
			}
		}
		return page(list, p);
	}

	private Reply orderList(ObjectNode user, ObjectNode p) {
		String start = text(p, "orderStartDate");
		String end = text(p, "orderEndDate");
		List<JsonNode> list = new ArrayList<JsonNode>();
		for (ObjectNode o : orders(user.path("userName").asText())) {
			String day = o.path("orderTime").asText().substring(0, 10);
			if ((start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0)) {
				list.add(orderView(o));
			}
		}
		return page(list, p);
	}

	private Reply saveOrder(ObjectNode user, ObjectNode p) throws Refusal {
		String userName = user.path("userName").asText();
		String orderToken = text(p, "orderToken");
		for (ObjectNode o : orders(userName)) {
			if (!orderToken.isEmpty() && orderToken.equals(o.path("orderToken").asText())) {
				return ok(publicUser(user)); // the same order sent again
			}
		}
		int left = user.path("maxOrderNumber").asInt();
		if (left == 0) {
			throw new Refusal("", "您今天的下单次数已经用完");
		}
		ArrayNode items = pricedItems(p);
		String date = text(p, "orderDate");
		if (date.isEmpty()) {
			date = LocalDate.now().toString();
		}
		ObjectNode o = ((ArrayNode) data.get("orders")).addObject();
		o.put("orderId", String.valueOf(++orderSeq));
		o.put("userName", userName);
		o.put("orderTime", date + " " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		o.put("orderType", 2);
		o.put("orderRemark", text(p, "orderRemark"));
		o.put("orderToken", orderToken);
		o.put("items", items);
		if (left > 0) {
			user.put("maxOrderNumber", left - 1);
		}
		return ok(publicUser(user));
	}

	private Reply updateOrder(ObjectNode user, ObjectNode p) throws Refusal {
		ObjectNode o = order(user, p);
		ArrayNode items = pricedItems(p);
		o.put("items", items);
		o.put("orderRemark", text(p, "orderRemark"));
		return ok(publicUser(user));
	}

	private ArrayNode pricedItems(ObjectNode p) throws Refusal {
		ArrayNode items = mapper.createArrayNode();
		for (JsonNode i : p.path("itemsList")) {
			ObjectNode c = commodity(i.path("productId").asText());
			if (c == null) {
				throw new Refusal("", "商品不存在：" + i.path("productId").asText());
			}
			double num = i.path("productNum").asDouble();
			if (num <= 0) {
				throw new Refusal("", "[" + c.path("commodityName").asText() + "] 购买数量必须大于0");
			}
			addItem(items, c, num);
		}
		if (items.size() == 0) {
			throw new Refusal("", "订单中没有商品");
		}
		return items;
	}

	private ObjectNode order(ObjectNode user, ObjectNode p) throws Refusal {
		for (ObjectNode o : orders(user.path("userName").asText())) {
			if (o.path("orderId").asText().equals(text(p, "orderId"))) {
				return o;
			}
		}
		throw new Refusal("", "订单不存在");
	}

	/** The order's commodities; again = at today's catalogue price, else at the ordered price. */
	private ArrayNode goods(ObjectNode order, boolean again) {
		ArrayNode goods = mapper.createArrayNode();
		for (JsonNode i : order.get("items")) {
			ObjectNode c = goods.addObject();
			c.putAll(commodity(i.path("commodityId").asText()));
			c.put("commodityNumber", i.path("num").asDouble());
			if (i.has("commodityType")) { // a gift (2) or allocation (3) line of the order
				c.put("commodityType", i.get("commodityType").asInt());
			}
			if (!again) {
				c.put("commodityPrice", i.path("price").asDouble());
			}
		}
		return goods;
	}

	/** Order fields the app reads; the tag is computed by the app itself. */
	private ObjectNode orderView(ObjectNode o) {
		ObjectNode v = mapper.createObjectNode();
		v.put("orderId", o.path("orderId").asText());
		v.put("orderCode", "DD" + o.path("orderTime").asText().substring(0, 10).replace("-", "")
				+ String.format("%04d", o.path("orderId").asInt()));
		v.put("orderTime", o.path("orderTime").asText());
		v.put("orderAmount", amount((ArrayNode) o.get("items")));
		v.put("orderRemark", o.path("orderRemark").asText());
		v.put("orderType", o.path("orderType").asInt());
		v.put("commodityCount", String.valueOf(o.get("items").size()));
		v.put("tag", 0);
		return v;
	}

	// ---- data helpers ----

	private void addItem(ArrayNode items, ObjectNode c, double num) {
		ObjectNode i = items.addObject();
		i.put("commodityId", c.path("commodityId").asText());
		i.put("num", num);
		i.put("price", c.path("commodityPrice").asDouble());
	}

	private static double amount(ArrayNode items) {
		double sum = 0;
		for (JsonNode i : items) {
			sum += i.path("num").asDouble() * i.path("price").asDouble();
		}
		return round(sum);
	}

	private static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private ObjectNode commodity(String id) {
		for (JsonNode c : data.get("commodities")) {
			if (c.path("commodityId").asText().equals(id)) {
				return (ObjectNode) c;
			}
		}
		return null;
	}

	private String parentOf(String categoryId) {
		for (JsonNode g : data.get("categories")) {
			for (JsonNode c : g.path("childCategory")) {
				if (c.path("categoryId").asText().equals(categoryId)) {
					return g.path("categoryId").asText();
				}
			}
		}
		return "";
	}

	private boolean isPicture(String url) {
		for (JsonNode c : data.get("commodities")) {
			for (JsonNode pic : c.path("commoditySmallPic")) {
				if (pic.asText().equals(url)) {
					return true;
				}
			}
			for (JsonNode pic : c.path("commodityBigPic")) {
				if (pic.asText().equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The user without the password. */
	private ObjectNode publicUser(ObjectNode user) {
		ObjectNode u = mapper.createObjectNode();
		u.putAll(user);
		u.remove("password");
		return u;
	}

	// ---- envelope, parameters, placeholder picture ----

	private Reply page(List<JsonNode> list, ObjectNode p) {
		int page = Math.max(1, p.path("currentPage").asInt(1));
		ArrayNode rows = mapper.createArrayNode();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
			rows.add(list.get(i));
		}
		return envelope(null, rows, page, page * PAGE_SIZE < list.size());
	}

	private Reply ok(JsonNode payload) {
		return envelope(null, payload, 1, false);
	}

	private Reply envelope(Refusal refusal, JsonNode payload, int page, boolean hasNextPage) {
		ObjectNode env = mapper.createObjectNode();
		ObjectNode result = env.putObject("result");
		result.put("success", refusal == null ? "1" : "0");
		result.put("msg", refusal == null ? "" : refusal.getMessage());
		result.put("code", refusal == null ? "" : refusal.code);
		if (payload != null) {
			env.put("data", payload);
		}
		ObjectNode more = env.putObject("morePage");
		more.put("currentPage", page);
		more.put("hasNextPage", hasNextPage);
		try {
			return new Reply(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(env));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Query fields, then the body: a JSON object (the app's way) or form fields. */
	private ObjectNode params(String query, byte[] body) {
		ObjectNode p = mapper.createObjectNode();
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			try {
				p.putAll((ObjectNode) mapper.readTree(text));
			} catch (IOException e) {
				// an unreadable body carries no fields
			}
			text = "";
		}
		for (String part : ((query == null ? "" : query) + "&" + text).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** A text field; JSON null and "null" count as absent. */
	private static String text(ObjectNode p, String name) {
		JsonNode n = p.path(name);
		return n.isMissingNode() || n.isNull() || "null".equals(n.asText()) ? "" : n.asText();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small solid square, its colour taken from the picture's path. */
	private static byte[] png(String path) {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
