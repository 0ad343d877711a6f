/*
 * Holds a light's image, origin and state code, plus an optional deadline counted in frames. isOn
 * and getState both check the deadline lazily, so expiry takes effect only when one of them is
 * called.
 */
import javax.microedition.lcdui.Image;

public class LightState {
  
	private int originX;
	private int originY;
  private Image image;
  int state;
  /**
   * -1 means no timer and 0 means the timer has expired; both fail the timerEnd>0 check.
   */
  private int timerEnd = -1;
  
  /** Konstruktor */
  public LightState(Image image) {
    this.image = image;
    setOrigin(0,0);
    setOn(true);
  }
  
   public void setOn(boolean on) {
    setState(on?Light.STATE_ON:Light.STATE_OFF);
  }
  
  public void setOrigin(int x, int y){
    originX = x;
    originY = y;
  }
  
  public Image getImage() {
    return image;
  }
  
  public int getOriginX() {
    return originX;
  }
  
    public int getOriginY() {
    return originY;
  }
  
  public void startTimer(int t) {
  	// At frame 100 with t=30 the deadline is 130, and the light reads off from frame 131 on.
  	timerEnd = GameCanvas.frameCounter + t;
  }
  
  public boolean isOn() {
  	if (timerEnd>0 && GameCanvas.frameCounter>timerEnd) {
  		timerEnd = 0;
  		setState(Light.STATE_OFF);
  	}
  	return state==Light.STATE_ON;
  }
  
  public void setState(int state) {
  	this.state = state;
  }
  
  public int getState() {
   	if (timerEnd>0 && GameCanvas.frameCounter>timerEnd) {
  		timerEnd = 0;
  		setState(Light.STATE_OFF);
  	}
  	return state;
  }
 
}
