/*
 * Abstract GameCanvas base that keeps the canvas Graphics for subclasses and leaves key events
 * unsuppressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {
   Graphics graphics = this.getGraphics();

   public BaseCanvas() {
      super(false);
   }
}
