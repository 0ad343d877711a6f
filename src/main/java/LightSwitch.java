/**
 * Hit-tests a touch against a rectangle stored in fixed point, scaled by 1024, and reports only
 * the first contact of a press. The light, layer, value and group are carried for callers.
 */
public class LightSwitch {
	
	int originX;
	int originY;
	int width;
	int height;
	Light light;
	DoubleBufferLayer layer;
	int lastPressTime = -100000; 
	int value;
	int group;
	boolean pressed = false;
	
	/** Konstruktor */
	public LightSwitch(int x,int y, int width, int height, Light light, DoubleBufferLayer layer) {
		
		this.originX = x<<10;
		this.originY =	y<<10;
		this.width =width<<10;
		this.height =	height<<10;
		this.light = light;
		this.layer = layer;
		this.value = 0;
		this.group = 0;
	}
	
	public LightSwitch(int x,int y, int width, int height, Light light, DoubleBufferLayer layer,int value,int group) {
	  this(x,y,width,height,light,layer);
	  this.value = value;
	  this.group = group;
	}
	
	public boolean press(int x, int y, int relX,int relY) {
		
		if (x<originX || y<originY || x>=originX + width || y>=originY+height){
			pressed = false;
			return false;
		}	
		else {
		  // While the touch stays inside, press returns false until a touch outside resets
		  // pressed, so a held press counts once.
		  if (pressed) return false;
			lastPressTime = GameCanvas.frameCounter;
			pressed = true;
			return true;
		}
	}
	
	
}
