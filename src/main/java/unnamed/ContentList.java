/*
 * Shows every stored record as a row of an implicit list and sends each menu command to the
 * matching screen or manager action. Rows are appended in the order of manager.content, so a row's
 * index is the record's index in that vector. The other forms and the delete path depend on this.
 * Deleting first shows a confirmation alert that uses this list as its listener, and the record is
 * removed only when that alert's Yes command comes back here.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContentList extends List implements CommandListener {

	public PasswordManager manager;

	private Command deleteConfirmCommand;
	private Command deleteCancelCommand;

	public ContentList(PasswordManager manager) {
		super("Secure Content List", List.IMPLICIT);
		this.manager = manager;

		// Row n is built from element n, so getSelectedIndex() can be passed straight to the
		// manager and to the entry forms as a record index.
		int numRecords = manager.content.size();

		for (int n = 0; n < numRecords; n++) {
			PasswordRecord record = (PasswordRecord) manager.content.elementAt(n);

			try {
				// Each row's text is the record's first field, and its icon is picked by using
				// record.type as an index into WalletTemplates.iconPaths.
				append(record.fields[0],
						Image.createImage(WalletTemplates.iconPaths[record.type]));
			}
			catch (IOException e) {
			}
		}

		this.setCommandListener(this);

		addCommand(PasswordManager.viewCommand);
		addCommand(PasswordManager.addCommand);
		addCommand(PasswordManager.deleteCommand);
		addCommand(PasswordManager.updateCommand);
		addCommand(PasswordManager.changePasswordCommand);
		addCommand(PasswordManager.exportCommand);
		addCommand(PasswordManager.importCommand);
		addCommand(PasswordManager.viewLicenseCommand);
		addCommand(PasswordManager.aboutCommand);
		addCommand(PasswordManager.quitCommand);
	}

	public final void commandAction(Command c, Displayable d) {

		// Every command first calls manager.resetTerminator(), as the other screens also do when
		// they get input.
		manager.resetTerminator();

		if (c == PasswordManager.quitCommand) {
			manager.bye();
			return;
		}

		if (c == PasswordManager.aboutCommand) {
			manager.about(this);
			return;
		}

		if (c == PasswordManager.addCommand) {
			new AddEntryForm(this);
			return;
		}

		if (c == PasswordManager.viewLicenseCommand) {
			Display.getDisplay(manager).setCurrent(new LicenseScreen(manager));
			return;
		}
		if (c == PasswordManager.exportCommand) {
			try {
				// On success the list stays on screen unchanged; any exception goes to handleError
				// with this list as the screen to show it over.
				manager.exportData();
			}
			catch (Exception e) {
				manager.handleError(e, this);
				return;
			}
			return;
		}

		if (c == PasswordManager.importCommand) {
			Display.getDisplay(manager).setCurrent(new ImportBrowser(manager));
			return;
		}

		if (c == PasswordManager.changePasswordCommand) {
			Display.getDisplay(manager).setCurrent(new SetPasswordForm(manager, this));
			return;
		}

		/* Confirm Delete */
		if (c == deleteConfirmCommand) {
			// The list sat behind the alert, so its selection is still the row chosen when Delete
			// was pressed.
			int index = getSelectedIndex();
			// The record is removed from the manager and the row is removed at the same index,
			// which keeps rows and records aligned.
			manager.deleteEntry(index);
			delete(index);
			Display.getDisplay(manager).setCurrent(this);
			return;
		}

		/* Cancel a delete operation */
		if (c == deleteCancelCommand) {
			Display.getDisplay(manager).setCurrent(this);
			return;
		}

		int index;
		// The remaining commands need a selected row; on an empty list getSelectedIndex() is -1
		// and the command does nothing.
		if ((index = getSelectedIndex()) >= 0) {

			if (c == PasswordManager.deleteCommand) // Delete

			{
				// New Command objects are made on each delete, and the two checks above compare by
				// identity against these fields, so the fields must be set before the alert is
				// shown.
				deleteConfirmCommand = new Command("Yes", Command.OK, 1);
				deleteCancelCommand = new Command("No", Command.CANCEL, 2);

				Alert alert = new Alert("Warning!", "Delete?", null, AlertType.CONFIRMATION);
				// With no timeout, the alert stays until Yes or No is chosen; both branches above
				// then show this list again.
				alert.setTimeout(Alert.FOREVER);
				alert.addCommand(deleteConfirmCommand);
				alert.addCommand(deleteCancelCommand);

				alert.setCommandListener(this);
				Display.getDisplay(manager).setCurrent(alert, this);
			}

			else if (c == PasswordManager.updateCommand) {
				new EditEntryForm(this, index);
			}

			else {
				// Any other command, including the implicit selection of a row, opens the
				// read-only detail view for that row.
				new EntryDetailForm(this, index);
			}
		}
	}
}
