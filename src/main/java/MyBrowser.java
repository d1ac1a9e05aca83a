import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MyBrowser is a simple MIDP browser that renders text pages, shows images,
 * plays audio and keeps a list of bookmarks.
 * 
 * @version 0.6.1
 */

public class MyBrowser extends MIDlet implements CommandListener, Runnable, ItemCommandListener
{
    /**
     * Cap on buffered page text: once the text buffer holds 512 characters it is flushed to the
     * form as its own item, so long runs of text show up as several items.
     */
    private static int maxBufferLength = 512;
	/**
	 * Size of the links and linkIndices arrays; anchors are only recorded while linkCount is below
	 * this value.
	 */
	private static int maxLinks = 100;
	/**
	 * Size of the bookmarks array, and the limit on bookmarkList entries that is checked before
	 * any append.
	 */
	private static int maxBookmarks = 10;

	/**
	 * The handlers match commands by identity, so each command is one shared static instance; the
	 * numbers order them in menus, with Add and Edit sharing priority 8.
	 */
	private static Command goCommand = new Command("Go", Command.OK, 1);
    private static Command backCommand = new Command("Back", Command.BACK, 2);
    private static Command exitCommand = new Command("Exit", Command.EXIT, 3);
    private static Command selectCommand = new Command("Select", Command.ITEM, 4);
    private static Command aboutCommand = new Command("About", Command.SCREEN, 5);
    private static Command browserCommand = new Command("Browser", Command.SCREEN, 6);
    private static Command bookmarksCommand = new Command("Bookmarks", Command.SCREEN, 7);
    private static Command addBookmarkCommand = new Command("Add", Command.SCREEN, 8);
    private static Command editCommand = new Command("Edit", Command.SCREEN, 8);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 9);
	
    /**
     * Built anew on each About command and set back to null when Back leaves it.
     */
    Form aboutForm;
    Form mainForm = new Form("Main Menu");
    Form browserForm = new Form("MyBrowser v0.6.1");
    /**
     * "Yes" is appended first, so index 0 means images are fetched; loadPage checks isSelected(0)
     * before loading any img source.
     */
    ChoiceGroup loadImagesChoice = new ChoiceGroup("Load images?", ChoiceGroup.EXCLUSIVE);
    TextField urlField = new TextField("Go to", "http://www.", 255, TextField.ANY);
    TextBox bookmarkBox = new TextBox("Add Bookmark", "", 255, TextField.ANY);
    /**
     * Filled only by loadBookmarks and copied into bookmarkList at startup; later edits live in
     * bookmarkList, and only that list is written back to storage.
     */
    String[] bookmarks = new String[maxBookmarks];
    List bookmarkList;
    
    Display display = Display.getDisplay(this);
    /**
     * Only one player is kept; playMedia closes the previous one before creating the next.
     */
    Player player;
    /**
     * Written on the UI thread before a loader thread starts, then read by run; the browser form's
     * Add command also bookmarks this value.
     */
    String currentUrl;
    /**
     * links[i] is the target URL of the i-th hyperlink item appended during parsing, paired with
     * linkIndices[i].
     */
    String[] links = new String[maxLinks];
    int linkCount, bookmarkCount;
    /**
     * Form index returned by append for each hyperlink item; the item handler scans these to map a
     * clicked item back to its slot in links.
     */
    int[] linkIndices = new int[maxLinks];
    /**
     * True from Edit until Go or Back on bookmarkBox, so that Go replaces the selected entry
     * instead of appending a new one.
     */
    boolean editing;
    /**
     * URLs whose loadPage call is still running; a frame whose source is already here is skipped,
     * which stops a page framing itself from recursing without end.
     */
    private final Vector pageStack = new Vector();
    
    /**
     * Sets up the screens, commands and stored bookmarks.
     */
    public void startApp() 
    {
    	// Resets link and edit state before the screens are built.
    	linkCount = 0; editing = false;
    	// Must run before the list is built, because it fills bookmarks and bookmarkCount from the
    	// record store.
    	loadBookmarks();
		bookmarkList = new List("MyBookmarks", List.IMPLICIT);
		
    	// Copies each stored bookmark into the selectable list.
    	for (int x = 0; x < bookmarkCount; x++)
    	{
    		bookmarkList.append(bookmarks[x], null);
    	}
    	
    	loadImagesChoice.append("Yes", null);
    	loadImagesChoice.append("No", null);
		
		// The main form is shown first and is the only screen that gets its listener here; the
		// others get it each time they are shown.
		mainForm.addCommand(goCommand);
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(aboutCommand);
		mainForm.addCommand(browserCommand);
		mainForm.addCommand(bookmarksCommand);
		mainForm.setCommandListener(this);
		mainForm.append(urlField);
		mainForm.append(loadImagesChoice);
		display.setCurrent(mainForm);
		
		// Selecting a hyperlink clears the form, but Back and Add stay attached because they are
		// commands of the form itself, not items.
		browserForm.addCommand(backCommand);
		browserForm.addCommand(addBookmarkCommand);
		
		// Makes choosing an entry in the implicit list fire selectCommand, which the handler below
		// treats as "copy this URL to the main field".
		bookmarkList.setSelectCommand(selectCommand);
		bookmarkList.addCommand(backCommand);
		bookmarkList.addCommand(addBookmarkCommand);
		bookmarkList.addCommand(editCommand);
		bookmarkList.addCommand(deleteCommand);
		
        // Go on this box saves the typed text as a bookmark; it does not open a page, because the
        // Go branch for the main form checks disp.
        bookmarkBox.addCommand(backCommand);
		bookmarkBox.addCommand(goCommand);
    }

    /**
     * Called when the application is paused.
     */
    public void pauseApp() {}

    /**
     * Called when the application is destroyed.
     */
    public void destroyApp(boolean unconditional) {}
    
    /**
     * Handles the commands of the forms and the bookmark list.
     * @param cmd
     * @param disp
     */
    public void commandAction(Command cmd, Displayable disp)
    {
    	// The checks are separate ifs rather than an else chain, so each matching block runs; most
    	// also test disp to tell apart commands shared by several screens.
    	if (cmd == browserCommand)
    	{
    		browserForm.setCommandListener(this);
			display.setCurrent(browserForm);
    	}
    	// Add from the bookmark list opens the text box; the entry is saved only when Go is
    	// pressed there.
    	if (cmd == addBookmarkCommand && disp == bookmarkList)
    	{
    		bookmarkBox.setCommandListener(this);
			display.setCurrent(bookmarkBox);
    	}
    	// Add from the browser bookmarks the current page straight away; once the list holds
    	// maxBookmarks entries the command does nothing.
    	if (cmd == addBookmarkCommand && disp == browserForm)
    	{
    		if (bookmarkList.size() < maxBookmarks)
    		{
    			bookmarkCount++;
    			bookmarkList.append(currentUrl, null);
    			saveBookmarks();
    		}
    	}
    	// Loads the selected entry into the box and sets editing so that the later Go overwrites
    	// that entry.
    	if (cmd == editCommand && bookmarkList.size() > 0)
    	{
    		editing = true;
    		bookmarkBox.setString(bookmarkList.getString(bookmarkList.getSelectedIndex()));
        	bookmarkBox.setCommandListener(this);
			display.setCurrent(bookmarkBox);
    	}
    	if (cmd == goCommand && disp == mainForm)
    	{
    		linkCount = 0; browserForm.deleteAll();
    		currentUrl = urlField.getString();
    		if (!currentUrl.startsWith("http://"))
    		{
    			currentUrl = "http://".concat(currentUrl);
    		}
    		browserForm.setCommandListener(this);
    		display.setCurrent(browserForm);
    		if (currentUrl != null)
    		{
    			new Thread(this).start();
    		}
    		else
    		{
    			browserForm.append("Click BALIK");
    		}
    	}
    	// Replaces the selected entry when editing or when the list is full; for example, with 10
    	// entries a new Add overwrites the selected bookmark instead of growing the list.
    	if (cmd == goCommand && disp == bookmarkBox)
    	{
    		if (editing || bookmarkList.size() >= maxBookmarks)
    		{
    			editing = false;
    			bookmarkList.set(bookmarkList.getSelectedIndex(), bookmarkBox.getString(), null);
    		}
    		else
    		{
    			bookmarkCount++;
    			bookmarkList.append(bookmarkBox.getString(), null);
    		}
    		saveBookmarks();
    		bookmarkList.setCommandListener(this);
			display.setCurrent(bookmarkList);
    	}
    	// Needs more than one entry, so the last remaining bookmark cannot be deleted; selection
    	// moves to the first entry afterwards.
    	if (cmd == deleteCommand && bookmarkList.size() > 1)
    	{
    		bookmarkList.delete(bookmarkList.getSelectedIndex());
    		bookmarkList.setSelectedIndex(0, true);
    		saveBookmarks();
    	}
    	if (cmd == exitCommand)
        {
            notifyDestroyed();
        }
    	// Back goes to only one place: from About to the main form, dropping the about screen;
    	// from the text box back to the list, ending any edit; from any other screen to the main
    	// form.
    	if (cmd == backCommand && disp == aboutForm)
    	{
    		mainForm.setCommandListener(this);
        	display.setCurrent(mainForm);
    		aboutForm.deleteAll();
    		aboutForm = null;
    	}
    	else if (cmd == backCommand && disp == bookmarkBox)
    	{
    		editing = false;
    		bookmarkList.setCommandListener(this);
			display.setCurrent(bookmarkList);
    	}
    	else if (cmd == backCommand)
    	{
    		mainForm.setCommandListener(this);
			display.setCurrent(mainForm);
    	}
    	// The about screen is rebuilt each time; if its picture resource fails to load, the
    	// IOException is ignored and only the text is shown.
    	if (cmd == aboutCommand)
    	{
    		aboutForm = new Form("About");
    		try
    		{
    			aboutForm.append(new ImageItem("", Image.createImage("/me.png"), Item.LAYOUT_CENTER, ""));
    		}
    		catch (IOException e) {}
    		aboutForm.append("\nProgram:\n");
    		aboutForm.append("  MyBrowser\n");
    		aboutForm.append("Version:\n");
    		aboutForm.append("  0.6.1\n");
    		aboutForm.append("Date Started:\n");
    		aboutForm.append("  12-SEP-2006\n");
    		aboutForm.append("Last Updated:\n");
        	aboutForm.append("  15-SEP-2006\n");
    		aboutForm.append("Coded by:\n");
    		aboutForm.append("  Jordan Q. Sample\n");
    		aboutForm.append("E-mail:\n");
    		aboutForm.append("  developer@mail.example\n");
    		aboutForm.append("Mobile:\n");
    		aboutForm.append("  +10000000000\n");
    		aboutForm.addCommand(backCommand);
    		aboutForm.setCommandListener(this);
    		display.setCurrent(aboutForm);
    	}
    	if (cmd == bookmarksCommand)
    	{
    		bookmarkList.setCommandListener(this);
    		display.setCurrent(bookmarkList);
    	}
    	// Picking a bookmark only copies its URL into the main field; the user still presses Go to
    	// load it.
    	if (cmd == selectCommand)
    	{
    		urlField.setString(bookmarkList.getString(bookmarkList.getSelectedIndex()));
    		mainForm.setCommandListener(this);
        	display.setCurrent(mainForm);
    	}
    }

    /**
     * Hyperlink text and image items created while parsing send selectCommand here.
     */
    public void commandAction(Command cmd, Item item)
    {
    	if (cmd == selectCommand)
    	{
    		// Linear search comparing form items by identity against the recorded link positions;
    		// the matching slot gives the target in links.
    		int index = 0;
    		while (item != browserForm.get(linkIndices[index]))
    		{
    			index++;
    		}
    		// Clears the page and link table before the next load, which then rebuilds both from
    		// index 0.
    		linkCount = 0; browserForm.deleteAll();
    		currentUrl = links[index];
    		System.out.println(currentUrl);
			new Thread(this).start();
    	}
    }
    
    /**
     * Runs the parsing (tokenization) method loadPage(String)
     */
    public void run()
    {
    	// Loads currentUrl on this thread; I/O and runtime errors, such as a malformed entity or
    	// tag value, end the load quietly and leave whatever was already rendered.
    	System.out.println("Connecting...");
    	try
        {
        	loadPage(currentUrl);
        }
    	catch (IOException ioe) {}
    	catch (RuntimeException re) {}
    	System.out.println("Done");
    }
	
    /**
     * Fetches the given URL and renders its content into the browser form.
     * @param url
     * @throws java.io.IOException
     */
	final void loadPage(String url) throws IOException
	{
		// A single-pass tag parser: state 0 collects text in sb, state 1 collects tag characters
		// in sb and keeps a lower-cased copy in str; the script, style, title and anchor flags
		// decide what happens to text when it is flushed.
		int ch;
		String str = "";
		StringBuffer sb = new StringBuffer();
		HttpConnection hc = null;
		InputStream is = null;
		// anchor is set while inside an anchor tag and the link table has room
		int state = 0, script = 0, title = 0, style = 0, anchor = 0;

		try
		{
    		// Pushed before connecting so that nested frame loads can see it; the finally block
    		// always pops it.
    		pageStack.addElement(url);
    		hc = (HttpConnection)Connector.open(url);
			is = hc.openInputStream();
	    	// The content type chooses the path: text is parsed as markup, images are shown, audio
	    	// is played, and anything else gets a notice.
	    	if (hc.getType().startsWith("text"))
			{
				String test, tempString;
				// Reads one byte at a time and casts each to a char, so a multi-byte character
				// shows up as several chars.
				while ((ch = is.read()) != -1)
				{
					if (state == 0)
					{
						// A '<' ends a text run: the collected text is decoded and flushed before
						// the tag is read.
						if (ch == '<')
						{
							state = 1;
							test = new String(sb).trim();
							// Trimmed runs of zero or one character are dropped, which also
							// discards the whitespace between tags.
							if (test.length() > 1)
							{
								// Each loop replaces the first match until none are left; because
								// &amp; is decoded after &nbsp;, the text "&amp;nbsp;" becomes a
								// literal "&nbsp;" and not a space.
								while (test.indexOf("&nbsp;") != -1)
								{
									tempString = test.substring(0, test.indexOf("&nbsp;"));
									tempString = tempString.concat(" ");
									tempString = tempString.concat(test.substring(test.indexOf("&nbsp;") + 6, test.length()));
									test = tempString;
								}
								while (test.indexOf("&apos;") != -1)
								{
									tempString = test.substring(0, test.indexOf("&apos;"));
									tempString = tempString.concat("'");
									tempString = tempString.concat(test.substring(test.indexOf("&apos;") + 6, test.length()));
									test = tempString;
								}
								while (test.indexOf("&amp;") != -1)
								{
									tempString = test.substring(0, test.indexOf("&amp;"));
									tempString = tempString.concat("&");
									tempString = tempString.concat(test.substring(test.indexOf("&amp;") + 5, test.length()));
									test = tempString;
								}
								while (test.indexOf("&copy;") != -1)
								{
									tempString = test.substring(0, test.indexOf("&copy;"));
									tempString = tempString.concat("\u00a9");
									tempString = tempString.concat(test.substring(test.indexOf("&copy;") + 6, test.length()));
									test = tempString;
								}
								// Numeric references need a ';' after "&#": "&#65;" and "&#x41;"
								// both become 'A'; a value that does not parse throws
								// NumberFormatException, which run catches, ending the load.
								while ((test.indexOf("&#") != -1) && (test.indexOf(";", test.indexOf("&#")) != -1))
								{
									tempString = test.substring(0, test.indexOf("&#"));
									String code = test.substring(test.indexOf("&#") + 2, test.indexOf(";", test.indexOf("&#")));
									tempString = tempString.concat(String.valueOf((char)(code.toLowerCase().startsWith("x") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code))));
									tempString = tempString.concat(test.substring(test.indexOf(";", test.indexOf("&#")) + 1, test.length()));
									test = tempString;
								}
								// Title text renames the form, text inside an anchor becomes a
								// hyperlink, and all other text is appended as a plain string.
								if (title != 0)
								{
									browserForm.setTitle(test.concat(" - MyBrowser v0.6.1"));
								}
								else if (anchor != 0)
								{
									StringItem item = new StringItem("", test, Item.HYPERLINK);
									item.setDefaultCommand(selectCommand);
									item.setItemCommandListener(this);
									// Stores the item's form index so that a click on it can be
									// mapped back to this link slot.
									linkIndices[linkCount] = browserForm.append(item);
									// Copies the current target into the next slot so that later
									// text in the same anchor links to the same URL; for example,
									// "Home<b>Page</b>" in one anchor yields two items that both
									// point to links[0]. At maxLinks, anchor is cleared so that no
									// further links are recorded.
									if (++linkCount < maxLinks) links[linkCount] = links[linkCount - 1]; else anchor = 0;
								}
								else
								{
									browserForm.append(test);
								}
							}
							// Emptied so that the buffer can collect the tag's characters.
							sb.delete(0, sb.length());
						}
						else if ((script == 0) && (style == 0))
						{
							if (sb.length() < maxBufferLength)
							{
								sb.append((char)ch);
							}
							else
							{
								// A full buffer is flushed mid-run with the same decoding and
								// routing as at a '<'.
								test = new String(sb).trim();
								if (test.length() > 1)
								{
									while (test.indexOf("&nbsp;") != -1)
									{
										tempString = test.substring(0, test.indexOf("&nbsp;"));
										tempString = tempString.concat(" ");
										tempString = tempString.concat(test.substring(test.indexOf("&nbsp;") + 6, test.length()));
										test = tempString;
									}
									while (test.indexOf("&apos;") != -1)
									{
										tempString = test.substring(0, test.indexOf("&apos;"));
										tempString = tempString.concat("'");
										tempString = tempString.concat(test.substring(test.indexOf("&apos;") + 6, test.length()));
										test = tempString;
									}
									while (test.indexOf("&amp;") != -1)
									{
										tempString = test.substring(0, test.indexOf("&amp;"));
										tempString = tempString.concat("&");
										tempString = tempString.concat(test.substring(test.indexOf("&amp;") + 5, test.length()));
										test = tempString;
									}
									while (test.indexOf("&copy;") != -1)
									{
										tempString = test.substring(0, test.indexOf("&copy;"));
										tempString = tempString.concat("\u00a9");
										tempString = tempString.concat(test.substring(test.indexOf("&copy;") + 6, test.length()));
										test = tempString;
									}
									while ((test.indexOf("&#") != -1) && (test.indexOf(";", test.indexOf("&#")) != -1))
									{
										tempString = test.substring(0, test.indexOf("&#"));
										String code = test.substring(test.indexOf("&#") + 2, test.indexOf(";", test.indexOf("&#")));
										tempString = tempString.concat(String.valueOf((char)(code.toLowerCase().startsWith("x") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code))));
										tempString = tempString.concat(test.substring(test.indexOf(";", test.indexOf("&#")) + 1, test.length()));
										test = tempString;
									}
									if (title != 0)
									{
										browserForm.setTitle(test.concat(" - MyBrowser v0.6.1"));
									}
									else if (anchor != 0)
									{
										StringItem item = new StringItem("", test, Item.HYPERLINK);
										item.setDefaultCommand(selectCommand);
										item.setItemCommandListener(this);
										linkIndices[linkCount] = browserForm.append(item);
										if (++linkCount < maxLinks) links[linkCount] = links[linkCount - 1]; else anchor = 0;
									}
									else
                            		{
										browserForm.append(test);
									}
								}
								sb.delete(0, sb.length());
							}
						}
					}
					else
					{
						// In a tag, '>' ends it; at that point str holds the lower-cased tag body
						// without brackets, such as: a href="page.html".
						if (ch == '>')
						{
							state = 0;
							// An anchor needs "a " and "href" in the tag and a free link slot.
							if ((str.indexOf("a ") != -1) && (str.indexOf("href") != -1) && (linkCount < maxLinks))
							{
								System.out.println("Parsing anchor tag...");
								// Expects "href=" with no spaces, so the character at href+5 is
								// either a quote or the first character of an unquoted value.
								if ((str.charAt(str.indexOf("href") + 5) == '\'') || (str.charAt(str.indexOf("href") + 5) == '"'))
								{
									int endChar = str.charAt(str.indexOf("href") + 5);
									String linkPath = str.substring(str.indexOf("href") + 6, str.indexOf(endChar, str.indexOf("href") + 6));
									links[linkCount] = (str.indexOf("http://") == -1) ? url.substring(0, (linkPath.startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("href") + 6) != '/') ? "/" : "").concat(linkPath) : linkPath;
								}
								else
								{
									// Unquoted value: it runs from after "href=" to the next space
									// or the end of the tag, so "a href=x.html" yields "x.html".
									int endChar = (str.indexOf(' ', str.indexOf("href") + 5) != -1) ? str.indexOf(' ', str.indexOf("href") + 5) : str.length();
									links[linkCount] = str.substring(str.indexOf("href") + 5, endChar);
									links[linkCount] = (str.indexOf("http://") == -1) ? url.substring(0, (links[linkCount].startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("href") + 5) != '/') ? "/" : "").concat(links[linkCount]) : links[linkCount];
									System.out.println(links[linkCount]);
								}
								// Marks the following text and images as part of this link until
								// the closing tag.
								anchor = 1;
							}
							// The length check accepts "/a" but keeps longer closing tags that
							// contain "/a", such as "/abbr", from ending the anchor.
							if ((str.indexOf("/a") != -1) && (str.length() < 4))
							{
								anchor = 0;
							}
							// Both checks match "/script": the first sets the flag, the second
							// clears it, so only opening tags leave script skipping on.
							if (hc.getType().indexOf("text/html") != -1)
							{
								if (str.indexOf("script") != -1)
								{
									script = 1;
								}
								if (str.indexOf("/script") != -1)
								{
									script = 0;
								}
							}
							// Matches a bare "style" tag or one followed by a space, while
							// "/style" clears the flag.
							if ((str.indexOf("style ") != -1) || str.equals("style"))
							{
								style = 1;
							}
							if (str.indexOf("/style") != -1)
							{
								style = 0;
							}
							// Tags that mention "card" are left out so that a card's title
							// attribute does not start title mode; only a bare "title" tag of five
							// characters sets it.
							if (str.indexOf("card") == -1)
							{
								if ((str.indexOf("title") != -1) && (str.length() == 5))
								{
									title = 1;
								}
								if (str.indexOf("/title") != -1)
								{
									title = 0;
								}
							}
							// Form controls are shown but not wired: text and password inputs
							// become empty 20-character fields, and submit, reset and button
							// inputs show their quoted value attribute as a button label, e.g.
							// value="Send" gives "Send".
							if (str.indexOf("input") != -1)
							{
								if (str.indexOf("text") != -1)
								{
									TextField textField = new TextField("", "", 20, TextField.ANY);
									browserForm.append(textField);
								}
								if (str.indexOf("password") != -1)
								{
									TextField textField = new TextField("", "", 20, TextField.PASSWORD);
									browserForm.append(textField);
								}
								if (str.indexOf("submit") != -1)
								{
									StringItem button = new StringItem("", str.substring(str.indexOf("value") + 7, str.indexOf(str.charAt(str.indexOf("value") + 6), str.indexOf("value") + 7)), StringItem.BUTTON);
									browserForm.append(button);
								}
								if (str.indexOf("reset") != -1)
								{
									StringItem button = new StringItem("", str.substring(str.indexOf("value") + 7, str.indexOf(str.charAt(str.indexOf("value") + 6), str.indexOf("value") + 7)), StringItem.BUTTON);
									browserForm.append(button);
								}
								if (str.indexOf("button") != -1)
								{
									StringItem button = new StringItem("", str.substring(str.indexOf("value") + 7, str.indexOf(str.charAt(str.indexOf("value") + 6), str.indexOf("value") + 7)), StringItem.BUTTON);
									browserForm.append(button);
								}
							}
							// Images are fetched only when "Yes" is selected; src is parsed and
							// resolved just like href, with offsets shifted for the shorter
							// "src=".
							if (str.indexOf("img") != -1)
							{
								if ((str.indexOf("src") != -1) && loadImagesChoice.isSelected(0))
								{
									String imagePath = "";
									if ((str.charAt(str.indexOf("src") + 4) == '\'') || (str.charAt(str.indexOf("src") + 4) == '"'))
									{
										int endChar = str.charAt(str.indexOf("src") + 4);
										imagePath = str.substring(str.indexOf("src") + 5, str.indexOf(endChar, str.indexOf("src") + 5));
										if (imagePath.length() > 1)
										{
											imagePath = (str.indexOf("http://") == -1) ? url.substring(0, (imagePath.startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("src") + 5) != '/') ? "/" : "").concat(imagePath) : imagePath;
										}
									}
									else
									{
										int endChar = (str.indexOf(' ', str.indexOf("src") + 4) != -1) ? str.indexOf(' ', str.indexOf("src") + 4) : str.length();
										imagePath = str.substring(str.indexOf("src") + 4, endChar);
										imagePath = (str.indexOf("http://") == -1) ? url.substring(0, (imagePath.startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("src") + 4) != '/') ? "/" : "").concat(imagePath) : imagePath;
									}
									if (imagePath.length() > 1)
									{
										// Outside an anchor the image is appended plainly; inside
										// one, it becomes a hyperlink recorded in the link table
										// just like anchor text.
										if (anchor == 0)
										{
											Image image = loadImage(imagePath);
											browserForm.append(image);
										}
										else
										{
											ImageItem image = new ImageItem("", loadImage(imagePath), ImageItem.LAYOUT_DEFAULT, "", ImageItem.HYPERLINK);
											image.setDefaultCommand(selectCommand);
											image.setItemCommandListener(this);
											linkIndices[linkCount] = browserForm.append(image);
											if (++linkCount < maxLinks) links[linkCount] = links[linkCount - 1]; else anchor = 0;
										}
									}
								}
							}
							// Frames and iframes are loaded recursively into the same form,
							// sharing the link table; the recursive call has its own parser state.
							if (str.indexOf("frame") != -1)
							{
								if (str.indexOf("src") != -1)
								{
									String framePath = "";
									if ((str.charAt(str.indexOf("src") + 4) == '\'') || (str.charAt(str.indexOf("src") + 4) == '"'))
									{
										int endChar = str.charAt(str.indexOf("src") + 4);
										framePath = str.substring(str.indexOf("src") + 5, str.indexOf(endChar, str.indexOf("src") + 5));
										if (framePath.length() > 1)
										{
											framePath = (str.indexOf("http://") == -1) ? url.substring(0, (framePath.startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("src") + 5) != '/') ? "/" : "").concat(framePath) : framePath;
										}
									}
									else
									{
										int endChar = (str.indexOf(' ', str.indexOf("src") + 4) != -1) ? str.indexOf(' ', str.indexOf("src") + 4) : str.length();
										framePath = str.substring(str.indexOf("src") + 4, endChar);
										framePath = (str.indexOf("http://") == -1) ? url.substring(0, (framePath.startsWith("/") && url.indexOf('/', 7) != -1) ? url.indexOf('/', 7) : url.lastIndexOf('/') > 7 ? url.lastIndexOf('/') : url.length()).concat((str.charAt(str.indexOf("src") + 4) != '/') ? "/" : "").concat(framePath) : framePath;
									}
									// Skips sources whose load is already in progress higher up
									// the call chain.
									if ((framePath.length() > 1) && !pageStack.contains(framePath))
									{
										loadPage(framePath);
									}
								}
							}
							// Both are reset so that the next text run and tag start empty.
							str = "";
							sb.delete(0, sb.length());
						}
						else
						{
							// str is rebuilt in lower case on every character, so all tag checks
							// ignore case.
							sb.append((char)ch);
							str = new String(sb).toLowerCase();
						}
					}
				}
			}
			else
			{
				// Image and audio pages are fetched again over a new connection by loadImage or
				// playMedia, separate from the one opened here.
				if (hc.getType().startsWith("image"))
				{
					browserForm.setTitle("Image Viewer v1.0");
					browserForm.append(loadImage(url));
					browserForm.append(url);
				}
				else if (hc.getType().startsWith("audio"))
				{
					browserForm.setTitle("Media Player v1.0");
					browserForm.append("Now playing...");
					browserForm.append(url);
					playMedia(url);
				}
				else
				{
					browserForm.append("This is not an html file. ".concat(hc.getType()).concat(" is found."));
				}
			}
		}
		finally
    	{
    		// Runs even when parsing throws, so the URL always leaves pageStack and the stream is
    		// closed before its connection.
    		pageStack.removeElement(url);
    		if (is != null)
    	    {
    			is.close();
    	    }
    	    if (hc != null)
    	    {
    	    	hc.close();
    	    }
    	}
	}
	
	/**
	 * Streams audio from the given URL into a player and starts it.
	 * @param url
	 * @throws java.io.IOException
	 */
	private void playMedia(String url) throws IOException
    {
    	// Opens its own connection, because the player consumes the stream itself.
    	ContentConnection cc = null;
        InputStream is = null;
        
        try
        {
        	cc = (ContentConnection)Connector.open(url);
        	is = cc.openInputStream();
        	try
        	{
        		// Closing the old player first leaves only one playing at a time.
        		if (player != null)
        		{
        			player.close();
        		}
        		// realize prepares the player before start begins playback; a MediaException skips
        		// playback, and the finally block then closes the stream and connection.
        		player = Manager.createPlayer(is, cc.getType());
        		player.realize();
        		player.start();
        		// the player reads the stream as it plays, so it stays open for the player
        		is = null;
        	}
        	catch (MediaException me) {}
        }
        finally
        {
        	if (is != null)
        	{
        		is.close();
        	}
        	if (cc != null)
        	{
        		cc.close();
        	}
        }
    }
	
	/**
	 * Downloads an image and scales it to fit the browser form.
	 * @param path
	 * @return Image scaled image
	 * @throws java.io.IOException
	 */
	private Image loadImage(String path) throws IOException
	{
        // Uses a fresh connection per image; the finally block closes the stream and connection
        // whether decoding succeeds or throws.
        ContentConnection cc = null;
        InputStream is = null;

        try
        {
        	cc = (ContentConnection)Connector.open(path);
            is = cc.openInputStream();
            return scaleImage(Image.createImage(is));
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            if (cc != null)
            {
                cc.close();
            }
        }
    }
	
	/**
	 * Scales the image down to the smaller of its own width and the form width.
	 * @param src
	 * @return Image scaled image
	 */
	private Image scaleImage(Image src)
    {
		// The width is capped at the form width, and the height keeps the aspect ratio in integer
		// math; for example, 480x320 on a 240-wide form becomes 240x160.
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int newWidth = (srcWidth > browserForm.getWidth()) ? browserForm.getWidth() : srcWidth;
		int newHeight = newWidth * srcHeight / srcWidth;
		Image tmp = Image.createImage(newWidth, newHeight);
		Graphics g = tmp.getGraphics();
		// Nearest-neighbour scaling, one pixel at a time: the clip limits drawing to pixel (x, y),
		// and the source is offset so that source pixel (x*srcWidth/newWidth) lands there. For
		// example, x=10 with widths 480 to 240 gives dx=-10, which puts source pixel 20 at x=10.
		for (int y = 0; y < newHeight; y++)
		{
			for (int x = 0; x < newWidth; x++)
			{
				g.setClip(x, y, 1, 1);
				int dx = x - (x * srcWidth/newWidth);
				int dy = y - (y * srcHeight/newHeight);
				g.drawImage(src, dx, dy, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Returns an immutable copy of the drawn mutable image.
		return Image.createImage(tmp);
    }
	
	/**
     * Loads all bookmarks in its place of storage
     */
	public final void loadBookmarks()
    {
    	// Record 1 of the "numbookmarks" store holds an int count followed by that many UTF
    	// strings.
    	System.out.println("Loading bookmarks...");
    	ByteArrayInputStream bais;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
        	RecordStore store = RecordStore.openRecordStore("numbookmarks", true);
        	try
        	{
        		// On first run the store is empty, so a zero-count record is written; that makes
        		// record 1 exist for later saves, which use setRecord(1).
        		if (store.getNumRecords() == 0)
        		{
        			bookmarkCount = 0;
        			dos.writeInt(bookmarkCount);
        			// The data stream writes straight into the byte stream, so the bytes can be
        			// taken before it is closed.
        			byte[] b = baos.toByteArray();
        			dos.close();
        			store.addRecord(b, 0, b.length);
        		}
        		else
        		{
        			byte[] data = store.getRecord(1);
			        bais = new ByteArrayInputStream(data);
			        DataInputStream dis = new DataInputStream(bais);
			        // The stored count bounds the loop, and the bookmarks array has maxBookmarks
			        // slots.
			        bookmarkCount = dis.readInt();
			        for(int x = 0; x < bookmarkCount; x++)
			        {
			        	bookmarks[x] = dis.readUTF();
			        }
			        dis.close();
        		}
        	}
        	catch (IOException ioe) {}
        	store.closeRecordStore();
        }
        catch (RecordStoreException rse) {}
        System.out.println(String.valueOf(bookmarkCount).concat(" bookmarks found!"));
    }

    /**
     * Saves the bookmark list to the RecordStore
     */
	public final void saveBookmarks()
    {
		System.out.println("Saving bookmarks...");
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
        	RecordStore store = RecordStore.openRecordStore("numbookmarks", true);
        	try
        	{
        		// Because startApp calls loadBookmarks first, record 1 normally exists and the
        		// else branch runs; the empty-store case only writes a zero count.
        		if (store.getNumRecords() == 0)
        		{
        			bookmarkCount = 0;
        			dos.writeInt(bookmarkCount);
        			byte[] b = baos.toByteArray();
        			dos.close();
        			store.addRecord(b, 0, b.length);
        		}
        		else
        		{
        			// Rewrites the whole list from bookmarkList and resets bookmarkCount to its
        			// size, which replaces the earlier bookmarkCount++ adjustments.
        			bookmarkCount = bookmarkList.size();
					dos.writeInt(bookmarkCount);
					for (int x = 0; x < bookmarkCount; x++)
			        {
			        	dos.writeUTF(bookmarkList.getString(x));
			        }
					byte[] b = baos.toByteArray();
					dos.close();
					store.setRecord(1, b, 0, b.length);
        		}
			}
			catch (IOException ioe) {}
        	store.closeRecordStore();
        }
        catch (RecordStoreException rse) {}
        System.out.println(String.valueOf(bookmarkCount).concat(" bookmarks stored!"));
    }
}
