/*
 * ShopServer: a small stand-in for the app's shop server, for tests and local runs. It holds its state in memory,
 * loaded from a seed file (stubs/seed.txt, whose header describes the line format). It answers every request the
 * app's code makes, in the formats that code parses, computing each reply from that state.
 *
 * Run by hand from the repo root:   java stubs/ShopServer.java PORT [SEED]      (PORT 0 = a free port)
 * Run from tests:                   ShopServer s = ShopServer.start(0); ... s.url() ... s.stop();
 * With the system property normebex.server set to url(), the app's Func sends every request here. The server
 * dispatches on path and action only, whatever the Host header; it binds to 127.0.0.1 and sends no SMS: it prints
 * the code and keeps it in smsCodes. Tests read the public state below (synchronize on the server while reading).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import java.util.stream.Collectors;

public final class ShopServer {
	public static final Path SEED = Path.of("stubs", "seed.txt");
	/** Word in new_check_shipment_scan replies for a cancelled order; R.string.canceled must be this text. */
	public static final String CANCELED = "canceled";
	/** Settings sent in the data reply, in this order (cdate is the server's date, not a setting). */
	static final List<String> DATA_SETTINGS = List.of("moni", "card_number", "account_name", "account_number",
			"telegram", "instagram", "site_work_status", "order_limit", "phone", "mobile", "kaliteh");
	static final int PRICE_VALID_DAYS = 3, PLACED = 3, RECEIPT = 4, CANCELLED = 10;

	public record Named(int kindex, String name) {}
	public record Location(int kindex, String name, int price) {}
	public record State(String name, List<String> cities) {}
	public record News(int kindex, String kind, int sortIndex, int sublist, int likeCount, String note, String smalldes,
	                   String data, List<String> images, String des) {}
	public record Postal(int kindex, String owner, String postalCode, String postal, String phone, int state, int citi,
	                     String postalSecond, String allei, String pelak, int location) {
		Postal withOwner(String o) {
			return new Postal(kindex, o, postalCode, postal, phone, state, citi, postalSecond, allei, pelak, location);
		}
	}
	public record Pending(String name, String mobile, String code, String smsCode) {}
	public record GoodNeed(String owner, int good, String time) {}
	public record Payment(int code, String owner, int price, String des, int account, String date) {}
	public record DebugLog(String passwordCode, String title, String description) {}
	public record ShipmentCheck(int examinIndex, List<String> items, String reply) {}

	public static final class Good {
		public int kindex, sublist, material, price, discount, existsLimit, isExists, unit, kalitehIndex, sellCount,
				isNew, likes;
		public double dcount;
		public String name;
		public List<String> images;

		/** Unit price after the discount, as the client computes it (C.java:235). */
		public int finalPrice() { return price - (int) Math.floor(price * (double) discount / 100); }
		public boolean sellable() { return isExists == 1 && dcount > existsLimit; }
	}

	public static final class User {
		public String mobile, password, name, email, visitorCode;
		public int canSendSms;
	}

	/** A password_code token: its user's mobile once signed in (null for a guest) and a pending SMS sign-in. */
	public static final class Session {
		public String mobile;
		public Pending pending;
	}

	public static final class Order {
		public int code, status, shipmentKind, branch, postal, location, shipment, percent, codePrice;
		public String owner, cdate, priceEndDate, des;
	}

	/** A basket row; owner is the user's mobile, or the token of a guest. code 0 = the owner's open cart. */
	public static final class Row {
		public int kindex, code, good, unit, price, discount, echantillon;
		public double dcountUser, dcount;
		public String owner, comment;

		public double qty() { return dcount != 0 ? dcount : dcountUser; }
		public double sum() { return Math.round((price - Math.floor(price * (double) discount / 100)) * qty()); }
	}

	public static final class Roll {
		public String serial;
		public int good;
		public double length;
	}

	public static final class Qc {
		public String barcode, serial, name;
		public boolean scanned;
	}

	public final Map<String, String> settings = new LinkedHashMap<>();
	public final List<State> states = new ArrayList<>();
	public final Map<Integer, Named> sublists = new LinkedHashMap<>(), materials = new LinkedHashMap<>(),
			branches = new LinkedHashMap<>();
	public final Map<Integer, Location> locations = new LinkedHashMap<>();
	public final Map<Integer, Good> goods = new LinkedHashMap<>();
	public final Map<Integer, News> news = new LinkedHashMap<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	/** The last SMS code issued per mobile. */
	public final Map<String, String> smsCodes = new LinkedHashMap<>();
	public final Map<Integer, Postal> postals = new LinkedHashMap<>();
	public final Map<Integer, Order> orders = new LinkedHashMap<>();
	public final Map<Integer, Row> rows = new LinkedHashMap<>();
	public final List<GoodNeed> goodNeeds = new ArrayList<>();
	/** Visit counts by "kind:kindex", e.g. "good:101". */
	public final Map<String, Integer> visits = new LinkedHashMap<>();
	public final List<Payment> payments = new ArrayList<>();
	public final List<DebugLog> debugLogs = new ArrayList<>();
	public final Set<Integer> cutters = new LinkedHashSet<>(), devices = new LinkedHashSet<>(),
			drivers = new LinkedHashSet<>(), tadbirList = new LinkedHashSet<>();
	public final List<Roll> rolls = new ArrayList<>();
	public final Map<String, Qc> qc = new LinkedHashMap<>();
	/** Basket row kindex -> cutter, order code -> device, basket row kindex -> driver. */
	public final Map<Integer, Integer> cutterOf = new LinkedHashMap<>(), deviceOf = new LinkedHashMap<>(),
			driverOf = new LinkedHashMap<>();
	public final List<ShipmentCheck> shipmentChecks = new ArrayList<>();

	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public static ShopServer start(int port) { return start(port, SEED); }

	public static ShopServer start(int port, Path seed) {
		ShopServer s = new ShopServer();
		try {
			s.load(seed);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }
	public String url() { return "http://127.0.0.1:" + port(); }
	public void stop() { http.stop(0); }

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: java stubs/ShopServer.java PORT [SEED]");
			System.exit(2);
		}
		Path seed = args.length > 1 ? Path.of(args[1]) : SEED;
		ShopServer s = start(Integer.parseInt(args[0]), seed);
		System.out.println("ShopServer listening on " + s.url() + " (seed " + seed + ")");
	}

	// ---------------------------------------------------------------------------------------------- seed

	private void load(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("~", -1);
			switch (f[0]) {
				case "setting" -> settings.put(f[1], f[2]);
				case "state" -> states.add(new State(f[1], List.of(Arrays.copyOfRange(f, 2, f.length))));
				case "sublist" -> sublists.put(n(f[1]), new Named(n(f[1]), f[2]));
				case "material" -> materials.put(n(f[1]), new Named(n(f[1]), f[2]));
				case "branch" -> branches.put(n(f[1]), new Named(n(f[1]), f[2]));
				case "location" -> locations.put(n(f[1]), new Location(n(f[1]), f[2], n(f[3])));
				case "good" -> {
					Good g = new Good();
					g.kindex = n(f[1]); g.name = f[2]; g.sublist = n(f[3]); g.material = n(f[4]); g.price = n(f[5]);
					g.discount = n(f[6]); g.dcount = d(f[7]); g.existsLimit = n(f[8]); g.isExists = n(f[9]);
					g.unit = n(f[10]); g.kalitehIndex = n(f[11]); g.sellCount = n(f[12]); g.isNew = n(f[13]);
					g.images = list(f[14]);
					goods.put(g.kindex, g);
				}
				case "news" -> news.put(n(f[1]), new News(n(f[1]), f[2], n(f[3]), n(f[4]), n(f[5]), f[6], f[7], f[8],
						list(f[9]), f[10].replace("::", "\n")));
				case "user" -> {
					User u = new User();
					u.mobile = f[1]; u.password = f[2]; u.name = f[3]; u.email = f[4]; u.canSendSms = n(f[5]);
					u.visitorCode = f[6];
					users.put(u.mobile, u);
				}
				case "postal" -> postals.put(n(f[1]),
						new Postal(n(f[1]), f[2], f[3], f[4], f[5], n(f[6]), n(f[7]), f[8], f[9], f[10], n(f[11])));
				case "order" -> {
					Order o = new Order();
					o.code = n(f[1]); o.owner = f[2]; o.status = n(f[3]); o.shipmentKind = n(f[4]); o.branch = n(f[5]);
					o.postal = n(f[6]); o.location = n(f[7]); o.shipment = n(f[8]); o.percent = n(f[9]);
					o.codePrice = n(f[10]); o.cdate = f[11]; o.priceEndDate = f[12]; o.des = f[13].replace("::", "\n");
					orders.put(o.code, o);
				}
				case "row" -> {
					Row r = new Row();
					r.kindex = n(f[1]); r.owner = f[2]; r.code = n(f[3]); r.good = n(f[4]); r.dcountUser = d(f[5]);
					r.dcount = d(f[6]); r.unit = n(f[7]); r.price = n(f[8]); r.discount = n(f[9]);
					r.echantillon = n(f[10]); r.comment = f[11];
					rows.put(r.kindex, r);
				}
				case "cutter" -> cutters.add(n(f[1]));
				case "device" -> devices.add(n(f[1]));
				case "driver" -> drivers.add(n(f[1]));
				case "roll" -> {
					Roll r = new Roll();
					r.serial = f[1]; r.good = n(f[2]); r.length = d(f[3]);
					rolls.add(r);
				}
				case "qc" -> {
					Qc q = new Qc();
					q.barcode = f[1]; q.serial = f[2]; q.name = f[3];
					qc.put(q.barcode, q);
				}
				default -> throw new IllegalArgumentException("seed: unknown record: " + line);
			}
		}
	}

	private static List<String> list(String s) {
		return s.isEmpty() ? List.of() : List.of(s.split(","));
	}

	// ---------------------------------------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			int status = 200;
			String type = "text/plain; charset=utf-8";
			byte[] body;
			synchronized (this) {
				String path = ex.getRequestURI().getPath();
				if (path.startsWith("/images/")) {
					body = image(path);
					if (body == null) { status = 404; body = new byte[0]; } else type = "image/png";
				} else {
					String reply;
					try {
						reply = dispatch(path, form(ex));
						if (reply == null) { status = 404; reply = "not_found"; }
					} catch (RuntimeException e) {
						status = 400;
						reply = "error";
					}
					body = reply.getBytes(StandardCharsets.UTF_8);
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	/** The query and the url-encoded body, decoded as UTF-8; a repeated name keeps its last value. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return f;
	}

	private String dispatch(String path, Map<String, String> f) {
		String action = f.getOrDefault("action", "");
		return switch (path) {
			case "/admin/server" -> switch (action) {
				case "password_code" -> "password_code~" + newSession(null);
				case "data" -> data(f);
				case "news" -> news(f);
				case "good" -> goods.isEmpty() ? "ok"
						: goods.values().stream().map(ShopServer::goodLine).collect(Collectors.joining("\n"));
				case "basket" -> basket(f);
				case "detail" -> detail(f);
				case "like", "dislike" -> like(f, action.equals("like") ? 1 : -1);
				case "visit" -> visit(f);
				case "save_data" -> saveData(f);
				case "set_mobile" -> setMobile(f);
				case "check_received_sms" -> checkSms(f);
				case "signin" -> signin(f);
				case "set_cutter" -> setCutter(f);
				case "new_check_shipment_scan" -> checkShipment(f);
				case "set_device" -> setDevice(f);
				case "set_tadbir_list" -> setTadbir(f);
				case "set_driver" -> setDriver(f);
				case "set_qc_status" -> setQc(f);
				default -> null;
			};
			case "/admin/basket_home" -> switch (action) {
				case "good_need" -> goodNeed(f);
				case "delete_index" -> deleteRow(f);
				case "end" -> end(f);
				case "" -> f.containsKey("good_index") || f.containsKey("basket_index") ? addOrUpdate(f) : null;
				default -> null;
			};
			case "/admin/archive_home" -> switch (action) {
				case "delete" -> cancelOrder(f);
				case "variz" -> receipt(f);
				default -> null;
			};
			case "/admin/postal_home" -> action.equals("variz") ? addPostal(f) : null;
			case "/debug.php" -> {
				if (!action.equals("debug")) yield null;
				debugLogs.add(new DebugLog(f.getOrDefault("password_code", ""), f.getOrDefault("title", ""),
						f.getOrDefault("description", "")));
				yield "ok";
			}
			default -> null;
		};
	}

	/** A small solid-colour PNG for an image name the goods or news hold, null for any other. */
	private byte[] image(String path) throws IOException {
		String[] p = path.split("/", 4);  // "", "images", kind, name
		if (p.length < 4) return null;
		String name = p[3];
		boolean known = switch (p[2]) {
			case "good" -> goods.values().stream().anyMatch(g -> g.images.contains(name));
			case "news" -> news.values().stream().anyMatch(n -> n.images().contains(name));
			default -> false;
		};
		if (!known) return null;
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
		for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------- accounts

	private String newSession(String mobile) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String token = HexFormat.of().formatHex(b);
		Session s = new Session();
		s.mobile = mobile;
		sessions.put(token, s);
		return token;
	}

	/** Who a token's basket and addresses belong to: the signed-in user's mobile, else the guest token itself. */
	private String owner(Map<String, String> f) {
		String token = f.getOrDefault("password_code", "");
		Session s = sessions.get(token);
		if (s != null && s.mobile != null) return s.mobile;
		return token.isEmpty() ? null : token;
	}

	private User user(Map<String, String> f) {
		Session s = sessions.get(f.getOrDefault("password_code", ""));
		return s == null || s.mobile == null ? null : users.get(s.mobile);
	}

	private static String signedIn(User u, String token) {
		return line("ok", u.name, u.mobile, token, u.email, u.canSendSms);
	}

	private String signin(Map<String, String> f) {
		String mobile = f.getOrDefault("mobile", "");
		User u = users.get(mobile);
		if (u == null || !u.password.equals(f.getOrDefault("password", ""))) return "invalid.user";
		if (!f.getOrDefault("code", "").isBlank()) u.visitorCode = clean(f.get("code"));
		return signedIn(u, newSession(u.mobile));
	}

	private String setMobile(Map<String, String> f) {
		String mobile = f.getOrDefault("mobile", ""), name = clean(f.getOrDefault("name", ""));
		if (!mobile.matches("\\d{11}") || name.isBlank()) return "error";
		String sms = String.valueOf(1000 + random.nextInt(9000));
		Session s = sessions.computeIfAbsent(f.getOrDefault("password_code", ""), k -> new Session());
		s.pending = new Pending(name, mobile, clean(f.getOrDefault("code", "")), sms);
		smsCodes.put(mobile, sms);
		System.out.println("ShopServer: SMS code for " + mobile + ": " + sms);
		return "ok";
	}

	/**
	 * Signs the token in as the pending mobile; a new user gets the SMS code as password. A guest's cart, orders and
	 * addresses move to the user. An empty token gets a new one.
	 */
	private String checkSms(Map<String, String> f) {
		String token = f.getOrDefault("password_code", "");
		Session s = sessions.get(token);
		if (s == null || s.pending == null || !s.pending.smsCode().equals(f.get("sms_code")))
			return "invealid.sms_code";
		Pending p = s.pending;
		s.pending = null;
		User u = users.computeIfAbsent(p.mobile(), m -> {
			User n = new User();
			n.mobile = m; n.password = p.smsCode(); n.name = p.name(); n.email = ""; n.visitorCode = "";
			n.canSendSms = 1;
			return n;
		});
		if (!p.code().isBlank()) u.visitorCode = p.code();
		if (token.isEmpty()) return signedIn(u, newSession(u.mobile));
		if (s.mobile == null) {
			rows.values().stream().filter(r -> token.equals(r.owner)).forEach(r -> r.owner = u.mobile);
			orders.values().stream().filter(o -> token.equals(o.owner)).forEach(o -> o.owner = u.mobile);
			postals.replaceAll((k, a) -> token.equals(a.owner()) ? a.withOwner(u.mobile) : a);
		}
		s.mobile = u.mobile;
		return signedIn(u, token);
	}

	private String saveData(Map<String, String> f) {
		User u = user(f);
		String name = clean(f.getOrDefault("name", ""));
		if (u == null || name.isBlank()) return "error";
		u.name = name;
		u.email = clean(f.getOrDefault("email", ""));
		u.canSendSms = "1".equals(f.get("can_send_sms")) ? 1 : 0;
		return "ok";
	}

	// ---------------------------------------------------------------------------------------------- catalogue

	private String data(Map<String, String> f) {
		List<String> out = new ArrayList<>();
		for (String k : DATA_SETTINGS) {
			String v = clean(settings.getOrDefault(k, ""));
			if (!v.isEmpty()) out.add(line(k, v));
		}
		out.add(line("cdate", now(0).substring(0, 10)));
		User u = user(f);
		if (u != null) {
			if (!u.name.isEmpty()) out.add(line("name", u.name));
			if (!u.email.isEmpty()) out.add(line("email", u.email));
			out.add(line("can_send_sms", u.canSendSms));
		}
		for (State s : states) {
			List<String> l = new ArrayList<>(List.of("state", s.name()));
			l.addAll(s.cities());
			out.add(String.join("~", l));
		}
		out.add("is_new_data~1");
		out.add("is_new_good~1");
		sublists.values().forEach(n -> out.add(line("sublist", n.name(), n.kindex())));
		branches.values().forEach(n -> out.add(line("branch", n.name(), n.kindex())));
		materials.values().forEach(n -> out.add(line("material", n.name(), n.kindex())));
		locations.values().forEach(l -> out.add(line("location", l.name(), l.price(), l.kindex())));
		String owner = owner(f);
		postals.values().stream().filter(p -> p.owner().equals(owner)).forEach(p -> out.add(line("postal",
				p.postalCode(), p.postal(), p.phone(), p.state(), p.citi(), p.postalSecond(), p.allei(), p.pelak(),
				p.location(), p.kindex())));
		return String.join("\n", out);
	}

	private String news(Map<String, String> f) {
		if (f.containsKey("kindex")) {
			News n = news.get(toInt(f.get("kindex")));
			return n == null ? "not_found" : newsLine(n);
		}
		String kind = f.get("kind");
		String out = news.values().stream().filter(n -> kind == null || n.kind().equals(kind))
				.sorted(Comparator.comparingInt(News::sortIndex).thenComparingInt(News::kindex))
				.map(ShopServer::newsLine).collect(Collectors.joining("\n"));
		return out.isEmpty() ? "ok" : out;
	}

	private static String newsLine(News n) {
		return line("news", clean(n.note()), enc(n.des()), img(n.images(), 0), clean(n.smalldes()), n.sortIndex(),
				n.kind(), n.sublist(), img(n.images(), 1), img(n.images(), 2), img(n.images(), 3), img(n.images(), 4),
				img(n.images(), 5), img(n.images(), 6), img(n.images(), 7), img(n.images(), 8), n.likeCount(),
				enc(n.data()), n.kindex());
	}

	private static String goodLine(Good g) {
		return line("good", g.existsLimit, clean(g.name), img(g.images, 0), img(g.images, 1), img(g.images, 2),
				img(g.images, 3), img(g.images, 4), img(g.images, 5), img(g.images, 6), img(g.images, 7),
				img(g.images, 8), num(g.dcount), g.sublist, g.price, g.isExists, g.material, g.kalitehIndex, g.discount,
				g.unit, g.sellCount, g.isNew, g.kindex);
	}

	private String detail(Map<String, String> f) {
		Good g = goods.get(toInt(f.get("kindex")));
		if (g == null) return "not_found";
		String stock = g.sellable() ? num(g.dcount) : "0";
		return line("good", clean(g.name), money(g.finalPrice()) + " " + settings.getOrDefault("moni", "") + " - "
				+ stock);
	}

	private String like(Map<String, String> f, int delta) {
		Good g = goods.get(toInt(f.get("kindex")));
		if (g == null) return "error";
		g.likes = Math.max(0, g.likes + delta);
		return "ok";
	}

	private String visit(Map<String, String> f) {
		String kind = f.getOrDefault("kind", "");
		int kindex = toInt(f.get("kindex"));
		if (!kind.equals("good") || !goods.containsKey(kindex)) return "error";
		visits.merge(kind + ":" + kindex, 1, Integer::sum);
		return "ok";
	}

	private String goodNeed(Map<String, String> f) {
		String owner = owner(f);
		int good = toInt(f.get("good_index"));
		if (owner == null || !goods.containsKey(good)) return "error";
		goodNeeds.add(new GoodNeed(owner, good, now(0)));
		return "ok";
	}

	// ---------------------------------------------------------------------------------------------- basket

	private String basket(Map<String, String> f) {
		String owner = owner(f);
		String out = rows.values().stream().filter(r -> r.owner.equals(owner)).map(this::basketLine)
				.collect(Collectors.joining("\n"));
		return out.isEmpty() ? "ok" : out;
	}

	/** One basket row with its order's header (zeros and blanks for the open cart). */
	private String basketLine(Row r) {
		Order o = r.code == 0 ? null : orders.get(r.code);
		String head = o == null
				? line(0, 0, 0, 0, "", 0, 0, "", "", 0, 0, num(total(r.owner, 0)))
				: line(o.shipmentKind, o.branch, o.shipment, o.percent, o.priceEndDate, o.postal, o.location,
				enc(o.des), o.cdate, o.status, o.codePrice, num(total(r.owner, o.code)));
		return line("basket", head, r.good, num(r.dcountUser), clean(r.comment), r.unit, r.price, r.discount,
				num(r.sum()), num(r.dcount), r.echantillon, r.code, r.kindex);
	}

	private List<Row> rowsOf(String owner, int code) {
		return rows.values().stream().filter(r -> r.code == code && r.owner.equals(owner)).toList();
	}

	private double sum(String owner, int code) {
		return rowsOf(owner, code).stream().mapToDouble(Row::sum).sum();
	}

	/** Payable amount: sum + ceil(sum * percent / 100) + shipment - code_price (ViewBasket.java:1742, 1808). */
	private double total(String owner, int code) {
		double sum = sum(owner, code);
		Order o = orders.get(code);
		return o == null ? sum : sum + Math.ceil(sum * o.percent / 100) + o.shipment - o.codePrice;
	}

	/**
	 * No action: basket_index 0 adds a row to the open cart, otherwise updates that row. Replies
	 * ok=kindex=price=row sum=cart sum moni=cart total moni=dcount, or can_not_add_good (not sellable, or more than the
	 * stock), can_not_add_kaliteh (a good of the kaliteh sublist whose main good, the one naming it as kaliteh_index,
	 * is not in the cart), cancel (ordering is closed).
	 */
	private String addOrUpdate(Map<String, String> f) {
		String owner = owner(f);
		if (owner == null) return "error";
		if (!"1".equals(settings.get("site_work_status"))) return "cancel";
		int index = toInt(f.get("basket_index"));
		Row r = index == 0 ? null : rows.get(index);
		if (index != 0 && (r == null || r.code != 0 || !r.owner.equals(owner) || r.echantillon == 1)) return "error";
		Good g = goods.get(r != null ? r.good : toInt(f.get("good_index")));
		double qty = decimal(f.get("dcount"), r == null ? 0 : r.qty());
		if (r != null) qty = Math.max(1, qty);
		if (g == null || !g.sellable() || qty <= 0 || qty > g.dcount) return "can_not_add_good";
		String comment = clean(f.getOrDefault("comment", ""));
		if (r == null) {
			if (g.sublist == toInt(settings.get("kaliteh")) && rowsOf(owner, 0).stream()
					.noneMatch(c -> goods.containsKey(c.good) && goods.get(c.good).kalitehIndex == g.kindex))
				return "can_not_add_kaliteh";
			r = new Row();
			r.kindex = rows.keySet().stream().max(Integer::compare).orElse(0) + 1;
			r.owner = owner; r.good = g.kindex; r.unit = toInt(f.get("unit")) == 1 ? 1 : 0;
			r.price = g.price; r.discount = g.discount;
			rows.put(r.kindex, r);
		}
		r.dcountUser = r.dcount = qty;
		r.comment = comment;
		User u = users.get(owner);
		if (u != null && !f.getOrDefault("visitor_code", "").isBlank()) u.visitorCode = clean(f.get("visitor_code"));
		String moni = " " + settings.getOrDefault("moni", "");
		return String.join("=", "ok", String.valueOf(r.kindex), money(r.price), money(r.sum()),
				money(sum(owner, 0)) + moni, money(total(owner, 0)) + moni, String.valueOf(r.dcount));
	}

	private String deleteRow(Map<String, String> f) {
		String owner = owner(f);
		Row r = rows.get(toInt(f.get("delete_index")));
		if (r == null || r.code != 0 || !r.owner.equals(owner) || r.echantillon == 1) return "error";
		rows.remove(r.kindex);
		return "ok";
	}

	/** Checks the open cart out into a new order awaiting payment (status 3): ok=code=status. */
	private String end(Map<String, String> f) {
		String owner = owner(f);
		List<Row> cart = owner == null ? List.of() : rowsOf(owner, 0);
		if (cart.isEmpty()) return "empty";
		Order o = new Order();
		o.shipmentKind = toInt(f.get("shipment_kind")) == 1 ? 1 : 0;
		if (o.shipmentKind == 0) {
			Postal p = postals.get(toInt(f.get("postal_index")));
			Location l = locations.get(toInt(f.get("location_index")));
			if (p == null || !p.owner().equals(owner) || l == null) return "error";
			o.postal = p.kindex(); o.location = l.kindex(); o.shipment = l.price();
		} else {
			o.branch = toInt(f.get("branch_index"));
			if (!branches.containsKey(o.branch)) return "error";
		}
		o.code = Math.max(1000, orders.keySet().stream().max(Integer::compare).orElse(0)) + 1;
		o.owner = owner; o.status = PLACED; o.percent = toInt(settings.get("percent"));
		o.des = f.getOrDefault("des", "").replace("\r\n", "\n");
		o.cdate = now(0); o.priceEndDate = now(PRICE_VALID_DAYS);
		orders.put(o.code, o);
		for (Row r : cart) {
			r.code = o.code;
			Good g = goods.get(r.good);
			if (g != null) { g.dcount = round(Math.max(0, g.dcount - r.qty())); g.sellCount++; }
		}
		return "ok=" + o.code + "=" + o.status;
	}

	/** Cancels an order of status 1..5 (status 10) and puts its quantities back in stock. */
	private String cancelOrder(Map<String, String> f) {
		Order o = orders.get(toInt(f.get("code")));
		if (o == null || !o.owner.equals(owner(f)) || o.status < 1 || o.status > 5) return "error";
		o.status = CANCELLED;
		for (Row r : rowsOf(o.owner, o.code)) {
			Good g = goods.get(r.good);
			if (g != null) g.dcount = round(g.dcount + r.qty());
		}
		return "ok";
	}

	/** Records a bank-deposit receipt for an order of status 3 or 4; status 3 becomes 4. */
	private String receipt(Map<String, String> f) {
		Order o = orders.get(toInt(f.get("code")));
		String des = clean(f.getOrDefault("des", ""));
		if (o == null || !o.owner.equals(owner(f)) || (o.status != PLACED && o.status != RECEIPT) || des.isBlank())
			return "error";
		payments.add(new Payment(o.code, o.owner, toInt(f.get("price")), des, toInt(f.get("account")),
				f.get("cdate2") + "/" + f.get("cdate1") + "/" + f.get("cdate0")));
		o.status = RECEIPT;
		return "ok";
	}

	/** Adds a postal address (action variz on postal_home): ok=kindex. The city comes in the field "citi" + state. */
	private String addPostal(Map<String, String> f) {
		String owner = owner(f), postal = clean(f.getOrDefault("postal", ""));
		int location = toInt(f.get("location_index")), state = toInt(f.get("state"));
		int citi = toInt(f.get("citi" + state));
		if (owner == null || postal.isBlank() || !locations.containsKey(location) || state < 1 || state > states.size()
				|| citi < 1 || citi > states.get(state - 1).cities().size()) return "error";
		int kindex = postals.keySet().stream().max(Integer::compare).orElse(0) + 1;
		postals.put(kindex, new Postal(kindex, owner, clean(f.getOrDefault("postal_code", "")), postal, "", state, citi,
				"", "", "", location));
		return "ok=" + kindex;
	}

	// ---------------------------------------------------------------------------------------------- warehouse

	/** A placed, not cancelled order row. */
	private Row placedRow(int kindex) {
		Row r = rows.get(kindex);
		return r == null || r.code == 0 || orders.get(r.code).status == CANCELLED ? null : r;
	}

	/** Cuts a row's quantity from the first roll of its good that is long enough: ok / no_stack / repeated. */
	private String setCutter(Map<String, String> f) {
		int cutter = toInt(f.get("cutter_index")), kindex = toInt(f.get("kindex"));
		if (!cutters.contains(cutter)) return "unknown_cutter";
		Row r = placedRow(kindex);
		if (r == null) return "no_stack";
		if (cutterOf.containsKey(kindex)) return "repeated";
		Roll roll = rolls.stream().filter(x -> x.good == r.good && x.length >= r.qty()).findFirst().orElse(null);
		if (roll == null) return "no_stack";
		roll.length = round(roll.length - r.qty());
		cutterOf.put(kindex, cutter);
		return "ok";
	}

	/** Puts an order on a device once every row (samples aside) is cut: ok / no_cutter / repeated. */
	private String setDevice(Map<String, String> f) {
		int device = toInt(f.get("device_index")), code = toInt(f.get("code"));
		Order o = orders.get(code);
		if (!devices.contains(device)) return "unknown_device";
		if (o == null) return "not_found";
		if (deviceOf.containsKey(code)) return "repeated";
		if (rowsOf(o.owner, code).stream().anyMatch(r -> r.echantillon == 0 && !cutterOf.containsKey(r.kindex)))
			return "no_cutter";
		deviceOf.put(code, device);
		return "ok";
	}

	private String setTadbir(Map<String, String> f) {
		int code = toInt(f.get("code"));
		if (!orders.containsKey(code)) return "not_found";
		return tadbirList.add(code) ? "ok" : "repeated";
	}

	/**
	 * Gives a row (kindex) to a driver. The app also sends an order code as kindex (its normebex_basket_code scan);
	 * that reading gives every row of the order to the driver. The row reading wins if both fit.
	 */
	private String setDriver(Map<String, String> f) {
		int driver = toInt(f.get("driver_index")), kindex = toInt(f.get("kindex"));
		List<Row> target;
		if (drivers.contains(driver) && placedRow(kindex) != null) {
			target = List.of(rows.get(kindex));
		} else if (drivers.contains(driver) && orders.containsKey(kindex) && orders.get(kindex).status != CANCELLED) {
			target = rowsOf(orders.get(kindex).owner, kindex);
		} else return "not_found";
		if (target.stream().allMatch(r -> driverOf.containsKey(r.kindex))) return "repeated";
		for (Row r : target) driverOf.put(r.kindex, driver);
		return "ok";
	}

	/** One line per scanned row barcode: kindex: good (order) - ok / not_cut / canceled / not_found. */
	private String checkShipment(Map<String, String> f) {
		List<String> items = new ArrayList<>(), out = new ArrayList<>();
		for (String item : f.getOrDefault("kindex", "").split("~")) {
			String id = item.split(",")[0].strip();
			if (id.isEmpty()) continue;
			items.add(id);
			Row r = rows.get(toInt(id));
			Order o = r == null ? null : orders.get(r.code);
			Good g = r == null ? null : goods.get(r.good);
			String word = o == null ? "not_found" : o.status == CANCELLED ? CANCELED
					: r.echantillon == 0 && !cutterOf.containsKey(r.kindex) ? "not_cut" : "ok";
			out.add(id + ": " + (g == null ? "-" : clean(g.name)) + (o == null ? "" : " (" + o.code + ")") + " - "
					+ word);
		}
		String reply = out.isEmpty() ? "empty" : String.join("\n", out);
		shipmentChecks.add(new ShipmentCheck(toInt(f.get("examin_index")), items, reply));
		return reply;
	}

	/** Marks a QC item scanned, found by its 21-character barcode or its 9-character serial. */
	private String setQc(Map<String, String> f) {
		String code = f.getOrDefault("barcode", "");
		Qc q = qc.values().stream().filter(x -> x.barcode.equals(code) || x.serial.equals(code)).findFirst()
				.orElse(null);
		if (q == null) return "cancel";
		String reply = line(q.scanned ? "repeated" : "ok", q.serial, q.name, q.barcode);
		q.scanned = true;
		return reply;
	}

	// ---------------------------------------------------------------------------------------------- helpers

	private static String line(Object... fields) {
		return Arrays.stream(fields).map(String::valueOf).collect(Collectors.joining("~"));
	}

	private static String img(List<String> images, int i) {
		return i < images.size() ? images.get(i) : "";
	}

	/** Text for a one-line field: no newline, no "~". */
	private static String clean(String s) {
		return s.replaceAll("[\r\n]+", " ").replace("~", "-");
	}

	/** Text for a des or data field: newlines as "::", no "~". */
	private static String enc(String s) {
		return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "::").replace("~", "-");
	}

	private static int n(String s) {
		return Integer.parseInt(s.strip());
	}

	private static double d(String s) {
		return Double.parseDouble(s.strip());
	}

	private static int toInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.strip());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A posted quantity, Persian and Arabic digits allowed, rounded to 0.01; the fallback if it does not parse. */
	private static double decimal(String s, double fallback) {
		if (s == null) return fallback;
		StringBuilder b = new StringBuilder();
		for (char c : s.strip().toCharArray()) {
			if (c >= '۰' && c <= '۹') c = (char) ('0' + c - '۰');
			else if (c >= '٠' && c <= '٩') c = (char) ('0' + c - '٠');
			else if (c == '٫') c = '.';
			b.append(c);
		}
		try {
			return round(Double.parseDouble(b.toString()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** A number for a parseInt/parseDouble field: "3" for whole values, else "2.5". */
	private static String num(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	private static String money(double v) {
		return NumberFormat.getInstance(Locale.ENGLISH).format(v);
	}

	/** Tehran time plus some days as a Solar Hijri "yyyy-MM-dd HH:mm:ss". */
	private static String now(int plusDays) {
		LocalDateTime t = LocalDateTime.now(ZoneId.of("Asia/Tehran")).plusDays(plusDays);
		int[] j = jalali(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
		return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d", j[0], j[1], j[2], t.getHour(), t.getMinute(),
				t.getSecond());
	}

	/** Gregorian to Solar Hijri date (the usual arithmetic conversion). */
	static int[] jalali(int gy, int gm, int gd) {
		int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = gm > 2 ? gy + 1 : gy;
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		int jm = days < 186 ? 1 + (int) days / 31 : 7 + (int) (days - 186) / 30;
		int jd = days < 186 ? 1 + (int) days % 31 : 1 + (int) (days - 186) % 30;
		return new int[] {(int) jy, jm, jd};
	}
}
