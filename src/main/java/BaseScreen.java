import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
  public String leftSoftKey;
  
  public String rightSoftKey;
  
  public static int globalCount = 0;
  
  BaseScreen() {}
  
  public abstract void paint(Graphics paramGraphics);
  
  public final void setSoftKey(int paramInt, String paramString, boolean paramBoolean) {
    SolitaireScreen.log(" setSoftKeys=" + paramString);
    // A key id of 1 sets the left key. Every other value sets the right key.
    if (paramInt == 1) {
      this.leftSoftKey = paramString;
    } else {
      this.rightSoftKey = paramString;
    } 
  }
  
  public final String getSoftKey(int paramInt) {
    return (paramInt == 1) ? this.leftSoftKey : this.rightSoftKey;
  }
  
  public void onKey(int paramInt) {}
  
  public final void repaint() {
    GameCanvas.instance.repaint();
  }
  
  public final int getCanvasWidth() {
    return GameCanvas.instance.getWidth();
  }
  
  /**
   * This height is 12 pixels less than GameCanvas.height. All layout and clipping in GameScreen
   * uses this smaller value.
   */
  public final int getCanvasHeight() {
    return GameCanvas.height - SolitaireScreen.softKeyHeight;
  }
}
