/*
 * Asks for a new global password twice and works in one of two modes, chosen by whether
 * returnScreen is null. With null (first run) it offers Quit, applies the password, and opens a
 * new content list. With a screen (changing the password) it offers Back, re-encrypts everything
 * with the new password, and returns to that screen after an alert. Both modes reject passwords
 * shorter than six characters and any pair that does not match.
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

public final class SetPasswordForm extends Form implements CommandListener, ItemStateListener {

	private PasswordManager manager;
	private TextField passwordField;
	private TextField confirmField;
	private Displayable returnScreen;

	/**
	 * Creates a new form, the form waits the user to enter a password. If
	 * returnScreen is null (first run) and the password is valid, the program
	 * flow jumps to a ContentList object.
	 */
	public SetPasswordForm(PasswordManager manager, Displayable returnScreen) {
		super("Set Global Password");
		this.manager = manager;
		this.returnScreen = returnScreen;

		passwordField = new TextField("Password", null, 256, TextField.PASSWORD);
		confirmField = new TextField("Confirm", null, 256, TextField.PASSWORD);

		append(passwordField);
		append(confirmField);

		this.setCommandListener(this);
		this.setItemStateListener(this);

		addCommand(PasswordManager.enterCommand);
		// The added command follows the mode, so Back, which shows returnScreen, is offered only
		// when returnScreen is set.
		addCommand((returnScreen == null) ? (PasswordManager.quitCommand)
				: (PasswordManager.backCommand));
	}

	public final void commandAction(Command c, Displayable s) {

		manager.resetTerminator();

		if (c == PasswordManager.quitCommand) {
			manager.quit();
			return;
		}
		if (c == PasswordManager.backCommand) {
			Display.getDisplay(manager).setCurrent(returnScreen);
			return;
		}

		if (c == PasswordManager.enterCommand) {
			String pass = passwordField.getString();
			String conf = confirmField.getString();

			// Lengths 0 through 5 are rejected; a six-character password such as "abcdef" passes
			// this check.
			if (pass.length() < 6) {
				manager.showError("The password must be greater than 6 characters", this);
				return;
			}

			// Length is checked first, so a short pair that also differs reports only the length
			// error.
			if (!pass.equals(conf)) {
				manager.showError("The passwords do not match", this);
				return;
			}

			/* Done? */
			if (returnScreen == null) {
				/* launched at first run */
				manager.applyPassword(pass);
				// The new list is stored in returnScreen, so the form is in change mode from then
				// on.
				returnScreen = new ContentList(manager);
				Display.getDisplay(manager).setCurrent(returnScreen);
			}
			else {
				manager.reencryptAll(pass);
				Alert alert = new Alert("Warning!", "Password changed.", null, AlertType.INFO);
				alert.setTimeout(1000 * 3);
				// The alert shows for 3 seconds, then the screen that opened the form returns;
				// ContentList passes itself.
				Display.getDisplay(manager).setCurrent(alert, returnScreen);
			}
		}
	}

	public final void itemStateChanged(Item item) {
		manager.resetTerminator();
	}
}
