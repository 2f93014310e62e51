/*
 * Browses the device file system as a list and saves a given byte array as a new file in a chosen
 * directory; it can also create, rename and delete entries there. The list shows either the root
 * list (when currentConnection is null) or one directory's contents, with ".." always listed
 * first. Commands, file-system events and text results do not do file work in place: they hand it
 * to taskQueue. Names are asked for through an InputForm, and its result comes back into
 * setFieldValue, where the tag picks the action: 1 creates a directory, 0 renames, 5 saves the
 * file. The file-system listener is added in the constructor and removed only on Back.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ExportBrowser extends List implements CommandListener, FileSystemListener, FieldSetter {
    /**
     * If any of the images fails to load, that icon and any later ones stay null, and entries are
     * then appended without that image.
     */
    private Image rootIcon, folderIcon, fileIcon;
    /**
     * Used both to mark directory entries (names ending in it) and as the prefix stored on each
     * root name. Defaults to "/" when the property is absent.
     */
    private static final String separator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
    private Command openCommand, saveCommand, backCommand, newDirCommand, renameCommand, deleteCommand;
    /**
     * Null means the root list is on screen. Each create, rename and delete path checks it before
     * building a child URL from it.
     */
    private FileConnection currentConnection = null;
    private TaskQueue taskQueue = new TaskQueue();
    /**
     * Each root is stored with a leading separator, for example "/" + "SDCard/" gives "/SDCard/".
     * This form matches getPath() + getName() of a connection opened on that root, which is how
     * ".." detects the top of a root.
     */
    private Vector<String> rootList = new Vector<>();
    private PasswordManager passwordManager;
    /**
     * Written unchanged into the new file. The extension is both the filter for listed files and
     * the suffix added to names that lack it.
     */
    private byte[] data;
    private String extension;

    public ExportBrowser(final PasswordManager passwordManager, final byte[] data, final String extension) {
        // In an IMPLICIT list, selecting an item fires the select command. Here that is
        // openCommand.
        super("Hack Proof Password Manager", Choice.IMPLICIT);

        this.passwordManager = passwordManager;
        this.data = data;
        this.extension = extension;

        try {
            rootIcon = Image.createImage("/root.png");
            folderIcon = Image.createImage("/folder.png");
            fileIcon = Image.createImage("/file.png");
        } catch (IOException e) {
            // missing icons are left null
        }

        openCommand = new Command("Open Dir", Command.ITEM, 1);
        saveCommand = new Command("Save", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        newDirCommand = new Command("New Dir", Command.ITEM, 3);
        renameCommand = new Command("Rename", Command.ITEM, 4);
        deleteCommand = new Command("Delete", Command.ITEM, 5);
        addCommand(saveCommand);
        addCommand(backCommand);
        addCommand(newDirCommand);
        addCommand(renameCommand);
        addCommand(deleteCommand);
        // setSelectCommand also adds openCommand to the list, so it needs no addCommand call of
        // its own.
        setSelectCommand(openCommand);

        setCommandListener(this);

        // The first root listing is queued rather than run in the constructor. It uses the same
        // path as rootChanged.
        taskQueue.enqueue(() -> {
            loadRoots();
            showRoots();
        });

        // Mount and unmount events then reach rootChanged for as long as this browser is
        // registered.
        FileSystemRegistry.addFileSystemListener(this);
    }

    @Override
    public final void setFieldValue(String value, int tag) {
        // back on the browser before the task runs, so that its error alert is not covered
        passwordManager.getDisplay().setCurrent(this);
        // The tags come from showInputForm: 1 from newDirectory, 0 from promptRename, 5 from
        // newFile. Any other tag does nothing beyond showing the browser again.
        switch (tag) {
            case 1:
                taskQueue.enqueue(() -> {
                    createDirectory(value);
                });
                break;
            case 0:
                taskQueue.enqueue(() -> {
                    renameSelected(value);
                });

                break;

            case 5:
                taskQueue.enqueue(() -> {
                    createFile(value);
                });
                break;
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        passwordManager.resetTerminator();

        if (command == saveCommand) {
            taskQueue.enqueue(() -> {
                newFile();
            });
        } else if (command == openCommand) {
            taskQueue.enqueue(() -> {
                openSelected();
            });
        } else if (command == newDirCommand) {
            taskQueue.enqueue(() -> {
                newDirectory();
            });
        } else if (command == renameCommand) {
            taskQueue.enqueue(() -> {
                promptRename();
            });
        } else if (command == deleteCommand) {
            taskQueue.enqueue(() -> {
                deleteSelected();
            });
        } else if (command == backCommand) {
            // The listener is removed before leaving, so later root changes no longer queue
            // reloads for this list.
            FileSystemRegistry.removeFileSystemListener(this);
            passwordManager.showMainScreen();
        }
    }

    // -- FileSystemListener interface methods --
    public final void rootChanged(
            int state,
            String rootName) {
        // Any change, whatever the state or root name, reloads every root and returns to the root
        // view. This drops a directory that was open, even one on an unaffected root.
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
            // substring(1) strips the stored leading separator, so "/SDCard/" is shown as
            // "SDCard/". Its trailing separator lets openSelected treat it as a directory.
            append(((String) currentContent.nextElement()).substring(1), rootIcon); //roots are stored with a separator char"/" at the beginning
        }
        try {
            // Errors on close are ignored, and the connection is cleared in either case so the
            // list is in root mode.
            if (currentConnection != null) currentConnection.close();
        } catch (IOException e) {
        }
        currentConnection = null;
    }

    private void newDirectory() {
        if (currentConnection == null) {
            passwordManager.showError("Is not possible to create a new root", this);
        } else {
            // Tag 1 routes the entered name to createDirectory through setFieldValue.
            showInputForm("New dir name", "", 1);
        }
    }

    private void createDirectory(String name) {
        if (currentConnection != null) {
            try {
                // The current directory's URL is expected to end with the separator, so appending
                // the name addresses a child of it. A directory is created without opening it for
                // reading.
                FileConnection file = (FileConnection) Connector.open(currentConnection.getURL() + name, Connector.WRITE);
                file.mkdir();
                file.close();
            } catch (IOException e) {
                passwordManager.showError(e.getMessage(), this);
            }
            // The list is refreshed whether or not mkdir succeeded, so it shows the real directory
            // state.
            refreshList();
        }
    }

    private void newFile() {
        if (currentConnection == null) {
            passwordManager.showError("Is not possible to create a file here", this);
        } else {
            // Tag 5 routes the entered name to createFile.
            showInputForm("File Name", "", 5);
        }
    }

    private void createFile(String name) {
        // The comparison ignores case and checks only the ending letters. With extension "crp",
        // "backup" becomes "backup.crp" while "BACKUP.CRP" is kept as it is.
        if (!name.toUpperCase().endsWith(extension.toUpperCase())) {
            name += "." + extension;
        }

        if (currentConnection != null) {
            try {
                // READ_WRITE lets one connection check exists(), create the file and open its
                // output stream.
                FileConnection file = (FileConnection) Connector.open(currentConnection.getURL() + name, Connector.READ_WRITE);
                try {
                    // An existing file is never overwritten. The user gets an error instead, and
                    // nothing is written.
                    if (!file.exists()) {
                        file.create();  // create the file
                        DataOutputStream os = file.openDataOutputStream();

                        try {
                            os.write(data);
                        } finally {
                            os.close();
                        }
                        // After the alert, setCurrent(alert, this) comes back to this browser.
                        Alert alert = new Alert("WARNING!", "Data file created. Use the current Global Password to import the file.", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);

                        passwordManager.getDisplay().setCurrent(alert, this);
                    } else {
                        passwordManager.showError("File " + file.getName() + " already exists", this);
                    }
                } finally {
                    // This closes the connection in every path, including a failure in create or
                    // write.
                    file.close();
                }
            } catch (Exception e) {
                passwordManager.showError(e.getMessage(), this);
            }

            refreshList();
        }
    }

    private void loadRoots() {
        // Clearing first means a reload holds only the roots currently reported.
        if (!rootList.isEmpty()) {
            rootList.removeAllElements();
        }

        Enumeration rootContent;
        try { //obtain the root list and populate with results
            rootContent = FileSystemRegistry.listRoots();
            while (rootContent.hasMoreElements()) {
                rootList.addElement(separator + rootContent.nextElement());
            }
        } catch (Throwable t) {
            // Any Throwable is shown as an error. Roots added before the failure stay in the list.
            passwordManager.showError(t.getMessage(), this);
        }
    }

    private void deleteSelected() {
        if (currentConnection == null) {
            passwordManager.showError("Is not possible to delete a root", this);
        } else {
            int index = getSelectedIndex();
            if (index >= 0) {
                String fileName = getString(index);

                // ".." is a navigation entry, not a file name, so it cannot be deleted.
                if (fileName.equals("..")) {
                    passwordManager.showError("Is not possible to delete an upper dir", this);
                } else {
                    FileConnection file;
                    try {
                        // With no mode given, the connection is opened for reading and writing,
                        // which delete needs.
                        file = (FileConnection) Connector.open(currentConnection.getURL() + fileName);
                        if (file.exists()) {
                            file.delete();
                        } else {
                            passwordManager.showError("File " + file.getName() + " does not exists", this);
                        }
                        file.close();
                    } catch (IOException e) {
                        passwordManager.showError(e.getMessage(), this);
                    } catch (SecurityException e) {
                        passwordManager.showError(e.getMessage(), this);
                    }

                    // The list is refreshed after a delete, a missing file or a failure.
                    refreshList();
                }
            }
        }
    }

    private void promptRename() {
        if (currentConnection == null) {
            passwordManager.showError("Is not possible to rename a root", this);
        } else {
            int index = getSelectedIndex();
            if (index >= 0) {
                String fileName = getString(index);

                if (fileName.equals("..")) {
                    passwordManager.showError("Is not possible to rename the upper dir", this);
                } else {
                    // The current name is offered as the default text. Tag 0 routes the result to
                    // renameSelected.
                    showInputForm("New name", fileName, 0);
                }
            }
        }
    }

    private void renameSelected(String newName) {
        if (currentConnection == null) {
            passwordManager.showError("Is not possible to rename a root", this);
        } else {
            // The selection is read again when the queued rename runs, so it acts on whatever
            // entry is selected at that moment.
            int index = getSelectedIndex();
            if (index >= 0) {
                String fileName = getString(index);

                if (fileName.equals("..")) {
                    passwordManager.showError("Is not possible to rename the upper dir", this);
                } else {
                    FileConnection file;
                    try {
                        file = (FileConnection) Connector.open(currentConnection.getURL() + fileName, Connector.WRITE);
                        if (file.exists()) {
                            // The name is passed to rename unchanged, without the directory part
                            // of the URL.
                            file.rename(newName);
                        } else {
                            passwordManager.showError("File " + file.getName() + " does not exists", this);
                        }
                        file.close();
                    } catch (IOException e) {
                        passwordManager.showError(e.getMessage(), this);
                    } catch (SecurityException e) {
                        passwordManager.showError(e.getMessage(), this);
                    }

                    refreshList();
                }
            }
        }
    }

    /**
     * Only directory entries (ending in the separator) and ".." act here; selecting a file does
     * nothing.
     */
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
            }
        }
    }

    /**
     * Rebuilds the list for the current directory in two passes: all subdirectories first, then
     * entries matching "*." plus the extension. It needs a non-null currentConnection.
     */
    private void refreshList() {
        try {
            setTitle("[" + currentConnection.getURL() + "]");
            deleteAll();
            // ".." is always added, even at the top of a root, because openSelected turns it into
            // a return to the root list.
            append("..", folderIcon);

            //add folders
            Enumeration fileList = currentConnection.list("*", false);

            while (fileList.hasMoreElements()) {
                String current = (String) fileList.nextElement();
                // The "*" pass keeps only directories. Files are added only by the filtered pass
                // below, so files with other extensions are hidden.
                if (current.endsWith(separator)) {
                    append(current, folderIcon);
                }
            }

            //add files with the data extension
            fileList = currentConnection.list("*." + extension, false);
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

    private void showInputForm(String prompt, String value, int tag) {
        // TextField.ANY allows any characters in names.
        InputForm inputForm = new InputForm(passwordManager, this, tag, TextField.ANY);
        inputForm.setPrompt(prompt, value);
        // Setting the listener makes the InputForm result come back to setFieldValue with the tag
        // given here.
        inputForm.listener = this;
        passwordManager.getDisplay().setCurrent(inputForm);
    }
}
