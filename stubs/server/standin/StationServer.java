/*
 * Unlike the servers and public services it imitates, it builds each answer from the tab-separated
 * files under its data folder, re-read on every request, and writes links back to its own loopback
 * address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the station's servers and the outside services the app reaches, for running the
 * app on this machine. It listens on loopback only and answers from the data under
 * stubs/server/data, computing each answer from the request:
 * <ul>
 * <li>HTTP (default port 18096): the station list update (/resources/stations.xml), the schedule
 * (/epg/{station}/{yyyyMMdd}.xml), RSS news (/rss/{station}/news.xml), carousels
 * (/carousel/{station}/{name}.xml), images (/img/{file}), plain web pages (/web/...), the
 * MusicBrainz release lookup (/ws/2/release/{mbid}), the Amazon cover images
 * (/images/P/{asin}...) and the Amazon search page (/gp/search/). Requests for the hosts written
 * into the app arrive in proxy form, through the JVM's http.proxyHost/http.proxyPort.</li>
 * <li>TCP (default port 18097): the socketserver now-playing feed. It reads the feed name, then
 * writes one JSON line per track as its playlist moves on with the clock.</li>
 * </ul>
 * Usage: StationServer [httpPort [nowPlayingPort [speed]]]; speed runs the playlist clock faster.
 */
public class StationServer {

	public static final int HTTP_PORT = 18096;
	public static final int NOW_PLAYING_PORT = 18097;

	private final Path objData;
	private final double dblSpeed;
	private final long lngStarted = System.currentTimeMillis();
	private HttpServer objHttp;
	private ServerSocket objNowPlaying;

	public StationServer(Path objData, double dblSpeed) {
		this.objData = objData;
		this.dblSpeed = dblSpeed;
	}

	public static void main(String[] arrArgs) throws Exception {
		StationServer objServer = new StationServer(Path.of("stubs/server/data"), arrArgs.length > 2 ? Double.parseDouble(arrArgs[2]) : 1);
		objServer.start(arrArgs.length > 0 ? Integer.parseInt(arrArgs[0]) : HTTP_PORT, arrArgs.length > 1 ? Integer.parseInt(arrArgs[1]) : NOW_PLAYING_PORT);
		System.out.println("Stand-in listening on 127.0.0.1: HTTP " + objServer.objHttp.getAddress().getPort() + ", now playing " + objServer.objNowPlaying.getLocalPort());
	}

