/*
 * Edits one stored record in a form that the constructor fills from the record at the given index
 * and puts on screen itself. A type popup picks the record's type, and eight text fields hold its
 * field values under labels chosen by that type. Changing the type relabels the fields but keeps
 * what was typed. Update writes all eight strings and the type to the manager, then rewrites the
 * list row at the same index so the row keeps matching the record.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class EditEntryForm extends Form implements CommandListener, ItemStateListener {

	public ContentList list;
	public TextField[] fields;
	public ChoiceGroup typeChoice;
	public int entryIndex;

	public EditEntryForm(ContentList list, int index) {
		super("Edit data");
		this.list = list;
		entryIndex = index;

		PasswordRecord record = (PasswordRecord) list.manager.content.elementAt(index);

		typeChoice = new ChoiceGroup("type", ChoiceGroup.POPUP);
		try {
			// Choices are appended in the same order as iconPaths, so a choice index is a type
			// number; this is why record.type and getSelectedIndex() are used directly as types.
			for (int n = 0; n < WalletTemplates.iconPaths.length; n++) {
				typeChoice.append(WalletTemplates.typeNames[n], Image.createImage(WalletTemplates.iconPaths[n]));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		typeChoice.setSelectedIndex(record.type, true);
		append(typeChoice);

		// Exactly eight fields are built, so record.fields and each row of fieldLabels are read at
		// indexes 0 through 7.
		fields = new TextField[8];
		for (int n = 0; n < 8; n++) {
			// Each field accepts up to 256 characters; under MIDP an initial value longer than the
			// maximum size throws IllegalArgumentException.
			fields[n] = new TextField(WalletTemplates.fieldLabels[record.type][n],
					record.fields[n], 256, TextField.ANY);
			append(fields[n]);
		}

		setCommandListener(this);
		setItemStateListener(this);

		addCommand(PasswordManager.updateCommand);
		addCommand(PasswordManager.backCommand);

		Display.getDisplay(list.manager).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable s) {

		list.manager.resetTerminator();

		// Back discards the edits; any other command is treated as Update.
		if (c == PasswordManager.backCommand) {
			Display.getDisplay(list.manager).setCurrent(list);
			return;
		}

		// check input validity
		if (fields[0].getString().length() == 0) {
			list.manager.showError("Description must be not-empty", this);
			return;
		}

		/* Fill data */
		String[] data = new String[8];
		for (int n = 0; n < 8; n++) {
			data[n] = fields[n].getString();
		}

		/* Update the record */
		list.manager.updateEntry(entryIndex, data, typeChoice.getSelectedIndex());

		/* Update list */
		try {
			// The row gets the new description and the icon for the chosen type; for example,
			// choosing choice 2 stores type 2 and shows iconPaths[2].
			list.set(entryIndex, fields[0].getString(),
					Image.createImage(WalletTemplates.iconPaths[typeChoice.getSelectedIndex()]));
		}
		catch (IOException e) {
		}

		/* Finally come back to the list */
		Display.getDisplay(list.manager).setCurrent(list);
	}

	/* --- when type changes, update field labels */
	public final void itemStateChanged(Item item) {
		list.manager.resetTerminator();

		// Edits to the text fields only reset the terminator; a type change relabels field x with
		// fieldLabels[selected][x].
		if (item == typeChoice) {
			int selected = typeChoice.getSelectedIndex();
			for (int x = 0; x < fields.length; x++) {
				fields[x].setLabel(WalletTemplates.fieldLabels[selected][x]);
			}
		}
	}
}
