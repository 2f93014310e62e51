/*
 * Runs the whole MIDlet in the headless emulator and checks each job end to end, using Phone's
 * helpers to start it, wait for screens, press commands and fill text fields. Tests share the
 * emulator's record store and filesystem under user.home, so tearDown wipes both after each one,
 * and most tests begin with firstRun to get past the licence and set a password. Checks look at
 * the screens and also read the store directly, decrypting each record with the password. Record 1
 * is the master record and every later id is an entry.
 */
package it.evdano;

import static it.evdano.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import org.junit.After;
import org.junit.Test;

import unnamed.AboutCanvas;
import unnamed.AddEntryForm;
import unnamed.ByeCanvas;
import unnamed.ContentList;
import unnamed.EditEntryForm;
import unnamed.EntryDetailForm;
import unnamed.ExportBrowser;
import unnamed.ImportBrowser;
import unnamed.InputForm;
import unnamed.LicenseCanvas;
import unnamed.LicenseScreen;
import unnamed.PasswordEntryForm;
import unnamed.PasswordRecord;
import unnamed.Rc4;
import unnamed.SetPasswordForm;
import unnamed.SplashCanvas;

/** One test for each job of ../shared/JOBS.md, then the rules those jobs rest on. */
public class JobsTest {
    /**
     * Seven characters, so it passes the length check that refuses the five-character "short" in
     * the password tests.
     */
    private static final String PASSWORD = "secret1";
    /** Longer than 32 characters: the fields that ask it take what Set Global Password takes. */
    private static final String LONG_PASSWORD = "chhkbfi8gcgpsbd5qoyqyeg7czxandf5zuafvkq1";

    /**
     * Without the wipe, a still-running MIDlet or the store left by one test would carry into the
     * next test's start.
     */
    @After
    public void tearDown() throws Exception {
        wipe();
    }

    /** Adds an entry through the Add form and returns to the list. */
    private static void add(int type, String... fields) throws Exception {
        press("Add");
        // Waiting for the form before touching it matters because press only queues the command
        // and the Add screen appears afterwards.
        AddEntryForm form = waitFor(AddEntryForm.class);
        // The index is the position in the type choice, 0 to 11, for example 5 for the type
        // labelled Site; type then fills the text fields in order and skips the choice itself.
        form.typeChoice.setSelectedIndex(type, true);
        type(fields);
        press("Enter");
        // A refused entry, such as one with an empty first field, leaves an alert up instead, and
        // waitFor fails after 200 tries of 50 ms.
        waitFor(ContentList.class);
    }

    private static String[] listed() {
        // The cast fails if an alert or form is shown, so callers that may race with a screen
        // change go through listing instead.
        List list = (List) current();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        return names;
    }

