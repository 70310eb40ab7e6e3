/*
 * Talks to the Omegle chat server over HTTP. The constructor makes a random 8-character id and
 * builds the endpoint URLs. The connect methods post to the start URL and store the returned
 * clientID as chatId, and later calls for events, messages, typing and disconnect post that id as
 * form data through wget. The URLs are static, so every instance shares them, and a newer instance
 * or randomizeROOT rebuilds them with its own randid. chatId also holds the connection state: the
 * connect methods do nothing while it is set, and the messaging methods do nothing until it is.
 */
package org.dorveren.fromegle;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmegleAPI {
	/**
	 * Static and rebuilt by setOmegleURLs, so all instances send their requests to the same
	 * endpoints.
	 */
	public static URL start_url;
	public static URL events_url;
	public static URL send_url;
	public static URL disc_url;
	public static URL type_url;
	public static URL stoptype_url;
	public static URL recaptcha_url;
	public static URL feedback_url;
	public static URL count_url;

	public static String OMEGLE_ROOT = "http://omegle.com/";
	private static String[] OMEGLE_ROOTS = 
		{"http://omegle.com/"};

	// constants for interacting with omegle:
	public static final String EV_WAITING = "waiting"; // in the strangers list
														// now, please wait.
	public static final String EV_CONNECTING = "connecting";
	public static final String EV_CONNECTED = "connected";
	public static final String EV_QUESTION = "question"; // for spy chats,
															// returns string in
															// position 1
	public static final String EV_SPYMESSAGE = "spyMessage";
	public static final String EV_SPYTYPING = "spyTyping";
	public static final String EV_SPYSTOPTYPING = "spyStoppedTyping";
	public static final String EV_SPYDISCONNECTED = "spyDisconnected";
	public static final String EV_SUGGESTSPY = "suggestSpyee"; // i.e. you are
																// allowed to be
																// a spy soon
	public static final String EV_TYPING = "typing";
	public static final String EV_STOPPED_TYPING = "stoppedTyping";
	public static final String EV_RECEIVED_MSG = "gotMessage";
	public static final String EV_COUNT = "count";
	public static final String EV_DISCONNECT = "strangerDisconnected";
	public static final String EV_OMEGLER_DISCONNECT = "meDisconnected";
	public static final String EV_COMMONLIKE = "commonLikes";
	public static final String EV_ERROR = "error"; // connect to server error
	public static final String EV_IDENTDIGESTS = "identDigests";
	public static final String EV_RECAPTCHA = "recaptchaRequired";
	public static final String EV_ANTINUDEBANNED = "antinudeBanned";
	public static final String EV_SERVERMESSAGE = "serverMessage"; // string
																	// server
																	// message in
																	// position
																	// 1
	public static final String EV_RECAPTCHA_REJECTED = "recaptchaRejected";
	
	public static final String EV_FROMEGLEMESSAGE = "fromegleMessage";
	
	public static final String EV_SENDMESSAGE = "msg";

	private final Pattern escape_regex = Pattern
			.compile("\\\\(['\"\\\\bfnrt]|u(....))");
	private final Pattern str_regex = Pattern
			.compile("(\")((?>(?:(?>[^\"\\\\]+)|\\\\.)*))\\1");

	private String chatId = null;
	private boolean dead = false;
	private String randid = "";

	public OmegleAPI() {
		for (int i = 0; i < 8; i++) {
			int c = (int) Math.floor(32.0 * Math.random());
			randid += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(c);
		}
		setOmegleURLs();
	}

	public void randomizeROOT() {
		// Math.random() is below 1, so the index always stays below the array length; with one
		// root the same URL is always picked.
		OMEGLE_ROOT = OMEGLE_ROOTS[(int) (OMEGLE_ROOTS.length * Math.random())];
		setOmegleURLs();
	}

	/**
	 * Returns the latest events
	 */
	public List<OmegleEvent> getEvents() {
		String events = wget(events_url, true, new String[] { "id", chatId });
		// wget reports failures as marker strings such as "URL_ERROR" rather than null; those are
		// not valid JSON, so betterUnJsonify logs them and returns null.
		return (events == null) ? null : betterUnJsonify(events);
	}

	/**
	 * Each element is an array of the event name followed by its arguments. For example,
	 * ["gotMessage","hi"] becomes event "gotMessage" with args {"hi"}, and ["connected"] gets args
	 * {""}. Entries named "statusInfo" are dropped. Any parse error throws away the whole batch
	 * and returns null, including events already parsed.
	 */
	private List<OmegleEvent> betterUnJsonify(String jsonString) {
		
		List<OmegleEvent> unJsonEvents;
		if (jsonString == null) {
			unJsonEvents = null;
		} else {
			unJsonEvents = new LinkedList<OmegleEvent>();
			
			try{
				JSONArray	array = new JSONArray(jsonString);
				
				for(int i=0; i < array.length(); i++){
					JSONArray elem = array.getJSONArray(i);
					
					if(elem.getString(0).equals("statusInfo"))
						continue;
					
					if(elem.length() == 1)
						unJsonEvents.add(new OmegleEvent(elem.getString(0),
								new String[]{""}, -1));
					else {
						String[] el = new String[elem.length() - 1];
						for(int j = 1; j < elem.length(); j++)
							el[j - 1] = elem.getString(j);
						
						unJsonEvents.add(new OmegleEvent(elem.getString(0),
								el, -1));
					}
						
				}
			} catch (Exception ex) {
				Log.d("FROMEGLE_JSON_MESSAGE_FAILURE", jsonString);
				ex.printStackTrace();
				unJsonEvents = null;
			}
			
		}
		return unJsonEvents;
	}

	public boolean connect(String[] interests) {
		boolean connected = false;
		if (chatId == null && !dead) {
			String startr;
			if (interests == null || interests.length == 0)
				startr = wget(start_url, true, new String[] {});
			else {
				String i_url = null;
				URL i_URL;
				try {
					// Appends the interests as a URL-encoded JSON array. For {"a b","c"} this
					// gives &topics=%5B%22a+b%22%2C%22c%22%5D, which decodes to ["a b","c"].
					i_url = start_url.toString() + "&topics=%5B";
					for (int i = 0; i < interests.length; i++) {
						i_url += "%22"
								+ URLEncoder.encode(interests[i], "UTF-8")
								+ "%22";
						if (i + 1 < interests.length)
							i_url += "%2C";
					}
					i_url += "%5D";
					i_URL = new URL(i_url);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d("OHMEGLER_API", i_url);
					return connected;
				}
				startr = wget(i_URL, true, new String[] {});
			}
			if (startr == null)
				return connected;
			else{
				// Succeeds only when the reply is a JSON object with a clientID; a wget error
				// marker fails to parse and leaves chatId null.
				try {
					chatId = new JSONObject(startr).getString("clientID");
					connected = true;
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return connected;
	}

	public boolean connectSpyMode() {
		boolean connected = false;
		if (chatId == null && !dead) {
			String startr;
			try {
				// Adds wantsspy=1 to the start URL; the reply is handled the same way as in
				// connect.
				URL spyUrl = new URL(start_url.toString() + "&wantsspy=1");
				startr = wget(spyUrl, true, new String[] {});
				if (startr == null)
					return connected;

			} catch (Exception e) {
				Log.d("API", e.toString());
				return connected;
			}
				try {
					chatId = new JSONObject(startr).getString("clientID");
					connected = true;
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			
		}
		return connected;
	}

	public boolean connectSpyMode(String question) {
		boolean connected = false;
		if (chatId == null && !dead) {
			String startr;
			try {
				// Sends the question, URL-encoded, as the ask parameter; the reply is handled as
				// in the other connect methods.
				URL spyUrl = new URL(start_url.toString() + "&ask="
						+ URLEncoder.encode(question, "UTF-8"));
				startr = wget(spyUrl, true, new String[] {});
				if (startr == null)
					return connected;

			} catch (Exception e) {
				Log.d("API", e.toString());
				return connected;
			}
				try {
					chatId = new JSONObject(startr).getString("clientID");
					connected = true;
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			
		}
		return connected;
	}

	public boolean isConnected() {
		return chatId != null;
	}

	public boolean sendMsg(String msg) {
		boolean sent = false;
		if (chatId != null) {
			String sendr = wget(send_url, true, new String[] { "id", chatId,
					EV_SENDMESSAGE, msg });
			// The server answers "win" on success; any other body, including a wget error marker,
			// counts as failure.
			if (sendr != null)
				sent = sendr.equals("win");
		}
		return sent;
	}

	public boolean startTyping() {
		boolean result = false;
		if (chatId != null) {
			String response = wget(type_url, true, new String[] { "id", chatId });
			result = (response != null && response.equals("win"));
		}
		
		return result;
	}

	public boolean stoppedTyping() {
		boolean result = false;
		if (chatId != null) {
			
			String response = wget(stoptype_url, true, new String[] { "id", chatId });
			result = (response != null && response.equals("win"));
		}

		return result;
	}

	public boolean disconnect() {
		// If chatId is null, wget returns "NO_DATA_TO_POST" without sending anything. chatId is
		// cleared and true is returned whatever the reply.
		wget(disc_url, true, new String[] { "id", chatId });
		chatId = null;
		return true;
	}

	/**
	 * Sets the OMEGLE_ROOT url of the program plus all the API links based on
	 * said url.
	 */
	private void setOmegleURLs() {
		// A MalformedURLException is swallowed, which leaves the URLs as they were before.
		try {
			start_url = new URL(OMEGLE_ROOT
					+ "start?rcs=1&firstevents=1&spid=&randid=" + randid
					+ "&lang=en&m=1");

			events_url = new URL(OMEGLE_ROOT + "events");
			
			send_url = new URL(OMEGLE_ROOT + "send");
			
			disc_url = new URL(OMEGLE_ROOT + "disconnect");
			
			type_url = new URL(OMEGLE_ROOT + "typing");
			
			stoptype_url = new URL(OMEGLE_ROOT + "stoppedtyping");
			
			recaptcha_url = new URL(OMEGLE_ROOT + "recaptcha");
			
			count_url = new URL(OMEGLE_ROOT + "count");
			
			feedback_url = new URL(OMEGLE_ROOT + "feedback");
			
		} catch (MalformedURLException e) {
		}

	}

	private String unJsonify(String jsonString) {
		Matcher m = escape_regex.matcher(jsonString);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String escaped = m.group(1);
			char e = escaped.charAt(0);

			char c;

			switch (e) {
			case 'b':
				c = '\b';
				break;
			case 'f':
				c = '\f';
				break;
			case 'n':
				c = '\n';
				break;
			case 'r':
				c = '\r';
				break;
			case 't':
				c = '\t';
				break;
			case 'u':
				c = (char) Integer.parseInt(m.group(2), 16);
				break;
			case '\\':
			case '\"':
			case '\'':
				c = e;
				break;
			default:
				c = e;
			}
			try {
				m.appendReplacement(sb, "" + c);// Need "" or append will just
												// append number	
			} catch (Exception ex) {
				System.err.println("[" + new Date() + "]:");
				System.err.println("sb = " + sb.toString());
				System.err.println("e = " + e);
				System.err.println("c = " + c);
				System.err.println("escaped = " + escaped);
				System.err.println("m.group(0) = " + m.group(0));

				ex.printStackTrace();
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void requestCaptchaReduction() {
		// Posts the feedback form with empty email and address fields and one message chosen from
		// captchaMessages.
		wget(feedback_url, true, new String[] { "email", "", "realaddr", "", "message", randomCaptchaReductionMessage() });
	}

	String[] captchaMessages = { "There are captchas every conversation!",
			"Why are there so many captchas?",
			"Captchas! Captchas EVERYWHERE!", "These captchas are annoying",
			"Why do I have a ReCaptcha every time?",
			"Captchas are annoying, get rid of them.",
			"Please get rid of captchas...", "so much captcha!",
			"captcha captcha captcha!", "please stop captcha",
			"I HATE recaptcha", "captchas are stupid", "stop the captchas!",
			"captchas are annoying!", "captcha. stop. please.",
			"Captchas... again... EVERY TIME.",
			"please stop all of the captchas", "I dun like captchas",
			"stupid captchas.", "Captches, every freaking time!",
			"So. Many. Captchas.", "Why do you always have captchas?",
			"Cant you get rid of captchas?", "captches every time",
			"recaptcha is annoying", "please stop recaptcha",
			"I will beg and plead for captchas to go away",
			"Isnt filling out one recaptcha enough?",
			"one captcha is all it takes? right?",
			"one captcha should prove im human",
			"how many captchas do you make people fill out?",
			"why one captcha per message? One is enough",
			"one captcha only, please?", "please, no more captchas",
			"please please please please stop captchaing EVERY TIME",
			"Every freaking conversation. A captcha. WHY!?" };

	private String randomCaptchaReductionMessage() {
		// nextInt(length) returns 0..length-1, so every message can be picked and none is out of
		// range.
		return captchaMessages[new Random().nextInt(captchaMessages.length)];
	}

	/**
	 * do a web request and get the contents of the resulting page. First two
	 * params must be the URL to request, and true if post data should be sent,
	 * false if not, and then series of key-value pairs need to be in
	 * String[] post_data.
	 */
	public String wget(URL url, boolean post, String... post_data) {
		try {
			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
			if (post) {
				String msg = "";
				boolean key = false;
				for (String s : post_data) {
					if(s == null)
						return "NO_DATA_TO_POST";
					
					msg += URLEncoder.encode(s, "UTF-8");

					// key flips after each string, so a key is followed by "=" and its value by
					// "&". For {"id","abc","msg","hi there"} the body becomes
					// "id=abc&msg=hi+there&".
					if (!key)
						key = true;
					else
						key = false;

					if (key)
						msg += "=";
					else
						msg += "&";
				}
				urlcon.setDoOutput(true);
				OutputStream urlout = urlcon.getOutputStream();
				urlout.write(msg.getBytes());
				urlout.close();
			}
			InputStream urlin;
			try {
				urlin = urlcon.getInputStream();
			} catch (Exception ex) {
				ex.printStackTrace();
				return "NO_INPUT_STREAM";
			}
			int len = 0;
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] buffer = new byte[1023];
			// read returns -1 only at end of stream, so the loop collects the whole body; it is
			// decoded with the platform default charset.
			while ((len = urlin.read(buffer)) >= 0)
				received.write(buffer, 0, len);
			urlin.close();
			String s = received.toString();
			
			Log.d("FOMEGLE_DATA_RECEIVED", s);
			
			return s;
		} catch (Exception e) {
			System.err.println("[" + url + "]:");
			e.printStackTrace();
			return "URL_ERROR";
		}
	}

	/**
	 * Setting an id marks the session connected, which enables messaging and makes the connect
	 * methods do nothing until disconnect clears it.
	 */
	public void setChatId(String id){
		chatId=id;
	}
	public String getChatId(){
		return chatId;
	}
}
