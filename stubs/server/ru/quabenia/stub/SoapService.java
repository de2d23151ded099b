/*
 * Stands in for the site's SOAP web service (http://service.citymap.example/ws/) in the stub
 * server: accounts, firm responses and firm photos, kept in memory. Also serves each photo as an
 * image at its preview and full URLs (/photos/<id>/preview.jpg, /photos/<id>/full.jpg).
 * A refusal is a SOAP 1.1 fault whose faultstring names the reason.
 */
package ru.quabenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapService implements HttpHandler {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String NAMESPACE = "http://service.citymap.example/ws/";
	static final String PHOTO_URL = "http://service.citymap.example/photos/";
	static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** What the service reads back of a registration: the sign-in and the author's nick. */
	static class Account {
		int id;
		String password, firstName, secondName;
	}

	static class Review {
		int id, firmId, rating;
		Account author;
		String text;
		long time;
	}

	static class Photo {
		int id, firmId;
		String title;
		byte[] jpeg;
	}

	/** A refusal, answered as a SOAP fault. */
	static class Fault extends Exception {
		Fault(String reason) {
			super(reason);
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final List<Review> reviews = new ArrayList<>();
	private final List<Photo> photos = new ArrayList<>();
	private int lastId;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// StubServer.handle closes the exchange.
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/ws")) {
			handleSoap(exchange);
		} else if (path.startsWith("/photos/")) {
			handlePhoto(exchange, path);
		} else {
			StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	void handlePhoto(HttpExchange exchange, String path) throws IOException {
		// /photos/<id>/preview.jpg or /photos/<id>/full.jpg; the preview is the uploaded JPEG too
		String[] parts = path.split("/");
		Photo found = null;
		if (parts.length == 4 && (parts[3].equals("preview.jpg") || parts[3].equals("full.jpg"))) {
			synchronized (this) {
				for (Photo photo : photos) {
					if (String.valueOf(photo.id).equals(parts[2]))
						found = photo;
				}
			}
		}
		if (found == null)
			StubServer.send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
		else
			StubServer.send(exchange, 200, "image/jpeg", found.jpeg);
	}

	void handleSoap(HttpExchange exchange) throws IOException {
		String answer;
		int status = 500;
		try {
			Element method = firstChild(firstChild(parse(exchange.getRequestBody()), "Body"), null);
			Map<String, String> args = new HashMap<>();
			for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element e = (Element) n;
					args.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
				}
			}
			String name = method.getLocalName();
			StringBuilder out = new StringBuilder();
			synchronized (this) {
				call(name, args, out);
			}
			answer = "<ns:" + name + "Response xmlns:ns=\"" + NAMESPACE + "\">" + out + "</ns:" + name + "Response>";
			status = 200;
		} catch (Fault fault) {
			answer = fault("soap:Client", fault.getMessage());
		} catch (Exception ex) {
			answer = fault("soap:Server", String.valueOf(ex));
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"" + XSI + "\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>";
		StubServer.send(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static String fault(String code, String reason) {
		return "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(reason)
				+ "</faultstring></soap:Fault>";
	}

	void call(String name, Map<String, String> args, StringBuilder out) throws Fault {
		switch (name) {
		case "register":
			register(args);
			break;
		case "getSiteUser": {
			Account account = signIn(args);
			property(out, "id", account == null ? null : account.id);
			break;
		}
		case "getFirmResponses":
			getFirmResponses(Integer.parseInt(args.get("firmId")), Integer.parseInt(args.get("page")),
					Integer.parseInt(args.get("perPage")), out);
			break;
		case "addFirmResponse":
			addFirmResponse(args);
			break;
		case "deleteFirmResponse":
			deleteFirmResponse(author(args), Integer.parseInt(args.get("responseId")));
			break;
		case "getFirmPhotos":
			getFirmPhotos(Integer.parseInt(args.get("firmId")), out);
			break;
		case "addFirmPhoto": {
			author(args);
			Photo photo = new Photo();
			photo.id = ++lastId;
			photo.firmId = Integer.parseInt(args.get("firmId"));
			photo.title = args.get("title");
			photo.jpeg = Base64.getMimeDecoder().decode(args.get("image"));
			photos.add(photo);
			break;
		}
		default:
			throw new Fault("UnknownMethod");
		}
	}

	void register(Map<String, String> args) throws Fault {
		String email = args.get("email");
		if (email == null || !MAIL.matcher(email).matches())
			throw new Fault("IncorrectMail");
		if (accounts.containsKey(email.toLowerCase()))
			throw new Fault("AlreadyUsedMail");
		if (isEmpty(args.get("password")) || isEmpty(args.get("firstName")))
			throw new Fault("ErrorReg");
		Account account = new Account();
		account.id = ++lastId;
		account.password = args.get("password");
		account.firstName = args.get("firstName");
		account.secondName = args.get("secondName");
		accounts.put(email.toLowerCase(), account);
	}

	/** The account of the login and password, or null. */
	Account signIn(Map<String, String> args) {
		String login = args.get("login");
		Account account = login == null ? null : accounts.get(login.toLowerCase());
		return account != null && account.password.equals(args.get("password")) ? account : null;
	}

	Account author(Map<String, String> args) throws Fault {
		Account account = signIn(args);
		if (account == null)
			throw new Fault("AccessDenied");
		return account;
	}

	void addFirmResponse(Map<String, String> args) throws Fault {
		Account author = author(args);
		String text = args.get("text");
		int length = text == null ? 0 : text.length();
		if (length < 70)
			throw new Fault("MessageTooShort");
		if (length > 4000)
			throw new Fault("MessageTooLong");
		Review review = new Review();
		review.id = ++lastId;
		review.author = author;
		review.firmId = Integer.parseInt(args.get("firmId"));
		review.text = text;
		review.rating = Integer.parseInt(args.get("rating"));
		review.time = System.currentTimeMillis() / 1000;
		reviews.add(review);
	}

	void deleteFirmResponse(Account author, int responseId) throws Fault {
		for (Review review : reviews) {
			if (review.id == responseId) {
				if (review.author != author)
					throw new Fault("AccessDenied");
				reviews.remove(review);
				return;
			}
		}
		throw new Fault("NotFound");
	}

	/** Newest first; pages counted from 1; with no responses, pages is 0 and no page is given. */
	void getFirmResponses(int firmId, int page, int perPage, StringBuilder out) {
		List<Review> list = new ArrayList<>();
		for (Review review : reviews) {
			if (review.firmId == firmId)
				list.add(0, review);
		}
		int pages = (list.size() + perPage - 1) / perPage;
		property(out, "pages", pages);
		if (pages == 0)
			return;
		property(out, "page", page);
		for (int i = Math.max(0, (page - 1) * perPage); i < Math.min(list.size(), page * perPage); i++) {
			Review review = list.get(i);
			out.append("<list>");
			property(out, "id", review.id);
			property(out, "text", review.text);
			property(out, "rating", review.rating);
			property(out, "address", null);
			property(out, "answer", null);
			property(out, "timestamp", review.time);
			out.append("<user>");
			property(out, "id", review.author.id);
			property(out, "nick", (review.author.firstName + " " + nonNull(review.author.secondName)).trim());
			out.append("</user></list>");
		}
	}

	void getFirmPhotos(int firmId, StringBuilder out) {
		for (Photo photo : photos) {
			if (photo.firmId == firmId) {
				out.append("<photo>");
				property(out, "id", photo.id);
				property(out, "title", photo.title);
				property(out, "preview", PHOTO_URL + photo.id + "/preview.jpg");
				property(out, "full", PHOTO_URL + photo.id + "/full.jpg");
				out.append("</photo>");
			}
		}
	}

	static void property(StringBuilder out, String name, Object value) {
		if (value == null)
			out.append('<').append(name).append(" xsi:nil=\"true\"/>");
		else
			out.append('<').append(name).append('>').append(escape(value.toString()))
					.append("</").append(name).append('>');
	}

	static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in).getDocumentElement();
	}

	/** The first child element, of that local name when one is given. */
	static Element firstChild(Element parent, String localName) throws Fault {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		throw new Fault("BadRequest");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String nonNull(String s) {
		return s == null ? "" : s;
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
