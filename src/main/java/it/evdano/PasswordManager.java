/*
 * Runs a password keeper on the MIDP platform. After the splash screen it opens the record store
 * PWD_MGR, then shows the password form when record 1 exists, or a license screen otherwise.
 * Record 1 holds the master record, and each other record holds one entry encrypted with coder.
 * content mirrors those entries in memory, sorted by type and then by first field. Adding,
 * updating, deleting, re-encrypting and importing all write to both the store and content, so
 * applyPassword must set coder before any of them runs.
 */
package it.evdano;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AboutCanvas;
import unnamed.ByeCanvas;
import unnamed.ContentList;
import unnamed.ExportBrowser;
import unnamed.InactivityTimer;
import unnamed.LicenseCanvas;
import unnamed.PasswordEntryForm;
import unnamed.PasswordRecord;
import unnamed.Rc4;
import unnamed.SplashCanvas;

public class PasswordManager extends MIDlet {
   public final static boolean TRIAL       = false;
   /**
    * These Command objects are shared so that other screens can add them and compare them by
    * identity; the last constructor argument is the priority MIDP uses to order them.
    */
   public final static Command quitCommand = new Command("Quit",Command.EXIT,10);
   public final static Command enterCommand = new Command("Enter", Command.OK, 1);
   public final static Command backCommand = new Command("Back", Command.BACK, 2);
   public final static Command viewCommand = new Command("View",Command.ITEM,4);
   public final static Command addCommand = new Command("Add",Command.ITEM,5);
   public final static Command updateCommand = new Command("Update",Command.ITEM,6);
   public final static Command deleteCommand = new Command("Delete",Command.ITEM,7);
   public final static Command exportCommand = new Command("Export Data File",Command.ITEM,9);
   public final static Command importCommand = new Command("Import Data File",Command.ITEM,10);
   public final static Command viewLicenseCommand = new Command("View License",Command.ITEM,11);
   public final static Command aboutCommand = new Command("About",Command.ITEM,12);
   public final static Command changePasswordCommand=new Command("Change Password",Command.ITEM,8);
   private InactivityTimer sessionTimer;
   private SplashCanvas startScreen;
   public RecordStore store;
   /**
    * Holds decrypted entries in display order; the idx passed to updateEntry or deleteEntry is a
    * position in this Vector, not a record ID.
    */
   public Vector      content = new Vector();
   /**
    * Set by applyPassword or reencryptAll and null until then; every method that encrypts or
    * decrypts entries depends on it.
    */
   public Rc4         coder;
  
   public PasswordManager() {
      super();
   }
   
   public void startApp() {
      // startApp runs again when the platform resumes the MIDlet after pauseApp, and this guard
      // keeps the splash from being shown a second time.
      if( startScreen==null ) {
         startScreen = new SplashCanvas(this);
         Display.getDisplay(this).setCurrent(startScreen);      
      }
   }
   
   /**
    * Called from splashScreenDone. Opening with create=false first tells an existing store from a
    * fresh install. An existing store with record 1 goes to the password form, which receives the
    * encrypted master record. A store without record 1, or a newly created one, goes to the
    * license screen.
    */
   private void openStore() {
      try {
         try {
            store = RecordStore.openRecordStore("PWD_MGR",false);
            try {
               byte[] data = store.getRecord(1);
               PasswordEntryForm form = new PasswordEntryForm(this,data);
               Display.getDisplay(this).setCurrent(form);
            }catch( InvalidRecordIDException irExc ) {
               Display.getDisplay(this).setCurrent(new LicenseCanvas(this));
            }
         }catch( RecordStoreNotFoundException rsnExc ) {
            //crea il nuovo database
            store = RecordStore.openRecordStore("PWD_MGR",true);
            Display.getDisplay(this).setCurrent(new LicenseCanvas(this));
         }
      }catch( Exception ex ) {
         reportError(ex);
      }
   }

