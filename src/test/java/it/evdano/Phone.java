package it.evdano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, as the README starts it, and acts on
 * the screen that is shown through the commands it offers. user.home points under target/.
 */
final class Phone {
    /**
     * The build points user.home under target/, so the emulator's data stays there.
     */
    static final File DATA = new File(System.getProperty("user.home"), ".microemulator");
    static final File ROOT_C = new File(DATA, "filesystem/c");

    /** Starts the MIDlet again on the store and files that the last run left. */
    static void start() {
        // "--rms file" keeps the store on disk between starts. The file-system implementation
        // serves the roots under DATA/filesystem.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "it.evdano.PasswordManager"});
    }

    /** Ends a MIDlet that is still running and forgets its store and files. */
    static void wipe() throws Exception {
        if (!ended()) {
            manager().quit();
        }
        if (DATA.exists()) {
            try (Stream<Path> files = Files.walk(DATA.toPath())) {
                // Reverse order deletes children before their directory, since File.delete does
                // not remove a non-empty one.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static PasswordManager manager() {
        return (PasswordManager) MIDletBridge.getCurrentMIDlet();
    }

    static boolean ended() {
        // Also true before the first start, when no MIDlet is current.
        return !(MIDletBridge.getCurrentMIDlet() instanceof PasswordManager);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for a screen of the given class to be shown (the splash takes 4 s). */
    static <T> T waitFor(Class<T> screen) throws InterruptedException {
        // 200 polls of 50 ms allow 10 s.
        for (int i = 0; i < 200; i++) {
            Object shown = current();
            if (screen.isInstance(shown)) {
                return screen.cast(shown);
            }
            Thread.sleep(50);
        }
        fail("expected " + screen.getSimpleName() + " but " + current() + " is shown");
        return null;
    }

    /** Waits until the condition holds: the browsers do their work on a thread of their own. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !holds(condition); i++) {
            Thread.sleep(50);
        }
        // Evaluated once more, so a timeout fails here. An index error from a list being refilled
        // can surface from this final check.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IndexOutOfBoundsException listBeingRefilled) {
            return false;
        }
    }

    /** Waits for an alert and checks its text. */
    static Alert alert(String text) throws InterruptedException {
        Alert alert = waitFor(Alert.class);
        assertEquals(text, alert.getString());
        return alert;
    }

    /** Waits for an alert, checks its text and dismisses it with OK. */
    static void dismiss(String text) throws InterruptedException {
        alert(text);
        press("OK");
    }

    /** Waits for the display's event thread to finish the events queued so far. */
    private static void settle(DisplayAccess access) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown marks them done.
        access.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Presses the command with that label once the screen shown offers it. */
    static void press(String label) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
            Displayable shown = access.getCurrent();
            for (Object ui : access.getCurrentUI().getCommandsUI()) {
                Command command = ((CommandUI) ui).getCommand();
                if (command.getLabel().equals(label)) {
                    // Events still queued are finished before the command fires, so it acts on the
                    // settled screen.
                    settle(access);
                    access.commandAction(command, shown);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no command " + label + " on " + current());
    }

    /** Presses the phone's select key on the screen shown. */
    static void select() {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(
                DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
    }

    /** Types the values into the text fields of the form shown, in order. */
    static void type(String... values) throws InterruptedException {
        Form form = waitFor(Form.class);
        // i walks the form's items and f the values; other items are skipped. The values must not
        // outnumber the text fields.
        for (int i = 0, f = 0; f < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[f++]);
            }
        }
    }

    /** Runs the first start: licence, I Agree and a global password. */
    static void firstRun(String password) throws Exception {
        wipe();
        start();
        waitFor(unnamed.LicenseCanvas.class);
        press("I Agree");
        waitFor(unnamed.SetPasswordForm.class);
        // The password goes in twice, the second time for the confirmation.
        type(password, password);
        press("Enter");
        waitFor(unnamed.ContentList.class);
    }
}