    /** The entries that the store holds, decrypted with the password, master record left out. */
    private static java.util.List<String> stored(String password) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        // The enumeration has no filter or comparator, so ids come in no set order; the sort at
        // the end makes the result independent of that.
        RecordEnumeration records = manager().store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            PasswordRecord record = new PasswordRecord(id, new Rc4(password).decrypt(manager().store.getRecord(id)));
            // Record 1 must decrypt to the GLOBAL_PWD marker, so a wrong password fails here
            // instead of silently yielding garbage names.
            if (id == 1) {
                assertEquals("GLOBAL_PWD", record.fields[0]);
            } else {
                // Each entry becomes name/type, for example "Visa/0" for a Visa entry of type 0.
                names.add(record.fields[0] + "/" + record.type);
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    private static void restartAndLogIn(String password) throws Exception {
        // No wipe here, so start reopens the same store and the login form appears instead of the
        // licence.
        manager().quit();
        start();
        waitFor(PasswordEntryForm.class);
        type(password);
        press("Enter");
        waitFor(ContentList.class);
    }

    /** Paints the canvas as the display would and returns its pixels. */
    private static int[] pixels(javax.microedition.lcdui.Canvas canvas, Consumer<Graphics> paint) {
        // Painting into an offscreen image of the canvas size lets two frames be compared pixel by
        // pixel, or a paint be run only to see that it does not throw.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        paint.accept(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // A scanlength equal to the width packs rows one after another, so the array holds width
        // times height pixels.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void startShowsTheSplashThenOpensTheStore() throws Exception {
        // The explicit wipe makes this a first run, and the timing starts before start so the
        // splash's full duration is measured.
        wipe();
        long started = System.currentTimeMillis();
        start();
        waitFor(SplashCanvas.class);
        waitFor(LicenseCanvas.class);
        // The licence must come no sooner than about 4 s after start; 3900 ms leaves 100 ms for
        // timer granularity.
        assertTrue(System.currentTimeMillis() - started >= 3900);
        assertEquals("PWD_MGR", manager().store.getName());
    }

    @Test
    public void firstRunLicenceScrollsByDraggingAndExitQuits() throws Exception {
        wipe();
        start();
        LicenseCanvas licence = waitFor(LicenseCanvas.class);
        // The first frame is the top of the text, used as the reference for both drags.
        int[] top = pixels(licence, licence::paint);
        licence.pointerPressed(10, 150);
        // Dragging from y 150 to y 90 moves the finger 60 px up, which must change what is drawn.
        licence.pointerDragged(10, 90);
        assertFalse(Arrays.equals(top, pixels(licence, licence::paint)));
        // Dragging far down to y 400 must stop at the top again, so the frame matches the first
        // one exactly.
        licence.pointerDragged(10, 400);
        assertArrayEquals(top, pixels(licence, licence::paint));
        press("Exit");
        // Exit ends the MIDlet at once, unlike Quit on the list, which first shows the goodbye
        // canvas.
        assertTrue(ended());
    }

    @Test
    public void setGlobalPasswordChecksLengthAndConfirmation() throws Exception {
        wipe();
        start();
        waitFor(LicenseCanvas.class);
        press("I Agree");
        waitFor(SetPasswordForm.class);
        // The two values go to the password field and the confirmation field.
        type("short", "short");
        press("Enter");
        dismiss("The password must be greater than 6 characters");
        type("secret1", "secret2");
        press("Enter");
        dismiss("The passwords do not match");
        // Neither refused attempt may write anything to the store.
        assertEquals(0, manager().store.getNumRecords());
        type(PASSWORD, PASSWORD);
        press("Enter");
        waitFor(ContentList.class);
        assertEquals(1, manager().store.getNumRecords());
        // The master record, decrypted with the new password, holds that password in its second
        // field.
        assertEquals(PASSWORD, new PasswordRecord(1, new Rc4(PASSWORD).decrypt(manager().store.getRecord(1))).fields[1]);
    }

    @Test
    public void laterRunsAskTheGlobalPasswordAndLoadTheEntries() throws Exception {
        firstRun(PASSWORD);
        add(5, "Site");
        manager().quit();
        start();
        waitFor(PasswordEntryForm.class);
        type("wrong12");
        press("Enter");
        // The first wrong password gives a 3000 ms alert and the second gives 6000 ms, so the
        // timeout grows with each failure.
        assertEquals(3000, alert("Invalid Password").getTimeout());
        press("OK");
        type("wrong34");
        press("Enter");
        assertEquals(6000, alert("Invalid Password").getTimeout());
        press("OK");
        type(PASSWORD);
        press("Enter");
        waitFor(ContentList.class);
        assertArrayEquals(new String[] {"Site"}, listed());
        manager().quit();
        start();
        waitFor(PasswordEntryForm.class);
        // Quit on the login form ends the MIDlet without asking for the password.
        press("Quit");
        assertTrue(ended());
    }

    @Test
    public void resetAllDeletesEveryEntryAfterTwoConfirmations() throws Exception {
        firstRun(PASSWORD);
        add(0, "Visa");
        manager().quit();
        start();
        waitFor(PasswordEntryForm.class);
        press("Reset All");
        alert("This operation will delete all data saved. Continue?");
        // No on the first question goes back to the login form and deletes nothing.
        press("No");
        waitFor(PasswordEntryForm.class);
        press("Reset All");
        alert("This operation will delete all data saved. Continue?");
        press("Yes");
        alert("DO YOU REALLY WANT TO DELETE ALL DATA?");
        press("Yes");
        alert("All data deleted.");
        // After the second Yes the store holds a single record, and the MIDlet asks for a new
        // password as on a first run.
        assertEquals(1, manager().store.getNumRecords());
        waitFor(SetPasswordForm.class);
        type("another1", "another1");
        press("Enter");
        waitFor(ContentList.class);
        restartAndLogIn("another1");
        // Logging in with the new password must show no entries, so Visa did not survive the
        // reset.
        assertEquals(0, listed().length);
    }

    @Test
    public void contentListSortsByTypeThenName() throws Exception {
        firstRun(PASSWORD);
        add(5, "b site");
        add(0, "Visa");
        add(5, "A site");
        add(11, "misc");
        add(0, "Amex");
        // Type 0 comes first, then 5, then 11, and names are ordered within a type: Amex before
        // Visa and "A site" before "b site", whatever order they were added in.
        String[] sorted = {"Amex", "Visa", "A site", "b site", "misc"};
        assertArrayEquals(sorted, listed());
        restartAndLogIn(PASSWORD);
        // The same order after a reload shows the sorting also applies when the entries are read
        // back from the store.
        assertArrayEquals(sorted, listed());
    }

    @Test
    public void viewShowsTheFilledFieldsUnderTheTypeLabels() throws Exception {
        firstRun(PASSWORD);
        // The empty second field is left out of the detail view: four items, with the site name
        // under Site at index 1, "me" under Username and "pw" at index 3.
        add(5, "Bank site", "", "me", "pw");
        press("View");
        EntryDetailForm detail = waitFor(EntryDetailForm.class);
        assertEquals(4, detail.size());
        assertEquals("Site", ((StringItem) detail.get(1)).getLabel());
        assertEquals("Username", ((StringItem) detail.get(2)).getLabel());
        assertEquals("pw", ((StringItem) detail.get(3)).getText());
        press("Back");
        waitFor(ContentList.class);
        press("View");
        waitFor(EntryDetailForm.class);
        press("Quit");
        assertTrue(ended());
    }

    @Test
    public void addRelabelsByTypeRefusesAnEmptyFirstFieldAndStoresEncrypted() throws Exception {
        firstRun(PASSWORD);
        press("Add");
        AddEntryForm form = waitFor(AddEntryForm.class);
        assertEquals(12, form.typeChoice.size());
        form.typeChoice.setSelectedIndex(6, true);
        // A selection made from code does not notify the form's listener, so the relabelling is
        // triggered by hand.
        form.itemStateChanged(form.typeChoice);
        assertEquals("E-mail", form.fields[0].getLabel());
        assertEquals("SMTP", form.fields[4].getLabel());
        press("Enter");
        // The message names the first field by its current label, so it follows the type chosen.
        dismiss("E-mail must not be empty.");
        type("Mail", "me");
        press("Enter");
        waitFor(ContentList.class);
        assertArrayEquals(new String[] {"Mail"}, listed());
        assertEquals(Arrays.asList("Mail/6"), stored(PASSWORD));
        // Record 2 is the first entry after the master record; ISO-8859-1 maps each byte to one
        // char, so the plain name must not show up in the raw bytes.
        assertFalse(new String(manager().store.getRecord(2), "ISO-8859-1").contains("Mail"));
    }

    @Test
    public void updateStoresTheChangeAndUpdatesTheListLine() throws Exception {
        firstRun(PASSWORD);
        add(5, "Old", "url");
        press("Update");
        EditEntryForm form = waitFor(EditEntryForm.class);
        // The edit form comes prefilled with the stored fields and with the entry's type selected.
        assertEquals("url", form.fields[1].getString());
        assertEquals(5, form.typeChoice.getSelectedIndex());
        form.fields[0].setString("New");
        press("Update");
        waitFor(ContentList.class);
        assertArrayEquals(new String[] {"New"}, listed());
        // The store must hold only the renamed entry, so the update replaced the record instead of
        // adding a second one.
        assertEquals(Arrays.asList("New/5"), stored(PASSWORD));
    }

    @Test
    public void deleteAsksAndRemovesFromListAndStore() throws Exception {
        firstRun(PASSWORD);
        add(0, "Amex");
        add(0, "Visa");
        press("Delete");
        alert("Delete?");
        press("No");
        waitFor(ContentList.class);
        // No keeps both entries in the list.
        assertEquals(2, listed().length);
        ((List) current()).setSelectedIndex(1, true);
        press("Delete");
        alert("Delete?");
        press("Yes");
        waitFor(ContentList.class);
        assertArrayEquals(new String[] {"Amex"}, listed());
        assertEquals(Arrays.asList("Amex/0"), stored(PASSWORD));
    }

    @Test
    public void changePasswordEncryptsEveryRecordAgain() throws Exception {
        firstRun(PASSWORD);
        add(0, "Visa");
        press("Change Password");
        waitFor(SetPasswordForm.class);
        // Back leaves the password unchanged and returns to the list.
        press("Back");
        waitFor(ContentList.class);
        press("Change Password");
        waitFor(SetPasswordForm.class);
        type("short", "short");
        press("Enter");
        dismiss("The password must be greater than 6 characters");
        // A 40-character password is accepted, longer than 32.
        type(LONG_PASSWORD, LONG_PASSWORD);
        press("Enter");
        alert("Password changed.");
        // Decrypting with the new password must succeed for every record, master included, so each
        // one was encrypted again.
        assertEquals(Arrays.asList("Visa/0"), stored(LONG_PASSWORD));
        restartAndLogIn(LONG_PASSWORD);
        assertArrayEquals(new String[] {"Visa"}, listed());
    }

    /** Opens root c/ in the browser shown. */
    private static void openRootC() throws Exception {
        List browser = waitFor(List.class);
        // The browser fills its list on its own thread, so it may still be empty when it first
        // appears.
        until(() -> browser.size() > 0);
        assertEquals("c/", browser.getString(0));
        browser.setSelectedIndex(0, true);
        select();
        // The ".." entry appears only inside a folder, so seeing it means c/ has opened.
        until(() -> listing(".."));
    }

    private static void enter(String command, String value) throws Exception {
        press(command);
        waitFor(InputForm.class);
        type(value);
        press("OK");
    }

    private static boolean listing(String... names) {
        // The instanceof guard keeps listed from failing while an alert is shown; containsAll
        // ignores any other names present.
        return current() instanceof List && Arrays.asList(listed()).containsAll(Arrays.asList(names));
    }

    @Test
    public void exportWritesACrpFileAndTheBrowserManagesFolders() throws Exception {
        firstRun(PASSWORD);
        add(0, "Visa");
        press("Export Data File");
        ExportBrowser browser = waitFor(ExportBrowser.class);
        openRootC();
        enter("Save", "backup");
        dismiss("Data file created. Use the current Global Password to import the file.");
        // Saving as "backup" writes backup.crp, so the extension is added to the typed name.
        File backup = new File(ROOT_C, "backup.crp");
        assertTrue(backup.length() > 0);
        // Replacing the content with known bytes shows whether the second save overwrites the
        // file.
        Files.write(backup.toPath(), "older".getBytes());
        enter("Save", "backup");
        // the error alert can be covered by MicroEmulator's deferred switch back to the browser
        Thread.sleep(500);
        if (current() instanceof Alert) {
            dismiss("File backup.crp already exists");
        }
        // The refused save must leave the existing file untouched.
        assertEquals("older", new String(Files.readAllBytes(backup.toPath())));

        enter("New Dir", "keep");
        // Folders are listed with a trailing slash and files without one.
        until(() -> listing("keep/", "backup.crp"));
        assertTrue(new File(ROOT_C, "keep").isDirectory());
        // Items are found by name because the test does not rely on the browser's order.
        browser.setSelectedIndex(Arrays.asList(listed()).indexOf("backup.crp"), true);
        press("Rename");
        // The rename prompt starts with the current name, extension included.
        assertEquals("backup.crp", ((TextField) waitFor(InputForm.class).get(0)).getString());
        type("old.crp");
        press("OK");
        until(() -> listing("old.crp"));
        assertFalse(new File(ROOT_C, "backup.crp").exists());
        browser.setSelectedIndex(Arrays.asList(listed()).indexOf("old.crp"), true);
        press("Delete");
        until(() -> !listing("old.crp"));
        assertFalse(new File(ROOT_C, "old.crp").exists());

        // Index 0 is the ".." entry, and renaming it is refused.
        browser.setSelectedIndex(0, true);
        press("Rename");
        dismiss("Is not possible to rename the upper dir");
        waitFor(ExportBrowser.class);
        // Selecting ".." in c/ goes up to the roots, where c/ and e/ are both listed.
        select();
        until(() -> listing("c/", "e/"));
        press("New Dir");
        // At the roots level, creating a folder and saving a file are both refused.
        dismiss("Is not possible to create a new root");
        press("Save");
        dismiss("Is not possible to create a file here");
        press("Back");
        waitFor(ContentList.class);
    }

    private static void importFile(String password) throws Exception {
        press("Import Data File");
        ImportBrowser browser = waitFor(ImportBrowser.class);
        openRootC();
        until(() -> listing("data.crp"));
        browser.setSelectedIndex(Arrays.asList(listed()).indexOf("data.crp"), true);
        select();
        // Choosing a file asks for the password the file was exported under.
        waitFor(InputForm.class);
        type(password);
        press("OK");
    }

    @Test
    public void importAddsTheEntriesOfAnExportUnderTheCurrentPassword() throws Exception {
        firstRun(LONG_PASSWORD);
        add(0, "Visa");
        press("Export Data File");
        waitFor(ExportBrowser.class);
        openRootC();
        enter("Save", "data");
        dismiss("Data file created. Use the current Global Password to import the file.");
        byte[] export = Files.readAllBytes(new File(ROOT_C, "data.crp").toPath());

        // firstRun wipes the whole emulator data folder, files included, so the export is kept in
        // memory and written back.
        firstRun("newpass1");
        ROOT_C.mkdirs();
        Files.write(new File(ROOT_C, "data.crp").toPath(), export);
        add(5, "Site");
        // A password that does not match the one the file was exported under gives Invalid
        // Password and returns to the browser.
        importFile("wrongpw");
        dismiss("Invalid Password");
        waitFor(ImportBrowser.class);
        press("Back");
        waitFor(ContentList.class);
        importFile(LONG_PASSWORD);
        until(() -> listing("Visa", "Site"));
        // Imported entries join the existing ones and are sorted by type, so Visa (type 0) comes
        // before Site (type 5).
        assertArrayEquals(new String[] {"Visa", "Site"}, listed());
        // The imported entry is stored under the current password, not the one the file was
        // exported under.
        assertEquals(Arrays.asList("Site/5", "Visa/0"), stored("newpass1"));

        Files.write(new File(ROOT_C, "data.crp").toPath(), "not a data file".getBytes());
        importFile(PASSWORD);
        // A file that is not an export gives the corrupted-file alert instead of the password
        // alert.
        alert("Invalid or Corrupted File");
    }

    @Test
    public void viewLicenseAgreesBackToTheListOrExits() throws Exception {
        firstRun(PASSWORD);
        press("View License");
        LicenseScreen licence = waitFor(LicenseScreen.class);
        // Painting once checks that the licence screen draws without throwing.
        pixels(licence, licence::paint);
        press("I Agree");
        waitFor(ContentList.class);
        press("View License");
        waitFor(LicenseScreen.class);
        press("Exit");
        assertTrue(ended());
    }

    @Test
    public void aboutReturnsWithOk() throws Exception {
        firstRun(PASSWORD);
        ContentList list = (ContentList) current();
        press("About");
        AboutCanvas about = waitFor(AboutCanvas.class);
        pixels(about, about::paint);
        press("Ok");
        // OK returns to the very same list instance instead of a new one.
        assertSame(list, waitFor(ContentList.class));
    }

    @Test
    public void quitSaysGoodbyeThenEnds() throws Exception {
        firstRun(PASSWORD);
        press("Quit");
        // Quit first shows the goodbye canvas, and the MIDlet is still running at that point.
        waitFor(ByeCanvas.class);
        assertFalse(ended());
        // The MIDlet must end on its own within 100 waits of 50 ms, that is 5 s.
        for (int i = 0; i < 100 && !ended(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ended());
    }
}
