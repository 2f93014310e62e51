/*
 * Asks for one text value on a single-field form: the caller sets the prompt and starting text, OK
 * hands the text and the constructor's tag to the listener, and Cancel shows the return screen
 * again.
 */
package unnamed;

import it.evdano.PasswordManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form
        implements CommandListener {
    private Displayable returnScreen;
    public FieldSetter listener;
    /**
     * Passed back with each value so that one listener can tell which field it is receiving.
     */
    private int tag;
    private TextField input;
    private Command okCommand;
    private Command cancelCommand;
    private PasswordManager manager;

    public InputForm(PasswordManager manager,
                     Displayable returnScreen, int tag, int constraints) {
        super("Input");
        this.manager = manager;
        this.returnScreen = returnScreen;
        this.tag = tag;

        input = new TextField("Input", "", 256,
                constraints);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        append(input);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void setPrompt(String prompt, String value) {
        input.setLabel(prompt);
        input.setString(value);
    }

    /**
     * OK does not change the screen, so the listener must do that; with no listener set the form
     * simply stays shown.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            notifyListener(input.getString());
        } else if (c == cancelCommand) {
            cancel();
        }
    }

    private void cancel() {
        manager.getDisplay().setCurrent(returnScreen);
    }

    private void notifyListener(String input) {
        if (listener != null) {
            listener.setFieldValue(input, tag);
        }
    }
}
