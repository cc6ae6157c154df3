/*
 * MIDlet entry point that shows a Device screen on the first startApp and calls launch on later
 * ones. launch initialises Display2 and, while threadStarted is false, starts a thread whose run
 * plays TitleScreen and then ends the MIDlet, even when TitleScreen throws. destroyApp clears the
 * display through the static instance, which registerInstance or initialize must have set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppLink extends MIDlet implements Runnable {
   public static AppLink instance;
   private boolean threadStarted;
   public static int launchCount = 0;

   public void startApp() {
      // launchCount is static, so only the first startApp of the process shows the Device screen.
      if(launchCount == 0) {
         (new Device(this)).show();
         ++launchCount;
      } else {
         this.launch();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      Display.getDisplay(instance).setCurrent(null);
      this.notifyDestroyed();
   }

   public void run() {
      this.threadStarted = true;

      try {
         (new TitleScreen()).run();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.notifyDestroyed();
   }

   public void registerInstance() {
      instance = this;
   }

   public void launch() {
      try {
         Display2.init();
         if(!this.threadStarted) {
            (new Thread(this)).start();
         }
      } catch (Exception e) {
         this.notifyDestroyed();
      }

   }

   public void initialize() {
      this.registerInstance();
   }

   public void restart() {
      this.launch();
   }
}
