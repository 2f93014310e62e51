/*
 * Unlock screen for the stored data. Enter builds an Rc4 key from the typed password and stores it
 * in manager.coder. It then decrypts encryptedData and parses the result as a PasswordRecord. It
 * accepts the password only when that record's field 1 equals the typed text, then loads the
 * entries and opens the content list. Reset All leads through two confirmation alerts before every
 * record is deleted and the first-run password form is shown. Each failed attempt shows an error
 * alert for longer than the one before.
 */
package unnamed;

import it.evdano.PasswordManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class PasswordEntryForm extends Form implements CommandListener, ItemStateListener {

	private PasswordManager manager;
	private TextField passwordField;
	private Command resetCommand;
	private Command confirmResetCommand;
	private Command confirmDeleteCommand;
	private Command noCommand;
	private Command quitCommand;
	private Command enterCommand;

	private byte[] encryptedData;
	/**
	 * Counts failed attempts for the lifetime of this form; it is never reset.
	 */
	private int failCount;

	public PasswordEntryForm(PasswordManager manager, byte[] encryptedData) {
		super("Enter Password");
		this.manager = manager;
		this.encryptedData = encryptedData;

		passwordField = new TextField("Global Password?", null, 256, TextField.PASSWORD);
		append(passwordField);

		this.setCommandListener(this);
		this.setItemStateListener(this);

		enterCommand = new Command("Enter", Command.OK, 1);
		quitCommand = new Command("Quit", Command.ITEM, 101);
		resetCommand = new Command("Reset All", Command.ITEM, 102);
		addCommand(enterCommand);
		addCommand(quitCommand);
		addCommand(resetCommand);
	}

	public final void commandAction(Command c, Displayable s) {

		manager.resetTerminator();

		if (c == quitCommand) {
			manager.quit();
		}
		else if (c == enterCommand) {

			String password = passwordField.getString();
			// An empty password is ignored without any message.
			if (password == null || password.length() <= 0) {
				return;
			}

			// The commands are removed while an attempt is checked and are added back on each way
			// out of this branch, so one attempt cannot start while another is running.
			removeCommand(enterCommand);
			removeCommand(quitCommand);
			removeCommand(resetCommand);

			/* Test password */
			manager.coder = new Rc4(password);
			PasswordRecord testPass;
			try {
				byte[] plain = manager.coder.decrypt(encryptedData);
				testPass = new PasswordRecord(0, plain);
			}

			catch (Exception e) {
				// A decryption or parse exception counts as a wrong password, just like the
				// mismatch case below.
				++failCount;
				Alert alert = new Alert("Error", "Invalid Password", null, AlertType.ERROR);
				// The timeout is 3 seconds times the number of failures: 3000 ms on the first
				// failure, 6000 ms on the second, 9000 ms on the third.
				alert.setTimeout(1000 * 3 * failCount);
				Display.getDisplay(manager).setCurrent(alert, this);
				addCommand(enterCommand);
				addCommand(quitCommand);
				addCommand(resetCommand);
				return; // Bad password or data corrupted
			}

			// Decryption alone does not prove the key is right, so field 1 of the decoded test
			// record must equal the typed password exactly.
			if (!password.equals(testPass.fields[1])) {
				/* Invalid Password */
				++failCount;
				Alert alert = new Alert("Error", "Invalid Password", null, AlertType.ERROR);
				alert.setTimeout(1000 * 3 * failCount);
				Display.getDisplay(manager).setCurrent(alert, this);
				addCommand(enterCommand);
				addCommand(quitCommand);
				addCommand(resetCommand);
				return;
			}

			/* Load passwords */
			manager.loadEntries();

			/* Switch to a list */
			Display.getDisplay(manager).setCurrent(new ContentList(manager));

			// The commands are restored so the form works again if it is shown later.
			addCommand(enterCommand);
			addCommand(quitCommand);
			addCommand(resetCommand);
		}
		else if (c == resetCommand) {
			// First step of a two-step reset: Yes here only raises the second warning, and
			// deletion happens only on confirmDeleteCommand.
			confirmResetCommand = new Command("Yes", Command.OK, 1);
			// noCommand is created again for each alert; its branch at the end returns to this
			// form from either warning.
			noCommand = new Command("No", Command.CANCEL, 2);

			Alert alert = new Alert("WARNING!", "This operation will delete all data saved. Continue?", null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);

			alert.addCommand(confirmResetCommand);
			alert.addCommand(noCommand);
			alert.setCommandListener(this);

			Display.getDisplay(manager).setCurrent(alert, this);
		}

		else if (c == confirmResetCommand) {

			confirmDeleteCommand = new Command("Yes", Command.OK, 1);
			noCommand = new Command("No", Command.CANCEL, 2);

			Alert alert = new Alert("WARNING!", "DO YOU REALLY WANT TO DELETE ALL DATA?", null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);

			alert.addCommand(confirmDeleteCommand);
			alert.addCommand(noCommand);
			alert.setCommandListener(this);

			Display.getDisplay(manager).setCurrent(alert, this);
		}

		else if (c == confirmDeleteCommand) {
			// After the wipe, a SetPasswordForm with a null return screen takes its first-run
			// path; the info alert shows for 2 seconds before it.
			manager.deleteAllRecords();

			/* Show a warning and go to the "set password" screen */
			Alert alert = new Alert("WARNING!", "All data deleted.", null, AlertType.INFO);
			alert.setTimeout(1000 * 2);
			SetPasswordForm firstRunScreen = new SetPasswordForm(manager, null);
			Display.getDisplay(manager).setCurrent(alert, firstRunScreen);
		}

		else if (c == noCommand) {
			Display.getDisplay(manager).setCurrent(this);
		}
	}

	public final void itemStateChanged(Item item) {
		// Typing in the password field also resets the terminator.
		manager.resetTerminator();
	}
}
