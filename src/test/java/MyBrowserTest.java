/*
 * Tests run the MyBrowser MIDlet in MicroEmulator's headless runner against a local HTTP server on
 * a loopback port. The server serves pages, images, a binary file and a WAV clip from a static
 * map. serve fills the map and starts the server once for the class. start launches a new MIDlet
 * before each test and waits for its main form. Tests send commands by calling commandAction
 * directly, with Command objects read by reflection from MyBrowser's static fields. They then poll
 * with waitFor, because loading and display changes happen on the MIDlet's own threads, and read
 * the result through texts, count and link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs MyBrowser in the headless emulator against pages served on 127.0.0.1.
 */
public class MyBrowserTest
{
	/**
	 * Maps a request path to a two-element array: the content type string, then the body bytes.
	 */
	static HashMap files = new HashMap();
	static String base;
	/**
	 * Replaced in start before every test.
	 */
	MyBrowser midlet;

	@BeforeClass
	public static void serve() throws Exception
	{
		// Covers named, decimal and hex entities, plus an "&#67" with no semicolon that the test
		// expects to stay literal. Also has style and script text that must not show, form inputs,
		// absolute and relative links, an image inside a link, and link text split by a b tag.
		put("/site/index.html", "text/html", ("<html><head><title>Test Page</title><style type=\"text/css\">p { color: red }</style><style>q { color: blue }</style>"
			+ "<script>var hidden = 1;</script></head><body>\nTom &amp; Jerry&nbsp;say&apos;s &copy; &#65;\n<p>Hex &#x42; semi; &#67</p>"
			+ "<form><input type=\"text\" name=\"q\"><input type=\"password\" name=\"p\"><input type=\"submit\" value=\"send\"><input type=\"reset\" value=\"clear\"></form>"
			+ "<a href=\"/site/page2.html\">Second page</a> <a href=\"page3.html\"><img src=\"pic.png\"></a>"
			+ "<img src=\"pic.png\"> Intro <a href=\"page2.html\">Bold <b>link</b></a> after</body></html>").getBytes());
		put("/site/page2.html", "text/html", "<html><head><title>Page Two</title></head><body><a href='index.html'>Home again</a></body></html>".getBytes());
		put("/site/page3.html", "text/html", "<html><head><title>Page Three</title></head><body>Third body</body></html>".getBytes());
		// framesLoadIntoOneForm expects both frame bodies in one form, with the title of the last
		// frame loaded.
		put("/site/frames.html", "text/html", "<frameset cols=\"50%,50%\"><frame src=\"page2.html\"><frame src=\"page3.html\"></frameset>".getBytes());
		StringBuffer many = new StringBuffer("<title>Many</title>");
		// Builds 99 links L0 to L98, so "Hundredth" is link 100 and "Extra" link 101.
		for (int x = 0; x < 99; x++)
		{
			many.append("<a href=\"page3.html\">L").append(x).append("</a> ");
		}
		put("/site/many.html", "text/html", many.append("<a href=\"page2.html\">Hundredth</a> <a href=\"page3.html\">Extra</a>").toString().getBytes());
		put("/site/pic.png", "image/png", png(16, 8));
		// A 10:1 aspect ratio, so the viewer test can check a scaled height of width / 10.
		put("/site/wide.png", "image/png", png(1000, 100));
		put("/site/file.bin", "application/octet-stream", new byte[] {1, 2, 3});
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// 8000 Hz, 8-bit, mono, signed, little-endian; the 4000 zero frames make half a second of
		// silence.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[4000]), format, 4000), AudioFileFormat.Type.WAVE, wav);
		put("/site/sound.wav", "audio/x-wav", wav.toByteArray());

		// Port 0 lets the system pick a free port; the real port is read back when base is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Lookup uses the path only, so a query string is ignored; an unknown path gets a 404
			// with an empty body and no Content-Type.
			Object[] file = (Object[])files.get(exchange.getRequestURI().getPath());
			byte[] body = (file == null) ? new byte[0] : (byte[])file[1];
			if (file != null)
			{
				exchange.getResponseHeaders().set("Content-Type", (String)file[0]);
			}
			// A length of 0, as for the 404, makes HttpServer use chunked encoding, which closing
			// the stream ends.
			exchange.sendResponseHeaders((file == null) ? 404 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		base = "127.0.0.1:".concat(String.valueOf(server.getAddress().getPort())).concat("/site/");
	}

	static void put(String path, String type, byte[] body)
	{
		files.put(path, new Object[] {type, body});
	}

	static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A newly created TYPE_INT_RGB image is all black, so only its size matters.
		ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void start() throws Exception
	{
		// Remembered so the wait below cannot accept the MIDlet of the previous test, which may
		// still be current in the bridge.
		Object old = MIDletBridge.getCurrentMIDlet();
		// Keeps record stores in memory and loads MyBrowser with the system class loader, so the
		// cast and field access below see the same class as the test.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MyBrowser"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof MyBrowser);
		midlet = (MyBrowser)MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for what the MIDlet shows on its own threads. */
	static void waitFor(Condition condition) throws Exception
	{
		// 200 tries at 50 ms each gives the ten seconds. The last check is repeated in the
		// assertion, so a condition that turns true late still passes, and a timeout fails as an
		// assertion.
		for (int x = 0; x < 200 && !condition.holds(); x++)
		{
			Thread.sleep(50);
		}
		assertTrue(condition.holds());
	}

	static Command command(String name) throws Exception
	{
		// For example "go" reads the field goCommand; getDeclaredField reaches private fields, and
		// get(null) requires the field to be static.
		Field field = MyBrowser.class.getDeclaredField(name.concat("Command"));
		field.setAccessible(true);
		return (Command)field.get(null);
	}

	/** The texts of the form's string items, each followed by "|". */
	static String texts(Form form)
	{
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < form.size(); x++)
		{
			if (form.get(x) instanceof StringItem)
			{
				// Text fields, image items and other items are skipped, so the result lists only
				// string items, in form order.
				sb.append(((StringItem)form.get(x)).getText()).append('|');
			}
		}
		return sb.toString();
	}

	static int count(Form form, Class type)
	{
		int n = 0;
		for (int x = 0; x < form.size(); x++)
		{
			// isInstance also counts subclasses of the given type.
			n += type.isInstance(form.get(x)) ? 1 : 0;
		}
		return n;
	}

	void go(String url, String title) throws Exception
	{
		midlet.urlField.setString(url);
		midlet.commandAction(command("go"), midlet.mainForm);
		// Browser titles take the form "<page title> - MyBrowser v0.6.1", so this wait ends once
		// the page's title element has been read.
		waitFor(() -> midlet.browserForm.getTitle().equals(title));
	}

	/** The item that a phone lets select as a link: one with an item command listener (MicroEmulator keeps no appearance mode). */
	Item link(String text) throws Exception
	{
		// MicroEmulator keeps an item's listener in this private field, so it is read by
		// reflection.
		Field listener = Item.class.getDeclaredField("commandListener");
		listener.setAccessible(true);
		Form form = midlet.browserForm;
		for (int x = 0; x < form.size(); x++)
		{
			Item item = form.get(x);
			// An item with a listener that is not a StringItem matches the text "image", so
			// follow("image") takes the first linked image; the first match in form order wins,
			// and null means none yet.
			if (listener.get(item) != null && text.equals((item instanceof StringItem) ? ((StringItem)item).getText() : "image"))
			{
				return item;
			}
		}
		return null;
	}

	void follow(String text, String title) throws Exception
	{
		waitFor(() -> link(text) != null);
		// Passes the item itself, which calls the item-level commandAction, as when a phone user
		// selects a link.
		midlet.commandAction(command("select"), link(text));
		waitFor(() -> midlet.browserForm.getTitle().equals(title));
	}

	@Test
	public void startShowsMainMenu() throws Exception
	{
		assertEquals("Go to", midlet.urlField.getLabel());
		assertEquals("http://www.", midlet.urlField.getString());
		ChoiceGroup choice = midlet.loadImagesChoice;
		assertEquals("Load images?", choice.getLabel());
		assertEquals("Yes", choice.getString(0));
		assertEquals("No", choice.getString(1));
		assertEquals(0, choice.getSelectedIndex());
	}

	@Test
	public void goRendersPage() throws Exception
	{
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		waitFor(() -> texts(midlet.browserForm).indexOf("after") != -1);
		Form form = midlet.browserForm;
		String shown = texts(form);
		// Expects &nbsp; to become a plain space, &apos; to become ', &copy; to become ©, &#65; to
		// become A and &#x42; to become B; "&#67" stays as written, and the p tag starts a new
		// string item.
		assertTrue(shown, shown.indexOf("Tom & Jerry say's \u00a9 A|Hex B semi; &#67|") != -1);
		assertTrue(shown, shown.indexOf("hidden") == -1 && shown.indexOf("color") == -1);
		// Submit and reset inputs appear as string items holding their value attributes.
		assertTrue(shown, shown.indexOf("send|clear|") != -1);
		assertEquals(2, count(form, TextField.class));
		// Item 0 is the entity text, 1 is the "Hex" paragraph, 2 is field q and 3 is field p, so
		// index 3 is the password field.
		assertEquals(TextField.PASSWORD, ((TextField)form.get(3)).getConstraints());
		assertEquals("http://".concat(base).concat("index.html"), midlet.currentUrl);
	}

	@Test
	public void followLinks() throws Exception
	{
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		follow("Second page", "Page Two - MyBrowser v0.6.1");
		follow("Home again", "Test Page - MyBrowser v0.6.1");
		assertEquals("http://".concat(base).concat("index.html"), midlet.currentUrl);
		// The image inside the link to page3.html is the link target.
		follow("image", "Page Three - MyBrowser v0.6.1");
		go(base.concat("many.html"), "Many - MyBrowser v0.6.1");
		// Checks that the 100th link on a page can still be selected.
		follow("Hundredth", "Page Two - MyBrowser v0.6.1");
	}

	@Test
	public void linkTextInsideTagIsLink() throws Exception
	{
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		waitFor(() -> texts(midlet.browserForm).indexOf("after") != -1);
		// "link" is the bold text inside the anchor, and it must keep the anchor's target.
		follow("link", "Page Two - MyBrowser v0.6.1");
	}

	@Test
	public void framesLoadIntoOneForm() throws Exception
	{
		go(base.concat("frames.html"), "Page Three - MyBrowser v0.6.1");
		waitFor(() -> texts(midlet.browserForm).equals("Home again|Third body|"));
	}

	@Test
	public void pageImagesFollowLoadImagesChoice() throws Exception
	{
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		waitFor(() -> texts(midlet.browserForm).indexOf("after") != -1);
		// Both the linked image and the plain image load while "Yes" is selected.
		assertEquals(2, count(midlet.browserForm, ImageItem.class));
		// Choosing "No" then going back and reloading should leave no image items.
		midlet.loadImagesChoice.setSelectedIndex(1, true);
		midlet.commandAction(command("back"), midlet.browserForm);
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		waitFor(() -> texts(midlet.browserForm).indexOf("after") != -1);
		assertEquals(0, count(midlet.browserForm, ImageItem.class));
	}

	@Test
	public void imageViewerScalesToFormWidth() throws Exception
	{
		go(base.concat("wide.png"), "Image Viewer v1.0");
		// The viewer shows two items: the image item, then a string item with the URL.
		waitFor(() -> midlet.browserForm.size() == 2);
		javax.microedition.lcdui.Image image = ((ImageItem)midlet.browserForm.get(0)).getImage();
		int width = midlet.browserForm.getWidth();
		assertEquals(width, image.getWidth());
		// With a form width of 240, for example, the 1000x100 image scales to 240x24.
		assertEquals(width / 10, image.getHeight());
		assertEquals("http://".concat(base).concat("wide.png|"), texts(midlet.browserForm));
	}

	@Test
	public void otherTypeIsNamed() throws Exception
	{
		// Uses the URL field directly, not go, because the test checks the message and not a
		// title.
		midlet.urlField.setString(base.concat("file.bin"));
		midlet.commandAction(command("go"), midlet.mainForm);
		waitFor(() -> texts(midlet.browserForm).equals("This is not an html file. application/octet-stream is found.|"));
	}

	@Test
	public void mediaPlayerPlaysAudio() throws Exception
	{
		go(base.concat("sound.wav"), "Media Player v1.0");
		// The player is created on another thread, so the test waits for it.
		waitFor(() -> midlet.player != null);
		assertEquals("Now playing...|http://".concat(base).concat("sound.wav|"), texts(midlet.browserForm));
		assertEquals("audio/x-wav", midlet.player.getContentType());
	}

	@Test
	public void bookmarks() throws Exception
	{
		go(base.concat("index.html"), "Test Page - MyBrowser v0.6.1");
		// Adding from the browser form stores currentUrl.
		midlet.commandAction(command("addBookmark"), midlet.browserForm);
		midlet.commandAction(command("bookmarks"), midlet.mainForm);
		waitFor(() -> midlet.display.getCurrent() == midlet.bookmarkList);
		assertEquals(1, midlet.bookmarkList.size());
		assertEquals(midlet.currentUrl, midlet.bookmarkList.getString(0));

		// Adding from the list opens the bookmark box, and go there saves the new entry.
		midlet.commandAction(command("addBookmark"), midlet.bookmarkList);
		waitFor(() -> midlet.display.getCurrent() == midlet.bookmarkBox);
		midlet.bookmarkBox.setString("http://b");
		midlet.commandAction(command("go"), midlet.bookmarkBox);
		waitFor(() -> midlet.display.getCurrent() == midlet.bookmarkList);
		midlet.bookmarkList.setSelectedIndex(1, true);
		// Edit loads the selected entry into the box; go then replaces it in place, so the size
		// stays 2.
		midlet.commandAction(command("edit"), midlet.bookmarkList);
		assertEquals("http://b", midlet.bookmarkBox.getString());
		midlet.bookmarkBox.setString("http://c");
		midlet.commandAction(command("go"), midlet.bookmarkBox);
		assertEquals(2, midlet.bookmarkList.size());
		assertEquals("http://c", midlet.bookmarkList.getString(1));

		midlet.commandAction(command("delete"), midlet.bookmarkList);
		midlet.commandAction(command("delete"), midlet.bookmarkList);
		assertEquals(1, midlet.bookmarkList.size());
		// Select copies the remaining bookmark into the URL field and returns to the main form.
		midlet.commandAction(command("select"), midlet.bookmarkList);
		assertEquals(midlet.currentUrl, midlet.urlField.getString());
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		midlet.commandAction(command("edit"), midlet.bookmarkList);
		midlet.commandAction(command("back"), midlet.bookmarkBox);
		midlet.commandAction(command("addBookmark"), midlet.bookmarkList);
		midlet.bookmarkBox.setString("http://e");
		midlet.commandAction(command("go"), midlet.bookmarkBox);
		assertEquals(2, midlet.bookmarkList.size());

		// Two entries plus eight accepted adds make ten; the test expects the last two adds to be
		// dropped at that limit.
		for (int x = 0; x < 10; x++)
		{
			midlet.commandAction(command("addBookmark"), midlet.browserForm);
		}
		assertEquals(10, midlet.bookmarkList.size());
		// With the list full, go from the box is expected to overwrite the selected entry, index
		// 3, and not add one.
		midlet.bookmarkList.setSelectedIndex(3, true);
		midlet.bookmarkBox.setString("http://d");
		midlet.commandAction(command("go"), midlet.bookmarkBox);
		assertEquals(10, midlet.bookmarkList.size());
		assertEquals("http://d", midlet.bookmarkList.getString(3));

		midlet.bookmarks = new String[10];
		midlet.loadBookmarks();
		assertEquals(10, midlet.bookmarkCount);
		assertEquals("http://d", midlet.bookmarks[3]);
		assertEquals(midlet.currentUrl, midlet.bookmarks[9]);
	}

	@Test
	public void aboutAndBack() throws Exception
	{
		midlet.commandAction(command("about"), midlet.mainForm);
		Form about = midlet.aboutForm;
		waitFor(() -> midlet.display.getCurrent() == about);
		assertEquals(32, ((ImageItem)about.get(0)).getImage().getWidth());
		// The about form's string items keep their leading spaces and trailing newlines.
		assertTrue(texts(about).indexOf("  MyBrowser\n|Version:\n|  0.6.1\n|") != -1);
		midlet.commandAction(command("back"), about);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
	}

	@Test
	public void navigationAndExit() throws Exception
	{
		go(base.concat("page3.html"), "Page Three - MyBrowser v0.6.1");
		midlet.commandAction(command("back"), midlet.browserForm);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		// The browser command returns to the browser form, which still shows the last page loaded.
		midlet.commandAction(command("browser"), midlet.mainForm);
		waitFor(() -> midlet.display.getCurrent() == midlet.browserForm);
		assertEquals("Third body|", texts(midlet.browserForm));
		midlet.commandAction(command("bookmarks"), midlet.mainForm);
		midlet.commandAction(command("addBookmark"), midlet.bookmarkList);
		waitFor(() -> midlet.display.getCurrent() == midlet.bookmarkBox);
		midlet.commandAction(command("back"), midlet.bookmarkBox);
		waitFor(() -> midlet.display.getCurrent() == midlet.bookmarkList);
		midlet.commandAction(command("back"), midlet.bookmarkList);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		midlet.commandAction(command("exit"), midlet.mainForm);
		// After exit the bridge no longer reports this MIDlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
