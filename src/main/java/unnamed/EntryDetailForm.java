/*
 * Shows one record read-only: first its type icon, then a label and value pair for each non-empty
 * field. Labels come from the record's own type. Back returns to the list, and any other command
 * quits.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class EntryDetailForm extends Form implements CommandListener {

	public ContentList list;
	public StringItem[] fieldItems;

	public EntryDetailForm(ContentList list, int index) {
		super("Hack Proof Password Manager");
		this.list = list;

		PasswordRecord record = (PasswordRecord) list.manager.content.elementAt(index);

		/* add image */
		try {
			append(Image.createImage(WalletTemplates.iconPaths[record.type]));
		}
		catch (IOException e) {
		}

		/* Fill non-empty fields */
		fieldItems = new StringItem[8];
		// Null or empty fields are skipped and their fieldItems slots stay null, so slot n still
		// stands for field n.
		for (int n = 0; n < 8; n++) {

			if (record.fields[n] == null || record.fields[n].equals("")) {
				continue;
			}

			fieldItems[n] = new StringItem(WalletTemplates.fieldLabels[record.type][n],
					record.fields[n]);
			append(fieldItems[n]);
		}

		this.setCommandListener(this);
		addCommand(PasswordManager.backCommand);
		addCommand(PasswordManager.quitCommand);
		Display.getDisplay(list.manager).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only Back and Quit are added here, so the else branch handles Quit, which calls
		// manager.quit().
		if (c == PasswordManager.backCommand) {
			Display.getDisplay(list.manager).setCurrent(list);
		}
		else {
			list.manager.quit();
		}
	}
}
