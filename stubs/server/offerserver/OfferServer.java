package offerserver;

import com.belnelor.gen.Category;
import com.belnelor.gen.DateTime;
import com.belnelor.gen.Gender;
import com.belnelor.gen.Geolocation;
import com.belnelor.gen.HeardConnType;
import com.belnelor.gen.Offer_Icon;
import com.belnelor.gen.WhimBeamMobileClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * STAND-IN for the offer server that the app syncs with (it can't be had here). It answers the
 * app's Thrift binary-protocol POSTs and serves the offers' thumbnails on GET /thumbs/, keeping
 * accounts and wallets in memory for one run; the categories and the offers catalogue come from
 * a tab-separated data file (stubs/server/offers.txt).
 */
public class OfferServer implements WhimBeamMobileClient.Iface {
	public static final int PORT = 8880;
	private static final String BASE_URL = "http://rpc-server.example:" + PORT + "/thumbs/";

	/** One account, found by email or by its session token. */
	public static class Account {
		public final String email;
		public final String token = UUID.randomUUID().toString();
		public String zipcode;
		public int birthYear;
		public Gender gender;
		public final Set<String> selectedCategories = new LinkedHashSet<String>();
		/** The wallet: offer id to the time it was heard; opened ones are in opened. */
		public final Map<String, DateTime> wallet = new LinkedHashMap<String, DateTime>();
		public final Set<String> opened = new LinkedHashSet<String>();
		/** num_codes of each heard call: 0 when a code is first heard, its count in a report. */
		public final List<Short> heardNumCodes = new ArrayList<Short>();

		Account(String email) {
			this.email = email;
		}
	}

	private final Map<String, String> categories = new LinkedHashMap<String, String>();
	private final Map<String, Offer_Icon> catalogue = new LinkedHashMap<String, Offer_Icon>();
	private final Map<String, Account> accountsByEmail = new LinkedHashMap<String, Account>();
	private final Map<String, Account> accountsByToken = new LinkedHashMap<String, Account>();
	private HttpServer http;

	public OfferServer(Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			if (f[0].equals("category")) {
				categories.put(f[1], f[2]);
			} else if (f[0].equals("offer")) {
				Offer_Icon o = new Offer_Icon();
				o.offer_id = f[1];
				o.setOffer_code(Integer.parseInt(f[2]));
				o.company = f[3];
				o.title = f[4];
				o.text = f[5];
				o.categories = Arrays.asList(f[6].split(" "));
				o.groups = new ArrayList<String>();
				o.link_url = f[7];
				o.thumb_url = BASE_URL + o.offer_id + ".png";
				o.effective = new DateTime(2000, (byte) 1, (byte) 1, (byte) 0, (byte) 0);
				String[] ymd = f[8].split("-");
				o.expires = new DateTime(Integer.parseInt(ymd[0]), Byte.parseByte(ymd[1]), Byte.parseByte(ymd[2]),
						(byte) 0, (byte) 0);
				o.setOpened(false);
				catalogue.put(o.offer_id, o);
			}
		}
	}

	/** Starts answering on 127.0.0.1 at the given port. */
	public synchronized OfferServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final WhimBeamMobileClient.Processor<OfferServer> processor = new WhimBeamMobileClient.Processor<OfferServer>(this);
		http.createContext("/", (HttpExchange exchange) -> {
			try {
				if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().startsWith("/thumbs/")) {
					sendThumbnail(exchange);
					return;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TIOStreamTransport transport = new TIOStreamTransport(exchange.getRequestBody(), out);
				TBinaryProtocol protocol = new TBinaryProtocol(transport);
				processor.process(protocol, protocol);
				exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
				send(exchange, 200, out.toByteArray());
			} catch (TException e) {
				send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public synchronized Account account(String email) {
		return accountsByEmail.get(email);
	}

	public synchronized Account accountWithToken(String token) {
		return accountsByToken.get(token);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** A plain square in a colour of the offer's own, as PNG. */
	private void sendThumbnail(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/thumbs/".length());
		String offerId = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		if (!catalogue.containsKey(offerId)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color colour = new Color(Color.HSBtoRGB((offerId.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(exchange, 200, png.toByteArray());
	}

	private Offer_Icon walletOffer(Account account, String offerId) {
		Offer_Icon o = new Offer_Icon(catalogue.get(offerId));
		o.heard_time = account.wallet.get(offerId);
		o.setOpened(account.opened.contains(offerId));
		return o;
	}

	// ---------------------------------------------------------------- the service

	@Override
	public synchronized String signup(String email, String device_id, List<String> groups, Geolocation geoloc,
			DateTime dob, Gender gender, String zipcode) {
		Account account = accountsByEmail.get(email);
		if (account == null) {
			account = new Account(email);
			account.selectedCategories.addAll(categories.keySet());
			accountsByEmail.put(email, account);
			accountsByToken.put(account.token, account);
		}
		account.zipcode = zipcode;
		account.birthYear = dob == null ? 0 : dob.year;
		account.gender = gender;
		return account.token;
	}

	@Override
	public synchronized String signin(String email, String password) {
		Account account = accountsByEmail.get(email);
		return account == null ? "" : account.token;
	}

	@Override
	public synchronized boolean heard(String session_token, int offer_code, String device_id, DateTime heard_time,
			short heard_duration, double signal_strength, HeardConnType conn_type, Geolocation geoloc, short num_codes,
			String accelerometer) {
		Account account = accountsByToken.get(session_token);
		if (account != null) {
			account.heardNumCodes.add(num_codes);
		}
		for (Offer_Icon o : catalogue.values()) {
			// An offer past its expiry date is no longer given out.
			if (o.offer_code == offer_code && !LocalDate.of(o.expires.year, o.expires.month, o.expires.date).isBefore(LocalDate.now())) {
				if (account != null && !account.wallet.containsKey(o.offer_id)) {
					account.wallet.put(o.offer_id, heard_time);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized int get_num_offers(String session_token) {
		Account account = accountsByToken.get(session_token);
		return account == null ? -1 : account.wallet.size();
	}

	@Override
	public synchronized List<Offer_Icon> get_offers(String session_token, short num_offers, short start) {
		List<Offer_Icon> offers = new ArrayList<Offer_Icon>();
		Account account = accountsByToken.get(session_token);
		if (account != null) {
			List<String> ids = new ArrayList<String>(account.wallet.keySet());
			for (int i = start; i < ids.size() && offers.size() < num_offers; i++) {
				offers.add(walletOffer(account, ids.get(i)));
			}
		}
		return offers;
	}

	@Override
	public synchronized List<Offer_Icon> get_precache_offers(String session_token) {
		return new ArrayList<Offer_Icon>(catalogue.values());
	}

	@Override
	public boolean ackdownload(String session_token, String device_id, List<String> offer_ids, boolean success) {
		return true;
	}

	@Override
	public synchronized boolean deleteoffer(String session_token, String offer_id) {
		Account account = accountsByToken.get(session_token);
		return account != null && account.wallet.remove(offer_id) != null;
	}

	@Override
	public synchronized void openedoffer(String session_token, String offer_id) {
		Account account = accountsByToken.get(session_token);
		if (account != null && account.wallet.containsKey(offer_id)) {
			account.opened.add(offer_id);
		}
	}

	@Override
	public synchronized List<Category> get_categories_language(String session_token, String language) {
		Account account = accountsByToken.get(session_token);
		List<Category> result = new ArrayList<Category>();
		for (Map.Entry<String, String> c : categories.entrySet()) {
			result.add(new Category(c.getKey(), c.getValue(),
					account != null && account.selectedCategories.contains(c.getKey())));
		}
		return result;
	}

	@Override
	public synchronized boolean set_categories(String session_token, List<String> category_ids) {
		Account account = accountsByToken.get(session_token);
		if (account == null || category_ids == null) {
			return false;
		}
		account.selectedCategories.clear();
		account.selectedCategories.addAll(category_ids);
		return true;
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/offers.txt");
		new OfferServer(data).start(PORT);
		System.out.println("Offer server stand-in answering on 127.0.0.1:" + PORT);
	}
}
