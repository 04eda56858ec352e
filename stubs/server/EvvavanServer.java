/*
 * Stand-in for the app's backend web service (IEvvavanService), which cannot be had. It answers
 * the JSON calls the app sends (POST <WebServiceURL><Method> with {"data":{...}}) from the
 * catalogue in catalog.json beside it and from what the requests bring, keeping its state in
 * memory for one run, and serves the placeholder images it hands out. Reading a receipt's items
 * off its photo and mailing printed coupons are the real backend's own work and are not rebuilt.
 *
 * Run: java -cp <android-all jar, for org.json> EvvavanServer.java <this folder> [strings.xml]
 * It listens where the app's WebServiceURL string resource points.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvavanServer {
	static final int PAGE_SIZE = 4;
	static final int STATUS_COMPLETED = 3, STATUS_DELETED = 4, STATUS_UPLOAD = 8;

	static class User {
		int id;
		String guid, email = "", registrationId = "", deviceId = "";
		long created, lastLogin;
		Map<String, String> referral = new HashMap<>();
	}

	static class Line {
		int product;
		double quantity, price;
	}

	static class Receipt {
		int id, rawId, store;
		String user;
		boolean sample;
		int status;
		long date, inserted;
		double lat, lon;
		List<Line> items = new ArrayList<>();
		List<byte[]> images = new ArrayList<>();
	}

	final JSONObject catalog;
	final Map<Integer, JSONObject> stores = new LinkedHashMap<>(), products = new HashMap<>();
	final Map<Integer, Map<Integer, Double>> prices = new HashMap<>();
	final Map<String, User> users = new HashMap<>();
	final Map<Integer, Receipt> receipts = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final List<String> printed = new ArrayList<>();
	final File images;
	final long started = System.currentTimeMillis();
	int nextUser = 1, nextReceipt = 1000, nextRaw = 5000;

	EvvavanServer(File folder) throws Exception {
		images = new File(folder, "images");
		catalog = new JSONObject(new String(Files.readAllBytes(new File(folder, "catalog.json").toPath()), StandardCharsets.UTF_8));
		JSONArray a = catalog.getJSONArray("stores");
		for (int i = 0; i < a.length(); i++)
			stores.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
		a = catalog.getJSONArray("products");
		for (int i = 0; i < a.length(); i++)
			products.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
		a = catalog.getJSONArray("prices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			prices.computeIfAbsent(p.getInt("store"), k -> new HashMap<>()).put(p.getInt("product"), p.getDouble("price"));
		}
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "stubs/server");
		String strings = new String(Files.readAllBytes(new File(args.length > 1 ? args[1] : "src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"WebServiceURL\">([^<]+)<").matcher(strings);
		if (!m.find())
			throw new IllegalStateException("WebServiceURL not found");
		URL url = new URL(m.group(1).trim());
		EvvavanServer backend = new EvvavanServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 50);
		server.createContext(url.getPath(), backend::service);
		server.createContext("/images/", backend::image);
		server.createContext("/offers/", backend::image);
		server.start();
		System.out.println("EvvavanServer listening at " + url);
	}

	void service(HttpExchange ex) {
		try {
			String method = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			JSONObject data = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getJSONObject("data");
			JSONObject answer;
			synchronized (this) {
				answer = call(method, data);
			}
			send(ex, 200, new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8), "application/json");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	void image(HttpExchange ex) {
		File f = new File(images, new File(ex.getRequestURI().getPath()).getName());
		try {
			send(ex, 200, Files.readAllBytes(f.toPath()), "image/png");
		} catch (Exception e) {
			send(ex, 404, new byte[0], "text/plain");
		}
	}

	JSONObject call(String method, JSONObject d) throws Exception {
		switch (method) {
		case "CreateUser": return createUser(d);
		case "GetUserStats": return userStats(d);
		case "GetCouponOffers": return offers(d, "coupons", "Coupons", null);
		case "GetCircularOffers": return circulars(d);
		case "PrintCoupons": return printCoupons(d);
		case "GetUserReceipts": return userReceipts(d);
		case "RegisterUploadReceipts": return registerUpload(d);
		case "UploadSinglePhoto": return uploadPhoto(d);
		case "GetReceiptImage": return receiptImage(d);
		case "DeleteReceipt": return deleteReceipt(d);
		case "GetPricesByUserReceiptID": return pricesByReceipt(d);
		case "GetUserItemsByReceiptID":
		case "GetStoreItemsPricesByUserReceiptID": return receiptItems(d);
		default: throw new IllegalArgumentException("unknown method " + method);
		}
	}

	JSONObject createUser(JSONObject d) throws JSONException {
		User u = users.get(d.optString("userguid", ""));
		long now = System.currentTimeMillis();
		if (u == null) {
			u = new User();
			u.id = nextUser++;
			u.guid = UUID.randomUUID().toString();
			u.created = now;
			users.put(u.guid, u);
			copySample(u.guid);
		}
		u.lastLogin = now;
		u.deviceId = d.optString("deviceid", u.deviceId);
		if (d.has("email"))
			u.email = d.getString("email");
		if (d.optString("notificationregistrationid", "").length() > 0)
			u.registrationId = d.getString("notificationregistrationid");
		for (java.util.Iterator<String> keys = d.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!List.of("userguid", "email", "notificationregistrationid", "deviceid", "client_version", "phone_info", "lat", "lon").contains(key))
				u.referral.put(key, d.getString(key));
		}
		String version = d.optString("client_version", "");
		String minimum = catalog.getString("minClientVersion");
		boolean supported = compareVersions(version, minimum) >= 0;
		JSONObject user = new JSONObject().put("UserID", u.id).put("FirstName", "").put("LastName", "").put("Email", u.email)
				.put("CreateDate", u.created).put("LastLogin", u.lastLogin).put("PhoneUniqueID", u.deviceId).put("FacebookID", "")
				.put("Address", "").put("ZipCode", "").put("Phone", "").put("City", "").put("State", "").put("Country", "")
				.put("UserGUID", u.guid).put("IsSupported", supported)
				.put("SupportedText", supported ? "" : "Version " + version + " is no longer supported. Please update to version " + minimum + " or later.");
		return new JSONObject().put("user", user);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	void copySample(String guid) throws JSONException {
		JSONObject s = catalog.getJSONObject("sampleReceipt");
		Receipt r = new Receipt();
		r.id = nextReceipt++;
		r.user = guid;
		r.sample = true;
		r.status = STATUS_COMPLETED;
		r.store = s.getInt("store");
		r.date = day(s.getString("date"));
		r.inserted = System.currentTimeMillis();
		r.lat = stores.get(r.store).getDouble("lat");
		r.lon = stores.get(r.store).getDouble("lon");
		JSONArray items = s.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			Line l = new Line();
			l.product = items.getJSONObject(i).getInt("product");
			l.quantity = items.getJSONObject(i).getDouble("quantity");
			l.price = items.getJSONObject(i).getDouble("price");
			r.items.add(l);
		}
		receipts.put(r.id, r);
	}

	static long day(String isoDate) {
		return LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/** Metres from the request's position to the store; online stores are at distance 0. */
	double distance(JSONObject store, JSONObject d) throws JSONException {
		if (store.getBoolean("online"))
			return 0;
		return metres(d.optDouble("lat", 0), d.optDouble("lon", 0), store.getDouble("lat"), store.getDouble("lon"));
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	List<Integer> storesWithin(JSONObject d) throws JSONException {
		List<Integer> within = new ArrayList<>();
		for (JSONObject s : stores.values())
			if (distance(s, d) <= d.optDouble("radius", 0))
				within.add(s.getInt("id"));
		return within;
	}

	/** Unexpired offers of the given stores, nearest first. */
	List<JSONObject> liveOffers(String kind, List<Integer> ofStores, JSONObject d) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = catalog.getJSONArray(kind);
		long now = System.currentTimeMillis();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i);
			if (ofStores.contains(o.getInt("store")) && day(o.getString("end")) > now)
				list.add(o);
		}
		Map<JSONObject, Double> away = new HashMap<>();
		for (JSONObject o : list)
			away.put(o, distance(stores.get(o.getInt("store")), d));
		list.sort(Comparator.comparingDouble(away::get));
		return list;
	}

	JSONObject offers(JSONObject d, String kind, String arrayName, List<Integer> ofStores) throws JSONException {
		List<JSONObject> live = liveOffers(kind, ofStores == null ? storesWithin(d) : ofStores, d);
		int page = Math.max(1, d.optInt("page_id", 1));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(live.size(), page * PAGE_SIZE); i++) {
			JSONObject o = live.get(i), s = stores.get(o.getInt("store"));
			JSONObject item = new JSONObject().put("ID", o.getInt("id")).put("StoreID", s.getInt("id")).put("StoreName", s.getString("name"))
					.put("StoreAddress", s.getString("address")).put("StoreBrandName", s.getString("brand")).put("StoreLogoPath", s.getString("logo"))
					.put("OnLine", s.getBoolean("online")).put("Distance", distance(s, d)).put("Lat", s.getDouble("lat")).put("Lon", s.getDouble("lon"))
					.put("StartDate", day(o.getString("start"))).put("EndDate", day(o.getString("end"))).put("Title", o.getString("title"))
					.put("Description", o.getString("description")).put("Offer", o.getString("offer")).put("OfferTerms", o.getString("terms"))
					.put("OfferImage", o.getString("image")).put("OfferValue", o.getDouble("value")).put("OfferQuantity", o.getDouble("quantity"))
					.put("OfferUnit", o.getString("unit"));
			if (o.has("originalPrice"))
				item.put("OriginalPrice", o.getDouble("originalPrice"));
			else
				item.put("ScanCoupon", o.getBoolean("scan")).put("PrintCoupon", o.getBoolean("print"));
			items.put(item);
		}
		int totalPages = (live.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		return new JSONObject().put("query_result", new JSONObject().put("PageID", page).put("TotalPages", totalPages).put(arrayName, items));
	}

	JSONObject circulars(JSONObject d) throws JSONException {
		List<Integer> within = storesWithin(d);
		JSONArray all = new JSONArray();
		for (int id : within) {
			JSONObject s = stores.get(id);
			all.put(new JSONObject().put("StoreID", id).put("StoreBrandName", s.getString("brand")).put("StoreLogoPath", s.getString("logo"))
					.put("StoreAddress", s.getString("address")));
		}
		List<Integer> filtered = new ArrayList<>();
		JSONArray f = d.optJSONArray("filtered_stores");
		for (int i = 0; f != null && i < f.length(); i++)
			filtered.add(f.getInt(i));
		JSONObject answer = offers(d, "circulars", "Circulars", filtered.isEmpty() ? within : filtered);
		answer.getJSONObject("query_result").put("AllStores", all);
		return answer;
	}

	double sumOffers(String kind, JSONObject d) throws JSONException {
		double sum = 0;
		for (JSONObject o : liveOffers(kind, storesWithin(d), d))
			sum += o.getDouble("value");
		return sum;
	}

	JSONObject userStats(JSONObject d) throws JSONException {
		int scans = 0;
		for (Receipt r : receipts.values())
			if (r.user.equals(d.optString("userguid")) && !r.sample && r.status != STATUS_DELETED)
				scans++;
		return new JSONObject().put("stats", new JSONObject().put("CouponsTotalValue", sumOffers("coupons", d))
				.put("CircularsTotalValue", sumOffers("circulars", d)).put("NumberOfScans", scans));
	}

	JSONObject printCoupons(JSONObject d) throws JSONException {
		JSONArray ids = d.getJSONArray("ids");
		JSONArray coupons = catalog.getJSONArray("coupons");
		boolean known = users.containsKey(d.optString("userguid"));
		for (int i = 0; known && i < ids.length(); i++) {
			boolean found = false;
			for (int j = 0; j < coupons.length(); j++)
				found |= coupons.getJSONObject(j).getInt("id") == ids.getInt(i);
			known = found;
		}
		if (!known)
			return new JSONObject().put("error", 1);
		printed.add(d.getString("email") + " " + ids);
		System.out.println("PrintCoupons: coupons " + ids + " for " + d.getString("email"));
		return new JSONObject().put("error", 0);
	}

	Receipt usersReceipt(JSONObject d) {
		Receipt r = receipts.get(d.optInt("receiptid", -1));
		return r != null && r.user.equals(d.optString("userguid")) ? r : null;
	}

	JSONObject item(Line l, double price) throws JSONException {
		JSONObject p = products.get(l.product);
		return new JSONObject().put("ID", l.product).put("Name", p.getString("name")).put("Quantity", l.quantity)
				.put("OriginalPrice", price).put("ImageLargePath", p.getString("image"));
	}

	JSONObject userReceipts(JSONObject d) throws JSONException {
		JSONArray items = new JSONArray();
		for (Receipt r : receipts.values()) {
			if (!r.user.equals(d.optString("userguid")))
				continue;
			JSONObject s = stores.get(r.store);
			JSONArray lines = new JSONArray();
			double total = 0;
			for (Line l : r.items) {
				lines.put(item(l, l.price));
				total += l.quantity * l.price;
			}
			items.put(new JSONObject().put("ReceiptID", r.id).put("ReceiptDate", r.date).put("ReceiptInsertDate", r.inserted)
					.put("ReceiptPrice", total).put("StoreID", s == null ? JSONObject.NULL : r.store)
					.put("StoreName", s == null ? "" : s.getString("name")).put("StoreAddress", s == null ? JSONObject.NULL : s.getString("address"))
					.put("StoreLogoPath", s == null ? "" : s.getString("logo")).put("ReceiptStatus", r.status).put("ReceiptStatusHeader", "")
					.put("ReceiptStatusDescription", "").put("IsSample", r.sample).put("lat", r.lat).put("lon", r.lon).put("Items", lines));
		}
		return new JSONObject().put("items", items);
	}

	JSONObject registerUpload(JSONObject d) throws JSONException {
		if (!users.containsKey(d.optString("userguid")))
			return new JSONObject().put("error", 1);
		Receipt r = new Receipt();
		r.id = nextReceipt++;
		r.rawId = nextRaw++;
		r.user = d.getString("userguid");
		r.status = STATUS_UPLOAD;
		r.date = r.inserted = System.currentTimeMillis();
		receipts.put(r.id, r);
		return new JSONObject().put("receiptid", r.id).put("raw_receipt_id", r.rawId);
	}

	JSONObject uploadPhoto(JSONObject d) throws Exception {
		Receipt r = usersReceipt(d);
		String session = d.optString("session_guid", "");
		if (session.isEmpty() && r != null) {
			session = UUID.randomUUID().toString();
			sessions.put(session, r.id);
		}
		if (r == null || r.status != STATUS_UPLOAD || r.rawId != d.optInt("raw_receipt_id") || !Integer.valueOf(r.id).equals(sessions.get(session)))
			return new JSONObject().put("session_guid", session).put("error", 1);
		JSONArray parts = d.getJSONArray("images");
		for (int i = 0; i < parts.length(); i++)
			for (int j = 0; j < parts.getJSONArray(i).length(); j++)
				r.images.add(Base64.getMimeDecoder().decode(parts.getJSONArray(i).getString(j)));
		if (d.optInt("commit") == 1) {
			r.images.subList(1, r.images.size()).clear();
			r.lat = d.optDouble("lat", 0);
			r.lon = d.optDouble("lon", 0);
			double best = Double.MAX_VALUE;
			for (JSONObject s : stores.values()) {
				double m = s.getBoolean("online") ? Double.MAX_VALUE : metres(r.lat, r.lon, s.getDouble("lat"), s.getDouble("lon"));
				if (m < best) {
					best = m;
					r.store = s.getInt("id");
				}
			}
			r.date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(d.getString("date")).getTime();
			// The receipt counts as completed at once with its item list still empty, because
			// reading items off the photo is left to the real backend. pricesByReceipt and
			// receiptItems therefore find no lines for it.
			r.status = STATUS_COMPLETED;
			sessions.remove(session);
		}
		return new JSONObject().put("session_guid", session).put("error", 0);
	}

	JSONObject receiptImage(JSONObject d) throws JSONException {
		Receipt r = usersReceipt(d);
		if (r == null || r.images.isEmpty())
			return new JSONObject().put("receiptid", d.optInt("receiptid")).put("error", 1);
		return new JSONObject().put("receiptid", r.id).put("receiptImage", Base64.getEncoder().encodeToString(r.images.get(0)));
	}

	JSONObject deleteReceipt(JSONObject d) throws JSONException {
		Receipt r = usersReceipt(d);
		if (r == null)
			return new JSONObject().put("error", 1);
		r.status = STATUS_DELETED;
		return new JSONObject().put("error", 0);
	}

	JSONObject pricesByReceipt(JSONObject d) throws JSONException {
		Receipt r = usersReceipt(d);
		if (r == null)
			return new JSONObject().put("error", 1);
		List<JSONObject> list = new ArrayList<>();
		for (int id : storesWithin(d)) {
			Map<Integer, Double> sells = prices.getOrDefault(id, Map.of());
			double basket = 0;
			int count = 0;
			for (Line l : r.items)
				if (sells.containsKey(l.product)) {
					basket += l.quantity * sells.get(l.product);
					count++;
				}
			if (count == 0)
				continue;
			JSONObject s = stores.get(id);
			list.add(new JSONObject().put("StoreID", id).put("LastUpdatedDate", started).put("BasketPrice", basket).put("ItemsCount", count)
					.put("UserListItemsCount", r.items.size()).put("StoreName", s.getString("name")).put("StoreAddress", s.getString("address"))
					.put("StoreLogoPath", s.getString("logo")).put("Lat", s.getDouble("lat")).put("Lon", s.getDouble("lon"))
					.put("OnLine", s.getBoolean("online")).put("IsSample", r.sample));
		}
		list.sort(Comparator.comparingDouble(o -> o.optDouble("BasketPrice")));
		return new JSONObject().put("error", 0).put("receipt_date", r.date).put("shopping_list_prices", new JSONArray(list));
	}

	JSONObject receiptItems(JSONObject d) throws JSONException {
		Receipt r = usersReceipt(d);
		JSONArray items = new JSONArray();
		int store = d.optInt("store_id");
		Map<Integer, Double> sells = prices.getOrDefault(store, Map.of());
		for (Line l : r == null ? new ArrayList<Line>() : r.items) {
			if (store == 0)
				items.put(item(l, l.price));
			else if (sells.containsKey(l.product))
				items.put(item(l, sells.get(l.product)));
		}
		return new JSONObject().put("items", items);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, byte[] body, String type) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		} catch (Exception ignored) {
		} finally {
			ex.close();
		}
	}
}
