/*
 * Base for screens drawn on the shared GameCanvas instance. Subclasses implement paint. Each
 * screen stores its own soft-key labels, and repaint and size queries are passed on to the canvas.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
  public String leftSoftKey;
  
  public String rightSoftKey;
  
  public static int globalCount = 0;
  
  BaseScreen() {}
  
  public abstract void paint(Graphics g);
  
  public final void setSoftKey(int key, String label, boolean unused) {
    SolitaireScreen.log(" setSoftKeys=" + label);
    // Key 1 selects the left label, and any other value, including 0, writes the right one.
    if (key == 1) {
      this.leftSoftKey = label;
    } else {
      this.rightSoftKey = label;
    } 
  }
  
  public final String getSoftKey(int key) {
    return (key == 1) ? this.leftSoftKey : this.rightSoftKey;
  }
  
  public void onKey(int key) {}
  
  public final void repaint() {
    GameCanvas.instance.repaint();
  }
  
  public final int getCanvasWidth() {
    return GameCanvas.instance.getWidth();
  }
  
  public final int getCanvasHeight() {
    return GameCanvas.height - SolitaireScreen.softKeyHeight;
  }
}
