/**
 * Keeps two tile buffers for one rectangle of a shared byte-per-pixel screen. Buffer 0 holds the
 * layer image, unpacked from 2-bit pixels. Buffer 1 holds what was on screen under the rectangle
 * at construction. showFrame copies one buffer back into the screen, so alternating calls draw and
 * erase the layer.
 */
public class DoubleBufferLayer {

  int originX;	
  int originY;
  int tileWidth;
  int tileRows;
  
  byte[][] pixels;
  
  boolean flipped;
  
  byte[] screen;
  int screenWidth;
  boolean autoDraw;
  
  /** Konstruktor */
  public DoubleBufferLayer(int originX, int originY, int tileWidth,int tileRows, byte[] layerPixels, boolean show, byte[] screen,int screenWidth) {

    this.originX = originX;
    this.originY = originY;
    this.tileWidth =	 tileWidth;
    this.tileRows = tileRows;
    this.autoDraw = show;
    this.flipped =	show;
    this.screen = screen;
    this.screenWidth = screenWidth;
  
    pixels = new byte[2][tileWidth*tileRows];
    
    // Je 4 Pixel zu 2 Bit pro Byte entpacken
    for (int p=0;p<layerPixels.length; p++){
    	for (int j=0;j<8;j+=2){
    		// Byte p yields pixels 4p to 4p+3, lowest bit pair first: a byte 0b11100100 gives
    		// 0,1,2,3. layerPixels.length*4 must not exceed tileWidth*tileRows.
    		pixels[0][p*4+j/2] = (byte) ((layerPixels[p] & (3<<j)) >>> j);
    	}
    }
         
    //Kopiere aktuellen Bildschirminhalt in zweiten Layer
    for (int i=0; i<tileRows; i++){
		System.arraycopy(screen, (originY+i)*screenWidth+originX, pixels[1], i*tileWidth , tileWidth);	
	}    
	if (show) showFrame(true);
    
    
  }
  
  public void showFrame(boolean backbuffer) {
    this.flipped =	backbuffer;
    byte[] layerPixels = pixels[backbuffer?0:1];

    for (int i=0;i<tileRows;i++) {  
      System.arraycopy(layerPixels,i*tileWidth,screen, (originY+i)*screenWidth+originX, tileWidth);	 
    }
  }
 
}