	public void start(int intHttpPort, int intNowPlayingPort) throws IOException {
		InetAddress objLoopback = InetAddress.getLoopbackAddress();
		objHttp = HttpServer.create(new InetSocketAddress(objLoopback, intHttpPort), 0);
		objHttp.createContext("/", this::handle);
		objHttp.start();
		objNowPlaying = new ServerSocket(intNowPlayingPort, 50, objLoopback);
		Thread objAcceptor = new Thread(() -> {
			while (!objNowPlaying.isClosed()) {
				try {
					Socket objSocket = objNowPlaying.accept();
					Thread objFeed = new Thread(() -> feed(objSocket), "now-playing feed");
					objFeed.setDaemon(true);
					objFeed.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "now-playing acceptor");
		objAcceptor.setDaemon(true);
		objAcceptor.start();
	}

	public void stop() throws IOException {
		objHttp.stop(0);
		objNowPlaying.close();
	}

	// ---- data ----

	private List<String[]> rows(String strFile) {
		List<String[]> arrRows = new ArrayList<>();
		try {
			for (String strLine : Files.readAllLines(objData.resolve(strFile), StandardCharsets.UTF_8)) {
				if (!strLine.isBlank() && !strLine.startsWith("#")) arrRows.add(strLine.split("\t", -1));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Missing stand-in data " + strFile, e);
		}
		return arrRows;
	}

	private static String xml(String strText) {
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String strText) {
		return "\"" + strText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// ---- now playing ----

	/**
	 * The track playing now on a feed, and the playlist's milliseconds left on it.
	 */
	private Object[] nowPlaying(String strFeed, long lngNow) {
		List<String[]> arrTracks = new ArrayList<>();
		long lngTotal = 0;
		for (String[] arrRow : rows("playlist.tsv")) {
			if (arrRow[0].equals(strFeed)) {
				arrTracks.add(arrRow);
				lngTotal += Long.parseLong(arrRow[5]) * 1000;
			}
		}
		if (arrTracks.isEmpty()) return null;
		long lngPosition = (long) ((lngNow - lngStarted) * dblSpeed) % lngTotal;
		for (String[] arrTrack : arrTracks) {
			long lngLength = Long.parseLong(arrTrack[5]) * 1000;
			if (lngPosition < lngLength) return new Object[] {arrTrack, lngLength - lngPosition};
			lngPosition -= lngLength;
		}
		throw new IllegalStateException();
	}

	static String trackJSON(String[] arrTrack, ZonedDateTime dtStart) {
		String strStart = json(dtStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		return "{\"type\":\"nowplaying\",\"lastUpdated\":" + strStart + ",\"startTime\":" + strStart
				+ ",\"show\":{\"id\":" + arrTrack[10] + ",\"title\":" + json(arrTrack[11]) + "}"
				+ ",\"track\":{\"id\":" + arrTrack[1] + ",\"title\":" + json(arrTrack[2]) + ",\"startTime\":" + strStart + ",\"duration\":" + arrTrack[5]
				+ ",\"artist\":{\"id\":" + arrTrack[3] + ",\"name\":" + json(arrTrack[4]) + "}"
				+ ",\"release\":{\"id\":" + arrTrack[6] + ",\"title\":" + json(arrTrack[7]) + ",\"musicbrainzID\":" + json(arrTrack[8])
				+ (arrTrack[9].isEmpty() ? "" : ",\"asin\":" + json(arrTrack[9]))
				+ ",\"artist\":{\"id\":" + arrTrack[3] + ",\"name\":" + json(arrTrack[4]) + "}}}}";
	}

	/**
	 * One client: it names its feed, then gets the track playing now and each one after, a line
	 * per write.
	 */
	private void feed(Socket objSocket) {
		try (Socket objClient = objSocket) {
			String strFeed = new BufferedReader(new InputStreamReader(objClient.getInputStream(), StandardCharsets.UTF_8)).readLine();
			OutputStream objOut = objClient.getOutputStream();
			while (strFeed != null) {
				long lngNow = System.currentTimeMillis();
				Object[] arrNow = nowPlaying(strFeed.trim(), lngNow);
				if (arrNow == null) return;
				long lngLeft = (long) (((Long) arrNow[1]) / dblSpeed);
				String[] arrTrack = (String[]) arrNow[0];
				ZonedDateTime dtStart = ZonedDateTime.now().minusSeconds(Long.parseLong(arrTrack[5]) - (Long) arrNow[1] / 1000);
				objOut.write((trackJSON(arrTrack, dtStart) + "\n").getBytes(StandardCharsets.UTF_8));
				objOut.flush();
				Thread.sleep(Math.max(1000, lngLeft + 50));
			}
		} catch (IOException | InterruptedException e) {
			// The client went away
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange objExchange) throws IOException {
		URI objURI = objExchange.getRequestURI();
		String strPath = objURI.getPath();
		String strBase = "http://127.0.0.1:" + objHttp.getAddress().getPort();
		Matcher objMatch;
		try {
			if (strPath.equals("/resources/stations.xml")) {
				send(objExchange, 200, "application/xml; charset=UTF-8", Files.readAllBytes(objData.resolve("stations.xml")));
			} else if ((objMatch = Pattern.compile("/epg/(\\w+)/(\\d{8})\\.xml").matcher(strPath)).matches()) {
				send(objExchange, 200, "application/xml; charset=UTF-8", schedule(objMatch.group(1), LocalDate.parse(objMatch.group(2), DateTimeFormatter.BASIC_ISO_DATE)));
			} else if ((objMatch = Pattern.compile("/rss/(\\w+)/news\\.xml").matcher(strPath)).matches()) {
				send(objExchange, 200, "application/rss+xml; charset=UTF-8", news(objMatch.group(1), strBase));
			} else if ((objMatch = Pattern.compile("/carousel/(\\w+)/(\\w+)\\.xml").matcher(strPath)).matches()) {
				send(objExchange, 200, "application/xml; charset=UTF-8", carousel(objMatch.group(1), objMatch.group(2), strBase));
			} else if ((objMatch = Pattern.compile("/img/([\\w.-]+\\.png)").matcher(strPath)).matches() && Files.exists(objData.resolve("img").resolve(objMatch.group(1)))) {
				send(objExchange, 200, "image/png", Files.readAllBytes(objData.resolve("img").resolve(objMatch.group(1))));
			} else if ((objMatch = Pattern.compile("/ws/2/release/([\\w-]+)").matcher(strPath)).matches() && asin(objMatch.group(1)) != null) {
				// MusicBrainz itself returns a release's full metadata; this answer holds only the
				// status and the asin from releases.tsv.
				send(objExchange, 200, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\"><release id=\"" + xml(objMatch.group(1))
						+ "\"><status>Official</status><asin>" + xml(asin(objMatch.group(1))) + "</asin></release></metadata>\n").getBytes(StandardCharsets.UTF_8));
			} else if ((objMatch = Pattern.compile("/images/P/(\\w+)\\._SL500_SS100_\\.jpg").matcher(strPath)).matches() && knownAsin(objMatch.group(1))) {
				// Amazon's image host sends a JPEG per product; here every known asin gets the
				// same cover.png, sent as image/png under the .jpg path.
				send(objExchange, 200, "image/png", Files.readAllBytes(objData.resolve("img/cover.png")));
			} else if (strPath.startsWith("/web/") || strPath.startsWith("/gp/search/")) {
				// A search under /gp/search/ returns no results, unlike Amazon's search, only a
				// page naming the path and the decoded query fields.
				send(objExchange, 200, "text/html; charset=UTF-8", page(strPath, objURI.getRawQuery()));
			} else {
				send(objExchange, 404, "text/plain", ("No " + strPath + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(objExchange, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange objExchange, int intStatus, String strType, byte[] arrBody) throws IOException {
		objExchange.getResponseHeaders().set("Content-Type", strType);
		objExchange.sendResponseHeaders(intStatus, arrBody.length);
		try (OutputStream objOut = objExchange.getResponseBody()) {
			objOut.write(arrBody);
		}
	}

	/**
	 * The day's programmes from the weekly list, in this machine's local time.
	 */
	private byte[] schedule(String strStation, LocalDate dtDate) {
		String strDay = dtDate.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.UK);
		DateTimeFormatter objFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		StringBuilder objXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<epg xmlns:epg=\"http://www.worlddab.org/schemas/epgSchedule/14\">\n<schedule>\n");
		objXML.append("<scope startTime=\"").append(dtDate.atStartOfDay().format(objFormat)).append("\" stopTime=\"").append(dtDate.plusDays(1).atStartOfDay().format(objFormat)).append("\"/>\n");
		for (String[] arrRow : rows("schedule.tsv")) {
			if (!arrRow[0].equals("*") && !List.of(arrRow[0].split(",")).contains(strDay)) continue;
			LocalTime dtStart = LocalTime.parse(arrRow[1]);
			int intMinutes = Integer.parseInt(arrRow[2]);
			String strID = strStation + "/" + dtDate.format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + arrRow[1].replace(":", "");
			objXML.append("<programme id=\"crid://").append(xml(strID)).append("\" shortId=\"").append(Math.abs(strID.hashCode())).append("\">\n");
			objXML.append("<epg:mediumName>").append(xml(arrRow[3])).append("</epg:mediumName>\n");
			objXML.append("<epg:location><epg:time time=\"").append(dtDate.atTime(dtStart).format(objFormat)).append("\" duration=\"PT").append(intMinutes / 60).append("H").append(intMinutes % 60).append("M\"/></epg:location>\n");
			objXML.append("<epg:mediaDescription><epg:shortDescription>").append(xml(arrRow[4])).append("</epg:shortDescription></epg:mediaDescription>\n");
			String[] arrFields = {"emailAddress", "phoneNumber", "textNumber", "textPrefix"};
			for (int intField = 0; intField < arrFields.length; intField++) {
				if (!arrRow[5 + intField].isEmpty()) objXML.append("<epg:").append(arrFields[intField]).append(">").append(xml(arrRow[5 + intField])).append("</epg:").append(arrFields[intField]).append(">\n");
			}
			objXML.append("</programme>\n");
		}
		return objXML.append("</schedule>\n</epg>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] news(String strStation, String strBase) {
		DateTimeFormatter objRFC822 = DateTimeFormatter.RFC_1123_DATE_TIME;
		StringBuilder objXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		objXML.append("<title>").append(xml(strStation)).append(" news</title>\n<link>").append(strBase).append("/web/").append(strStation).append("/news.html</link>\n<ttl>15</ttl>\n");
		objXML.append("<image>\n<url>").append(strBase).append("/img/").append(xml(strStation)).append("-logo.png</url>\n<title>").append(xml(strStation)).append(" news</title>\n<link>").append(strBase).append("/web/").append(strStation).append("/news.html</link>\n</image>\n");
		int intItem = 0;
		for (String[] arrRow : rows("news.tsv")) {
			if (!arrRow[0].equals(strStation)) continue;
			String strLink = strBase + "/web/" + strStation + "/news/" + (++intItem) + ".html";
			objXML.append("<item>\n<title>").append(xml(arrRow[1])).append("</title>\n<link>").append(strLink).append("</link>\n<guid>").append(strLink).append("</guid>\n");
			objXML.append("<description>").append(xml(arrRow[2])).append("</description>\n<pubDate>").append(ZonedDateTime.now().minusHours(Long.parseLong(arrRow[3])).format(objRFC822)).append("</pubDate>\n</item>\n");
		}
		return objXML.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] carousel(String strStation, String strCarousel, String strBase) {
		StringBuilder objXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<carousel>\n");
		for (String[] arrRow : rows("carousels.tsv")) {
			if (!arrRow[0].equals(strStation) || !arrRow[1].equals(strCarousel)) continue;
			objXML.append("<slide id=\"").append(xml(arrRow[2])).append("\" advertName=\"").append(xml(arrRow[3]))
					.append("\" linkUrl=\"").append(arrRow[4].isEmpty() ? "" : strBase + xml(arrRow[4]))
					.append("\" imageUrl=\"").append(strBase).append("/img/").append(xml(arrRow[5])).append("\"/>\n");
		}
		return objXML.append("</carousel>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private String asin(String strMBID) {
		for (String[] arrRow : rows("releases.tsv")) {
			if (arrRow[0].equals(strMBID)) return arrRow[1];
		}
		return null;
	}

	private boolean knownAsin(String strASIN) {
		for (String[] arrRow : rows("releases.tsv")) {
			if (arrRow[1].equals(strASIN)) return true;
		}
		return false;
	}

	/**
	 * A plain page that says what was asked for: the page's path, or the search's fields.
	 */
	private static byte[] page(String strPath, String strQuery) {
		StringBuilder objHTML = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(xml(strPath)).append("</title></head><body>\n<h1>").append(xml(strPath)).append("</h1>\n");
		if (strQuery != null) {
			objHTML.append("<dl>\n");
			for (String strPair : strQuery.split("&")) {
				String[] arrPair = strPair.split("=", 2);
				objHTML.append("<dt>").append(xml(URLDecoder.decode(arrPair[0], StandardCharsets.UTF_8))).append("</dt><dd>")
						.append(xml(arrPair.length > 1 ? URLDecoder.decode(arrPair[1], StandardCharsets.UTF_8) : "")).append("</dd>\n");
			}
			objHTML.append("</dl>\n");
		}
		return objHTML.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}
}
