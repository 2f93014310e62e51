/*
 * Lets the user create one wallet entry: a popup picks the entry type, eight text fields take its
 * values, and the form shows itself as soon as it is built. Changing the type relabels the fields
 * from that type's row of labels. Confirming passes the values and type index to the manager. It
 * then adds the first field, with its type icon, to the owning list and returns to it.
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

public final class AddEntryForm extends Form
        implements CommandListener, ItemStateListener {
    public ContentList owner;
    public ChoiceGroup typeChoice;
    public TextField fields[];

    public AddEntryForm(ContentList owner) {
        super("Add data");
        this.owner = owner;

        {
            // One choice is made per icon path, named from the matching typeNames slot, so
            // typeNames needs at least as many entries as iconPaths. The catch sits outside the
            // loop, so an icon that fails to load ends the list at that type.
            typeChoice = new ChoiceGroup("Type", ChoiceGroup.POPUP);
            try {
                for (int i = 0; i < WalletTemplates.iconPaths.length; i++)
                    typeChoice.append(
                            WalletTemplates.typeNames[i],
                            Image.createImage(WalletTemplates.iconPaths[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            append(typeChoice);
        }
        {
            fields = new TextField[8];
            for (int i = 0; i < fields.length; i++) {
                // Labels start from row 0, which matches the type selected at first; each row of
                // fieldLabels needs at least eight entries.
                fields[i] =
                        new TextField(WalletTemplates.fieldLabels[0][i], "", 256,
                                TextField.ANY);
                append(fields[i]);
            }
        }

        setCommandListener(this);
        setItemStateListener(this);
        addCommand(PasswordManager.enterCommand);
        addCommand(PasswordManager.backCommand);

        Display.getDisplay(owner.manager).setCurrent(this);
    }

    public final void commandAction(Command c, Displayable s) {
        owner.manager.resetTerminator();
        if (c == PasswordManager.backCommand)
            Display.getDisplay(owner.manager).setCurrent(owner);
        else {
            // The first field becomes the entry's title in the owner list, so it is required; the
            // error names it by its current type-specific label.
            if (fields[0].getString().length() == 0) {
                owner.manager.showError(fields[0].getLabel() +
                        " must not be empty.", this);
                return;
            }
            {
                String data[] = new String[8];
                for (int i = 0; i < 8; i++)
                    data[i] = fields[i].getString();
                // On -2 the form stays open and the list is left alone; on -1 the title is
                // appended at the end, otherwise it is inserted at the returned position.
                int slot = owner.manager.addEntry(data, typeChoice.getSelectedIndex());
                if (slot == -2)
                    return;
                try {
                    if (slot == -1)
                        owner.append(fields[0].getString(),
                                Image.createImage(
                                        WalletTemplates.iconPaths[typeChoice.getSelectedIndex()]));
                    else
                        owner.insert(slot, fields[0].getString(), Image.createImage(
                                WalletTemplates.iconPaths[
                                        typeChoice.getSelectedIndex()]));
                } catch (IOException ex) {
                }
                // This runs even when the icon failed to load, in which case the list gets no new
                // item.
                Display.getDisplay(owner.manager).setCurrent(owner);
            }
        }
    }

    public final void itemStateChanged(Item itm) {
        owner.manager.resetTerminator();
        if (itm == typeChoice) {
            int i, j;
            j = typeChoice.getSelectedIndex();
            // Typed text is kept; only the labels change. For example, selecting the type at index
            // 2 takes each label i from fieldLabels[2][i].
            for (i = 0; i < fields.length; i++)
                fields[i].setLabel(WalletTemplates.fieldLabels[j][i]);
        }
    }
}
