/*
 * MIDlet that owns one GameHost canvas. The first startApp runs init and then starts the loop, and
 * later calls only resume the canvas. pauseApp and destroyApp hide the canvas and save its
 * settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
   Display display = Display.getDisplay(this);
   private GameHost canvas = new GameHost(this);

   public void startApp() {
      try {
         // Any exception from init or startLoop is swallowed, so the canvas is still made current
         // below.
         if(!this.canvas.isRunning()) {
            this.canvas.init();
            this.canvas.startLoop();
         } else {
            this.canvas.onShow();
         }
      } catch (Exception e) {
         ;
      }

      this.display.setCurrent(this.canvas);
   }

   public void pauseApp() {
      this.canvas.onHide();
      this.notifyPaused();
   }

   /**
    * A settings save failure is ignored, so destruction always completes.
    */
   public void destroyApp(boolean unconditional) {
      try {
         this.canvas.saveSettings();
      } catch (Exception e) {
         ;
      }

      System.gc();
      this.notifyDestroyed();
   }
}
