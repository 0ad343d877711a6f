/**
 * Axis-aligned hit area in fixed point, with values times 1024, so 3 becomes 3072. touchAt takes
 * coordinates in the same scale and stamps lastHitTime with the wall clock on a hit.
 */
public class TouchArea {
	
	int originX;
	int originY;
	int width;
	int height;
	int pivotX;
	int pivotY;
	int zOrder;
	int group;	
	long lastHitTime;
	
	
	/** Konstruktor */
	public TouchArea(int x,int y,int width,int height,int relX,int relY,int zOrder,int group) {
	
		this.originX = x<<10;
		this.originY =	y<<10;
		this.width =width<<10;
		this.height =	height<<10;
		this.pivotX =	relX<<10;
		this.pivotY = 	relY<<10;
		this.zOrder = zOrder;
		this.group = group;
		// Stays -1 until the first hit.
		this.lastHitTime = -1;
	}
	
	boolean touchAt(int x, int y) {
		if (x>=originX && y>=originY && x<this.originX + this.width && y<this.originY+this.height){
			this.lastHitTime = System.currentTimeMillis();
			return true;
		}	
		else return false;
	}
	
	
}
