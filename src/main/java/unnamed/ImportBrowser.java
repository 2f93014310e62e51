/*
 * Lets the user walk the file system and pick a ".crp" file, then asks for its password and passes
 * both to passwordManager.importData. The list shows either the root list (when currentConnection
 * is null) or one directory, with ".." first and then subdirectories and matching files. Opening
 * an entry is queued on taskQueue. Choosing a file stores its URL in selectedPath before the
 * password form appears, and setFieldValue later reads that field. A successful import unregisters
 * the file-system listener and returns to the main screen.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ImportBrowser extends List implements CommandListener, FileSystemListener, FieldSetter {
    /**
     * If any of the images fails to load, that icon and any later ones stay null, and entries are
     * then appended without that image.
     */
    private Image rootIcon, folderIcon, fileIcon;
    private static final String separator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
    private Command openCommand, backCommand;
    /**
     * Null means the root list is shown. openSelected opens it on the first directory chosen, and
     * showRoots closes and clears it.
     */
    private FileConnection currentConnection = null;
    private TaskQueue taskQueue = new TaskQueue();
    /**
     * Roots are kept with a leading separator, for example "/SDCard/", so they compare equal to
     * getPath() + getName() at the top of a root.
     */
    private Vector<String> rootList = new Vector<>();
    private PasswordManager passwordManager;
    /**
     * Full URL of the chosen file, set just before the password prompt and used by setFieldValue.
     */
    private String selectedPath;

    public ImportBrowser(final PasswordManager passwordManager) {
        super("Hack Proof Password Manager", Choice.IMPLICIT);

        this.passwordManager = passwordManager;

        try {
            rootIcon = Image.createImage("/root.png");
            folderIcon = Image.createImage("/folder.png");
            fileIcon = Image.createImage("/file.png");
        } catch (IOException e) {
            // missing icons are left null
        }

        openCommand = new Command("Open", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        addCommand(openCommand);
        addCommand(backCommand);
        // Selecting an item in this IMPLICIT list fires openCommand.
        setSelectCommand(openCommand);

        setCommandListener(this);

        // The first root listing is queued through taskQueue rather than run in the constructor.
        taskQueue.enqueue(() -> {
            loadRoots();
            showRoots();
        });

        // While registered, mounting or unmounting a root calls rootChanged.
        FileSystemRegistry.addFileSystemListener(this);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        passwordManager.resetTerminator();

        if (command == openCommand) {
            taskQueue.enqueue(() -> {
                openSelected();
            });
        } else if (command == backCommand) {
            // The listener is removed before leaving so root changes stop reaching this hidden
            // list.
            FileSystemRegistry.removeFileSystemListener(this);
            passwordManager.showMainScreen();
        }
    }

    // -- FileSystemListener interface methods --
    public final void rootChanged(
            int state,
            String rootName) {
        // Every change reloads the roots and drops any open directory, returning to the root view.
        taskQueue.enqueue(() -> {
            loadRoots();
            showRoots();
        });
    }

    /**
     * Render the last known root list and drop the current connection.
     */
    private void showRoots() {
        setTitle("[Roots]");
        deleteAll();
        Enumeration currentContent = rootList.elements();

        while (currentContent.hasMoreElements()) {
            // The leading separator is stripped for display, so the entry keeps its trailing
            // separator and opens as a directory.
            append(((String) currentContent.nextElement()).substring(1), rootIcon); //roots are stored with a separator char"/" at the beginning
        }
        try {
            // Close errors are ignored. The connection is cleared in either case.
            if (currentConnection != null) currentConnection.close();
        } catch (IOException e) {
        }
        currentConnection = null;
    }

    private void loadRoots() {
        if (!rootList.isEmpty()) {
            rootList.removeAllElements();
        }

        Enumeration rootContent;
        try { //obtain the root list and populate with results
            rootContent = FileSystemRegistry.listRoots();
            // Each root name is prefixed with the separator, for example "SDCard/" becomes
            // "/SDCard/".
            while (rootContent.hasMoreElements()) {
                rootList.addElement(separator + rootContent.nextElement());
            }
        } catch (Throwable t) {
            passwordManager.showError(t.getMessage(), this);
        }
    }

    private void openSelected() {
        int index = getSelectedIndex();
        if (index >= 0) {
            String selected = getString(index);

            if (selected.endsWith(separator)) {
                try {
                    if (currentConnection == null) {
                        currentConnection = (FileConnection) Connector.open("file:///" + selected, Connector.READ);
                    } else {
                        currentConnection.setFileConnection(selected);
                    }

                    refreshList();
                } catch (IOException e) {
                    passwordManager.showError(e.getMessage(), this);
                } catch (SecurityException e) {
                    passwordManager.showError(e.getMessage(), this);
                }

            } else if (selected.equals("..")) {
                // The top of a root is detected by matching the connection's path and name against
                // the stored roots. In that case the root list is rebuilt from memory rather than
                // by moving the connection up.
                if (rootList.contains(currentConnection.getPath() + currentConnection.getName())) { //current dir is root. get from the last known root list
                    showRoots();
                } else {
                    try {
                        currentConnection.setFileConnection("..");
                        refreshList();
                    } catch (IOException e) {
                        passwordManager.showError(e.getMessage(), this);
                    }
                }
            } else {
                // Any other entry is a listed file. Its URL is saved first, because the password
                // comes back later through setFieldValue.
                selectedPath = currentConnection.getURL() + selected;
                showInputForm("File Password", "", 0);

            }
        }
    }

    private void refreshList() {
        try {
            setTitle("[" + currentConnection.getURL() + "]");
            deleteAll();
            append("..", folderIcon);

            //add folders
            Enumeration fileList = currentConnection.list("*", false);

            while (fileList.hasMoreElements()) {
                String current = (String) fileList.nextElement();
                if (current.endsWith(separator)) {
                    append(current, folderIcon);
                }
            }

            //add data files
            fileList = currentConnection.list("*.crp", false);
            while (fileList.hasMoreElements()) {
                String current = (String) fileList.nextElement();
                if (current.endsWith(separator)) {
                    append(current, folderIcon);
                } else {
                    append(current, fileIcon);
                }
            }
        } catch (IOException e) {
            passwordManager.showError(e.getMessage(), this);
        } catch (SecurityException e) {
            passwordManager.showError(e.getMessage(), this);
        }
    }

    public final void setFieldValue(String value, int tag) {
        try {
            // The password typed by the user is passed with the saved path.
            passwordManager.importData(selectedPath, value);
            // The listener is removed and the main screen shown only after importData returns. On
            // an exception handleError is given this browser, so the user stays in the browser.
            FileSystemRegistry.removeFileSystemListener(this);
            passwordManager.showMainScreen();
        } catch (Exception e) {
            passwordManager.handleError(e, this);
        }
    }

    private void showInputForm(String prompt, String value, int tag) {
        // TextField.PASSWORD masks the typed characters. The result comes back to setFieldValue
        // through the listener set below.
        InputForm inputForm = new InputForm(passwordManager, this, tag, TextField.PASSWORD);
        inputForm.setPrompt(prompt, value);
        inputForm.listener = this;
        passwordManager.getDisplay().setCurrent(inputForm);
    }
}
