/*
 * Stand-in for the Twitter API that twitter4j-core 4.0.7 calls for BFSTweetActivity, which these
 * machines can't reach: oauth/request_token, the PIN authorization page (oauth/authorize, holding
 * the PIN in #oauth_pin code), oauth/access_token (only for a request token and its PIN) and
 * 1.1/statuses/update.json (only for an access token it gave out). OAuth signatures are not
 * checked. pointTwitter4jAt(port) sets twitter4j's own properties so that its clients call it.
 */
package com.eltanix.android.twitter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server answering the Twitter API calls that twitter4j makes for the tweet flow.
 */
public class BFSTwitterApiStandIn
{
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer m_server;
	private final SecureRandom m_random = new SecureRandom();
	private final AtomicLong m_nextId = new AtomicLong(1);
	/** PIN for each request token given out and not yet exchanged. */
	private final Map<String, String> m_pins = new ConcurrentHashMap<String, String>();
	/** User id for each access token given out. */
	private final Map<String, Long> m_users = new ConcurrentHashMap<String, Long>();
	private final List<String> m_statuses = new CopyOnWriteArrayList<String>();

	////////////////////////////////////////////////////////////////////////////
	private BFSTwitterApiStandIn(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/oauth/request_token", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String token = newSecret();
				m_pins.put(token, String.format(Locale.ROOT, "%07d", m_random.nextInt(10000000)));
				answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newSecret() + "&oauth_callback_confirmed=true");
			}
		});
		m_server.createContext("/oauth/authorize", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String pin = m_pins.get(String.valueOf(params(exchange).get("oauth_token")));
				if (pin == null)
				{
					answer(exchange, 403, "text/html", "<html><body><p>This request token is not valid.</p></body></html>");
					return;
				}
				answer(exchange, 200, "text/html", "<html><body><p>Enter this PIN in the application.</p><div id=\"oauth_pin\"><p><kbd aria-labelledby=\"code-desc\"><code>" + pin + "</code></kbd></p></div></body></html>");
			}
		});
		m_server.createContext("/oauth/access_token", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> params = params(exchange);
				String token = params.get("oauth_token");
				String verifier = params.get("oauth_verifier");
				if (token == null || verifier == null || !m_pins.remove(token, verifier))
				{
					answer(exchange, 401, "text/plain", "Invalid request token or PIN.");
					return;
				}
				long userId = m_nextId.getAndIncrement();
				String accessToken = userId + "-" + newSecret();
				m_users.put(accessToken, userId);
				answer(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + newSecret() + "&user_id=" + userId + "&screen_name=user" + userId);
			}
		});
		m_server.createContext("/1.1/statuses/update.json", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> params = params(exchange);
				Long userId = m_users.get(String.valueOf(params.get("oauth_token")));
				String text = params.get("status");
				if (userId == null)
				{
					answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
				if (text == null)
				{
					answer(exchange, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
					return;
				}
				m_statuses.add(text);
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String now = quote(format.format(new Date()));
				long id = m_nextId.getAndIncrement();
				String user = "{\"id\":" + userId + ",\"id_str\":\"" + userId + "\",\"name\":\"user" + userId + "\",\"screen_name\":\"user" + userId + "\",\"created_at\":" + now + "}";
				answer(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":" + now + ",\"text\":" + quote(text) + ",\"user\":" + user + "}");
			}
		});
		m_server.start();
	}

	/**
	 * Starts a stand-in on 127.0.0.1.
	 * @param port the port to listen on, or 0 for any free port
	 * @return the running stand-in
	 */
	public static BFSTwitterApiStandIn start(int port) throws IOException
	{
		return new BFSTwitterApiStandIn(port);
	}

	/**
	 * @return the port the stand-in listens on
	 */
	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	/**
	 * Stops listening.
	 */
	public void stop()
	{
		m_server.stop(0);
	}

	/**
	 * @return the texts of the statuses posted so far, oldest first
	 */
	public List<String> getStatuses()
	{
		return m_statuses;
	}

	/**
	 * Points twitter4j at a stand-in on 127.0.0.1 through its system properties. twitter4j reads
	 * them once, when its configuration is first used, so this must run before the first
	 * TwitterFactory is created.
	 * @param port the stand-in's port
	 */
	public static void pointTwitter4jAt(int port)
	{
		for (Map.Entry<String, String> property : twitter4jProperties(port).entrySet())
		{
			System.setProperty(property.getKey(), property.getValue());
		}
	}

	/**
	 * Runs a stand-in until the process is stopped and prints the twitter4j properties that point
	 * a client at it.
	 * @param args the port to listen on
	 */
	public static void main(String[] args) throws IOException
	{
		BFSTwitterApiStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("Twitter API stand-in listening on 127.0.0.1:" + standIn.getPort() + "; point twitter4j at it with:");
		for (Map.Entry<String, String> property : twitter4jProperties(standIn.getPort()).entrySet())
		{
			System.out.println("  -D" + property.getKey() + "=" + property.getValue());
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private static Map<String, String> twitter4jProperties(int port)
	{
		String base = "http://127.0.0.1:" + port + "/";
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		properties.put("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		properties.put("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		properties.put("twitter4j.restBaseURL", base + "1.1/");
		return properties;
	}

	////////////////////////////////////////////////////////////////////////////
	private String newSecret()
	{
		return new java.math.BigInteger(130, m_random).toString(36);
	}

	/** Parameters from the query, a form body and the OAuth Authorization header. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		addForm(params, exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}
		addForm(params, body.toString("UTF-8"));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
		{
			Matcher matcher = HEADER_PARAM.matcher(authorization);
			while (matcher.find())
			{
				params.put(matcher.group(1), decode(matcher.group(2)));
			}
		}
		return params;
	}

	private static void addForm(Map<String, String> params, String form) throws UnsupportedEncodingException
	{
		if (form == null || form.length() == 0)
		{
			return;
		}
		for (String pair : form.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
	}

	private static String decode(String s) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(s, "UTF-8");
	}

	private static String quote(String s)
	{
		StringBuilder json = new StringBuilder("\"");
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
			{
				json.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				json.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
			}
			else
			{
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