   public final void loadEntries() {
      try {
         // The enumeration has no filter, no comparator and no live tracking, so IDs arrive in the
         // order the implementation chooses; insertSorted supplies the ordering.
         RecordEnumeration enumer = store.enumerateRecords(null,null,false);
         while( enumer.hasNextElement() ) {
            int idx=enumer.nextRecordId();            
            byte[] data=null;
            try {
               // A record deleted between enumeration and read leaves data null and is skipped
               // below.
               data = store.getRecord(idx);
            }catch( InvalidRecordIDException irExc ) {
            }
            if( data!=null ) {
               if( idx!=1 ) {
                  //escludi il valore 1 perche' e' il record di gestione
                  insertSorted(new PasswordRecord(idx,coder.decrypt(data)));
               }
            }
        }
      }catch( Exception exc ) {
         reportError(exc);
      }
   }
   
   /**
    * Returns the position of the new entry in content, -1 when it was appended at the end, or -2
    * when a step threw and an alert was shown.
    */
   public final int addEntry(String[] fields,int type) {
      try {
         //1 crea nuovo password record
         PasswordRecord pwdRec = new PasswordRecord(fields,type);
         //2 serializza record
         byte[] unencr = pwdRec.serialize();
         //3 encripta dati per la memorizzazione
         byte[] data   = coder.encrypt(unencr);
         //4 memorizza nel record store
         pwdRec.slot = store.addRecord(data,0,data.length);
         //5 ritorna l'indice dell'elemento aggiunto
         return insertSorted(pwdRec);
      }catch( Exception ex ) {
         reportError(ex);
         return -2; //-1 e' l'aggiunta in coda
      }
   }
   
   /**
    * Edits the in-memory entry in place, so its store slot and record ID stay the same. content is
    * not re-sorted, so a changed type or first field leaves the entry at its old position.
    */
   public final void updateEntry(int idx,String[] fields,int type) {
      try {
         PasswordRecord pwdRec = (PasswordRecord)content.elementAt(idx);
         pwdRec.fields=fields;
         pwdRec.type=type;
         byte[] unencr = pwdRec.serialize();
         byte[] data   = coder.encrypt(unencr);
         store.setRecord(pwdRec.slot,data,0,data.length);
      }catch( Exception cryptExc ) {
         reportError(cryptExc);
      }
   }
   
   /**
    * idx must be a valid position in content, or elementAt throws before anything is removed; the
    * entry leaves content first and the store second.
    */
   public final void deleteEntry(int idx) {
      PasswordRecord pwdRec = (PasswordRecord)content.elementAt(idx);
      content.removeElementAt(idx);
      try {
         store.deleteRecord(pwdRec.slot);
      }catch( Exception ex ) {
         reportError(ex);
      }
   }
   
   /**
    * Builds coder from the typed password and lets the presence of record 1 choose the next step.
    * An existing store has its master record and every entry in content rewritten under this key,
    * while a store without record 1 gets a new master record.
    */
   public final void applyPassword(String password) {
      coder = new Rc4(password);
      try {
         store.getRecord(1);
         reencryptAll(password);
      }catch( InvalidRecordIDException ignore ) {
         createMasterRecord(password);
      }catch( Exception anotherException ) {
         reportError(anotherException);
      }
   }
   
   /**
    * Record 1 is the master slot only if this is the store's first addRecord, because RMS hands
    * out IDs from 1 upward and never reuses them. Fields 2 to 7 stay null.
    */
   public final void createMasterRecord(String password) {
      String[] fields = new String[8];
      fields[0]="GLOBAL_PWD";
      fields[1]=password;
      PasswordRecord pwdRec = new PasswordRecord(fields,0);      
      try {
         byte[] data = coder.encrypt(pwdRec.serialize());
         store.addRecord(data,0,data.length);
      }catch( Exception ex ) {
         reportError(ex);
      }
   }
   
   /**
    * Entries are taken from content, not from the store, so content must already hold every entry
    * (loadEntries done) before this rewrites them under the new key.
    */
   public final void reencryptAll(String password) {
      coder = new Rc4(password);
      try {
         {
            String[] fields = new String[8];
            fields[0]="GLOBAL_PWD";
            fields[1]=password;
            PasswordRecord masterRec = new PasswordRecord(fields,0);
            byte[] data = masterRec.serialize();
            byte[] enc  = coder.encrypt(data);
            store.setRecord(1,enc,0,enc.length);
         }
         int size = content.size();
         for(int i=0;i<size;i++) {
            PasswordRecord pwdRec = (PasswordRecord)content.elementAt(i);
            byte[] d  = pwdRec.serialize();
            byte[] er = coder.encrypt(d);
            store.setRecord(pwdRec.slot,er,0,er.length);
         }

      }catch( Exception bexc ) {
         reportError(bexc);
      }
   }
   
