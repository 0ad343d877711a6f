/*
 * Places a LightState for one image at (x,y) and forwards state, enable and timer calls to it. The
 * state it reports therefore comes from LightState, including a timer that switches it off.
 */
import javax.microedition.lcdui.Image;

public class Light {
  
  Image image;
  int posX;
  int posY;
  boolean enabled;
  LightState state;
  
  /**
   * State codes stored by LightState; only STATE_ON makes isOn return true.
   */
  public static final int STATE_ON =1;
  public static final int STATE_OFF =0;
  public static final int STATE_BLINK =2;
  
  /** Konstruktor */
  public Light(Image image,int x,int y, boolean enabled) {
    this.posX = x;
    this.posY = y;
    this.enabled = enabled;
    this.image = image;   
    state = new LightState(image);
    state.setOrigin(x,y);
    setState(enabled?STATE_ON:STATE_OFF);
  }
  
  public void setState(int state) {
  	this.state.setState(state);
  }
  
  public void setEnabled(boolean on) {
    state.setOn(on);
  }
  
  public boolean isOn() {
  	return state.isOn();
  }
  
  public int getState() {
    return state.getState();
  }
  
  public void setTimer(int timeout) {
   state.startTimer(timeout); 
  } 
  
}
