/*
 * Runs a thread that quits the app once no activity has been recorded for more than 90 seconds,
 * checking every 5 seconds; resetActivity moves that deadline forward.
 */
package unnamed;

import it.evdano.PasswordManager;

public final class InactivityTimer extends Thread {
   public static volatile long lastActivity;
   private     PasswordManager manager;
   
   public InactivityTimer(PasswordManager man) {
      manager = man;
      resetActivity();
   }
   
   public final void run() {
      long now;
      while( true ) {
         now = System.currentTimeMillis();
         if( (now - lastActivity)>90000 ) {
            break;
         }
         try {
            Thread.sleep(5000);
         }catch( InterruptedException ex ) {
         }
      }
      manager.quit();
   }
   
   public static void resetActivity() {
      lastActivity = System.currentTimeMillis();
   }
}