   /**
    * Must be the first int of an import file; importData rejects the file otherwise.
    */
   private final static int FILE_MARKER = 0x50574D47;
   
   /**
    * Builds the export image in memory: the marker int, the length-prefixed encrypted check
    * string, the entry count, then each entry as a length-prefixed encrypted serialized record.
    * Everything uses the current coder, so an import needs the password in use at export time. The
    * bytes are handed to ExportBrowser with extension crp, which becomes the current screen.
    */
   public final void exportData() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(FILE_MARKER);
      String check = "THIS IS A HACK PROOF PWD MANAGER FILE";
      byte[] ins = check.getBytes();
      // importData decrypts these bytes with the typed password and compares the result with the
      // same literal; a match is what accepts the password.
      byte[] enc = coder.encrypt(ins);
      dos.writeInt(enc.length);
      dos.write(enc);
      //recupera il numero di elementi
      int size = content.size();
      dos.writeInt(size);
      for(int i=0;i<size;i++) {
         PasswordRecord pwdRec = (PasswordRecord)content.elementAt(i);
         byte[] d   = pwdRec.serialize();
         byte[] enc2= coder.encrypt(d);
         dos.writeInt(enc2.length);
         dos.write(enc2);
      }
      //esporta su filesystem crp file
      dos.close();
      baos.close();
      ExportBrowser browser = new ExportBrowser(this,baos.toByteArray(),"crp");
      Display disp = getDisplay();
      disp.setCurrent(browser);
   }
   
   /**
    * Reads the layout written by exportData, decrypting with fileCoder built from pwd. Each entry
    * is re-encrypted with the session coder and added as a new record, so imported entries join
    * the existing ones instead of replacing them. Errors are thrown to the caller, and entries
    * added before a failure stay in the store and in content.
    */
   public final void importData(String filename,String pwd) throws Exception {
      Rc4 fileCoder = new Rc4(pwd);
      FileConnection conn = (FileConnection)Connector.open(filename,Connector.READ);
      DataInputStream dis = conn.openDataInputStream();
      try {
         long marker = dis.readInt();
         if( marker!=FILE_MARKER ) {
            throw new Exception("Invalid or Corrupted File");
         }
         //lettura e decriptazione stringa di controllo
         int len = dis.readInt();
         byte[] b = new byte[len];
         // readBlock returns fewer than len bytes when the stream ends early, which marks a
         // truncated file.
         int readed = readBlock(dis,b);
         if( readed!=len ) {
            throw new Exception("Invalid or Corrupted File");
         }
         // The check string is the only password test; no entry is decoded until it matches.
         String ins = new String(fileCoder.decrypt(b));
         if( !ins.equals("THIS IS A HACK PROOF PWD MANAGER FILE") ) {
            throw new Exception("Invalid Password");
         }
         int elems = dis.readInt();
         for(int i=0;i<elems;i++) {
            //esegui la lettura con controllo di errore
            len = dis.readInt();
            byte[] en = new byte[len];
            readed=readBlock(dis,en);
            if( readed!=len ) {
               throw new Exception("Invalid or Corrupted File");
            }
            // The real slot is assigned from addRecord a few lines below.
            PasswordRecord pwdRec = new PasswordRecord(-1,fileCoder.decrypt(en));
         
            //2 serializza record
            byte[] unencr = pwdRec.serialize();
            //3 encripta dati per la memorizzazione
            byte[] data   = coder.encrypt(unencr);
            //4 memorizza nel record store
            pwdRec.slot = store.addRecord(data,0,data.length);
         
            //5 ricostruisci lo stato
            insertSorted(pwdRec);         
         }
      }finally {
         // Runs on success and on failure so the file is released; showMainScreen is reached only
         // on success.
         dis.close();
         conn.close();
      }
      showMainScreen();
   }
   
   //legge tutto il blocco: una sola read puo' restituire meno byte
   private static int readBlock(DataInputStream dis,byte[] b) throws IOException {
      // Loops because one read may return fewer bytes than requested, and stops when the buffer is
      // full or read returns -1 or 0. Example: with b.length 10, reads of 6 and 4 return 10, while
      // a read of 6 followed by -1 returns 6.
      int readed = 0, n;
      while( readed<b.length && (n=dis.read(b,readed,b.length-readed))>0 ) {
         readed+=n;
      }
      return readed;
   }
   
   public void showError(String msg,Displayable displayable) {
      Alert errAlert = new Alert("Error!",msg,null,AlertType.ERROR);
      // The alert stays until the user dismisses it, and then the display moves to displayable.
      errAlert.setTimeout(Alert.FOREVER);
      getDisplay().setCurrent(errAlert,displayable);
   }
   
   public void showError(String msg) {
      Alert errAlert = new Alert("Error!",msg,null,AlertType.ERROR);
      errAlert.setTimeout(Alert.FOREVER);
      // With no next screen given, dismissing the alert returns to the screen that was current
      // before it.
      getDisplay().setCurrent(errAlert);
   }
   
   public final void handleError(Exception exc,Displayable disp) {
      showError(exc.getMessage(),disp);
   }
   
   public final void reportError(Exception exc) {
      // getMessage can be null for some exceptions, which gives an alert with no text.
      showError(exc.getMessage());
   }
   
   /**
    * Ignores unconditional and always tries to close the store, showing an alert if closing fails.
    */
   public void destroyApp(boolean unconditional) {
      try {
         store.closeRecordStore();
      }catch( Exception exc ) {
         reportError(exc);
      }
   }

   public void pauseApp() {
   }

   public void bye() { 
      getDisplay().setCurrent(new ByeCanvas(this));
   }
 
   public void about(Displayable next) {
      getDisplay().setCurrent(new AboutCanvas(this,next));
   }
   
   public void quit() {
      // Closes the store first, because the platform does not call destroyApp after
      // notifyDestroyed.
      destroyApp(true);
      notifyDestroyed();
   }
   
   public void showMainScreen() {
      ContentList list = new ContentList(this);
      Display     disp = getDisplay();
      disp.setCurrent(list);
   }
   
   public Display getDisplay() {
      return Display.getDisplay(this);
   }
   
   public void splashScreenDone() {
      openStore();
   }
   
   public void splashScreenPainted() {
   }
   
   /**
    * Called on user activity. The first call starts the timer thread, and later calls only move
    * the shared lastActivity time forward, so one timer serves the whole session.
    */
   public void resetTerminator() {
      if( sessionTimer==null ) {
         sessionTimer = new InactivityTimer(this);
         sessionTimer.start();
      }else {
         InactivityTimer.resetActivity();
      }
   }
   
   /**
    * Scans for the first entry that should follow rcd: lower types come first, and within a type
    * the upper-cased first fields ascend, with ties placed after existing entries. Returns the
    * insert position, or -1 when rcd is appended. Example: with names A,C,X all of type 0, adding
    * B of type 0 passes A (A is not after B) and inserts at 1 before C.
    */
   private int insertSorted(PasswordRecord rcd) {
      int size = content.size();
      for(int i=0;i<size;i++) {
         PasswordRecord prd = (PasswordRecord)content.elementAt(i);
         String rcdStr = prd.fields[0].toUpperCase();
         String add    = rcd.fields[0].toUpperCase();
         //ordina prima per tipo e poi per codice
         if( prd.type==rcd.type ) {
            if( rcdStr.compareTo(add)>0 ) {
               content.insertElementAt(rcd,i);
               return i;
            }
         }else if( prd.type>rcd.type ) {
            content.insertElementAt(rcd,i);
            return i;
         }
      }
      content.addElement(rcd);
      return -1;
   }
   
   /**
    * Spares record 1 so the master record survives; content is cleared only once every delete has
    * succeeded.
    */
   public final void deleteAllRecords() {
      try {
         RecordEnumeration recEn = store.enumerateRecords(null,null,false);
         while( recEn.hasNextElement() ) {
            int id = recEn.nextRecordId();
            if( id!=1 ) {
               store.deleteRecord(id);
            }
         }
         content.removeAllElements();
      }catch( Exception ex ) {
         reportError(ex);
      }
   }
}
