/*
 * Runs a pinball game on a MIDP Canvas. startThread starts one game thread; it loads assets in
 * startGame, shows a logo and a splash, then loops over a numeric state (loading, play, high-score
 * scroll, demo, initials entry). In each pass it steps GameLevel, drains an action queue and
 * repaints. Key events arrive on the UI thread and become bit-flag actions in actionQueue, which
 * processActions applies to flippers, plunger and nudges under the same lock. paint draws the
 * current state by scrolling the table image by a camera offset and drawing sprites from one
 * Vector in order. Options and a ten-entry high-score list are kept in two record stores, and
 * LCDUI lists and forms serve as menus.
 */
import com.ixvoza.v10.system.device.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	
    /**
     * Counts game-loop passes in states 1 and 13. It drives sprite blinking, the HUD text that
     * alternates every 80 frames, and the demo flipper release delay.
     */
    public static int frameCounter = 0;
	/**
	 * Defaults until the constructor stores the real canvas size; drawCenteredText centres on
	 * screenWidth.
	 */
	public static int screenWidth = 128, screenHeight = 128;
    /**
     * Both flags are written to and read from the "Options" record store by saveOptions and
     * loadOptions.
     */
    public static boolean soundOn = true, vibraOn = false;
    
    private Vector sprites;
    private LightState ball;
    private LightState[] lights;
    private LightState spring;
    
    private static Thread gameThread = null;
    
    private static Random random = new Random();
    
    private int state = -1; // 0 loading, 1 game, 5 splash screen, 12 high scores, 13 demo, 20 initials entry
    private int stateTimer = 0;
    /**
     * launching is true while the plunger is held back. ballReady is true when the next plunger
     * press should first show the ball on the spring instead of pulling the spring.
     */
    private boolean launching = false, ballReady = true, launchRequested = false;
    /**
     * Plunger sprite position in table pixels; springY rests at 265 and is pulled down to at most
     * 275 while launching.
     */
    private int springX = 92;
    private int springY = 265;
    
    // Known flags combos:
    static final int FLAG_RELEASE          = 1; // 0000 0000 0001
    static final int FLAG_PRESS            = 2; // 0000 0000 0010
    static final int FLAG_LEFT             = 4; // 0000 0000 0100
    static final int FLAG_RIGHT            = 8; // 0000 0000 1000
    static final int FLAG_FLIPPER          = 16; // 0000 0001 0000    
    /**
     * Nudge actions OR this flag with a direction of 1, 4 or 8, which are the same bits as
     * FLAG_RELEASE, FLAG_LEFT and FLAG_RIGHT; processActions relies on how those overlap.
     */
    static final int FLAG_NUDGE		     = 32; // 0000 0010 0000
    
    
    /**
     * Read only in paint: 1 and 2 pick fixed-band camera rules, and any other value follows the
     * ball.
     */
    private int cameraMode = 0;
    private int maxLights = 3;
    /**
     * lastSide is the upper/lower band memory for camera mode 2, and -1 means it has not been
     * chosen yet.
     */
    private int lastCameraMode = -1, lastSide = -1;
    /**
     * Scales the length of the camera cycle shown while a ball waits on the plunger.
     */
    private int animSpeed = 10;
    /**
     * Frame count for the high-score scroll; the demo state runs four times as long (defaultTimer
     * << 2 = 512).
     */
    private int defaultTimer = 128;
    /**
     * States 1 and 13 repaint once per this many loop passes, so physics runs several steps per
     * drawn frame.
     */
    private int repaintInterval = 6;
    private int repaintCounter = 0;
    
    /**
     * The table is drawn one HUD row below the top so the score strip never covers it. These
     * finals use the canvas size as it is when the object is built.
     */
    final int tableOffsetY = rowHeight;
    final int viewWidth = getWidth();
    final int viewHeight = getHeight() - tableOffsetY;
    
    GameLevel level;
    SpaceTaxi midlet;
    Display display;
    int loadProgress = 0;
    /**
     * FIFO of HUD messages: only index 0 is shown and counted down. showMessage stops at 15
     * entries so updateMessages can read index i + 1.
     */
    String[] messages = new String[16];
    int[] messageTimers = new int[16];
    int messageCount = 0;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * lineHeight sizes the start buttons and the high-score scroll range.
     */
    int lineHeight = font.getHeight() + 1, negLineHeight = -lineHeight;
    
    /**
     * Default table, sorted from highest to lowest. loadScores replaces it when the "ST40" record
     * exists, and addHighScore keeps the descending order.
     */
    String[] scoreNames = {"CPU", "CPU", "CPU", "CPU", "CPU", "CPU", "CPU", "CPU", "CPU", "CPU"};
    int[] scoreValues = {500000, 300000, 100000, 70000, 60000, 50000, 40000, 30000, 20000, 0};
    	
    SoundManager sound;
    /**
     * backImages are the left and right background strips, drawn with parallax behind the table.
     */
    Image logoImage = null, splashImage = null, arrowImage, backImages[] = new Image[2];
    /**
     * Frame numbers of the last demo hit per flipper side, or -1 when there is none.
     */
    private int leftHitTime, rightHitTime;
    /**
     * Raw device key codes compared directly with keyCode in keyPressed and keyReleased.
     */
    private int leftSoftKey = 21;
    private int rightSoftKey = 22;
    private int upKey = 1, leftKey = 2, rightKey = 5, downKey = 6, fireKey = 8;
    /**
     * The last five key presses during play, newest at index 0.
     */
    int[] keyHistory = { 0, 0, 0, 0, 0 };
    
    /**
     * Written by queueAction on the UI thread and drained by processActions on the game thread.
     */
    int[] actionQueue = new int[16];
    int queueSize = 0;
    
    List currentMenu, mainMenu, gameMenu;
    Form helpForm = null, aboutForm = null;
    String
    	startItem = "Start game",
    	highScoresItem = "High scores",
    	instructionsItem = "Instructions",
    	aboutItem = "About",
    	exitItem = "Exit",
    	restartItem = "Restart",
    	soundLabel = "Sound: ", vibraLabel = "Vibra: ";
    Command backCommand = new Command("Back", Command.CANCEL, 1),
    		continueCommand = new Command("Continue", Command.CANCEL, 1),
    		okCommand = new Command("OK", Command.OK, 0),
    		selectCommand = new Command("Select", Command.OK, 0);
    
    /**
     * Which of the three initials is being edited in state 20.
     */
    private int initialIndex = 0;
    char initials[] = {'A', 'A', 'A'};
	
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static int textColor = 16752384;
    
    /**
     * Height of the HUD strip at the top of the screen; the table is offset by it.
     */
    static final int rowHeight = smallFont.getHeight() + 2;
    
    static final int charCount = 52;
    
    // Uppercase half followed by lowercase half, charCount characters each.
    private static final String charset =
            "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ0123456789-+.!ÜÄÖß'ÀÙ¡ÁÓ " +
            "abcdefghijklmnñopqrstuvwxyz0123456789-+.!üäöß'àù¡áó ";
    
    /**
     * Two rows of charCount symbols; column i holds the upper- and lowercase form of the same
     * symbol.
     */
    private static char charTable[][] = new char[2][charCount];
    
    static {
        // Row 0 takes characters 0 to 51 and row 1 takes 52 to 103, so a symbol with no case, such
        // as a digit, appears in both rows at the same index.
        for (int i = 0; i < charCount; i++) {
            charTable[0][i] = charset.charAt(i);
            charTable[1][i] = charset.charAt(charCount + i);
        }
    }

	/**
	 * Field initializers, including viewWidth and viewHeight, run before this body. The game
	 * thread is started separately through startThread.
	 */
	public GameCanvas(SpaceTaxi m) {
		sprites = new Vector();
		midlet = m;
		display = Display.getDisplay(midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
        
        logoImage = loadImage("/logo.png");
        setState(0, 0);
	}
    
    /**
     * stateTimer is a countdown that run decrements once per visible loop pass. States 3, 5, 11,
     * 12 and 13 move on when it reaches 0 or below.
     */
    public void setState(int s, int t) {
        state = s;
        stateTimer = t;
    }
    
    /**
     * Called once from run on the game thread. Each setProgress call advances the loading bar
     * painted in state 0, and keyPressed only leaves the loading screen once progress is 100.
     */
    public void startGame() {
    	DeviceControl.getDefaultDeviceControl().setDeviceActive(DeviceControl.BACK_LIGHT, true);
    	setProgress(4);
    	
    	loadOptions();
    	loadScores();
    	
        setProgress(10);
        level = new GameLevel(this);
        setProgress(40);
        
        System.gc();
        System.gc();
        
        // drawSprites paints in the order elements are added, so target lights lie under the
        // flippers, the spring and the ball.
        for (int i = 0; i < level.targets.length; i++) {
        	for (int j = 0; j < level.targets[i].length; j++) {
        		sprites.addElement(level.targets[i][j].light.state);
            }
        }
        
        // Four flipper sprites. GameLevel.flipperIndices lists which of them belong to side 0
        // (left) and side 1 (right); processActions turns them on while a flipper is held.
        lights = new LightState[4];
        for (int i = 0; i < lights.length; i++) {
            lights[i] = new LightState(level.flipperImages[i]);
            sprites.addElement(lights[i]);
            lights[i].setOrigin(level.flipperOrigins[i][0], level.flipperOrigins[i][1]);
            lights[i].setOn(false);
            System.gc();
            setProgress(50 + i * 2);
        }
        
        arrowImage = loadImage("/nuolet.png");
        
        spring = new LightState(loadImage("/spring.png"));
        spring.setOn(true);
        spring.setOrigin(springX, springY);
        sprites.addElement(spring);
        
        // The ball stays hidden until the first plunger press in processActions or a ball in play
        // in paint turns it on.
        ball = new LightState(loadImage("/ball.png"));
        ball.setOn(false);
        sprites.addElement(ball);
        
        setProgress(60);
    	System.gc();
        
        backImages[0] = loadImage("/back_vas.png");
        backImages[1] = loadImage("/back_oik.png");
        
        setProgress(70);
        
        setProgress(75);
    	System.gc();
        
    	setProgress(80);
    	SoundManager.loadSounds(this);
    	System.gc();
        
        setProgress(100);
        warmUp();
        System.gc();
        warmUp();
    }
    
    /**
     * Starts a new game from a menu or the Start button. It clears the HUD queue and plunger
     * state, brings the canvas back to the display and makes gameMenu the one showMenu opens.
     */
    public void resetGame() {
    	paused = false;
        level.reset();
        currentMenu = gameMenu;
        ballReady = true;
        launching = false;
        springY = 265;
        // -1 marks no recent demo hit for checkTargets.
        leftHitTime = rightHitTime = -1;
        launchRequested = false;
        for (int i = 0; i < messages.length; i++) {
            messages[i] = null;
            messageTimers[i] = 0;
        }
        messageCount = 0;
    	if (display.getCurrent() != this) {
    		display.setCurrent(this);
    	}

    	SoundManager.stopSounds();
        
        playSoundAt(SoundManager.THEME2);        

        setState(1, 0);
    }

    /**
     * Puts the canvas into the high-score scroll, which alternates with the demo. It also makes
     * mainMenu the list that showMenu will open.
     */
    public void showMainMenu() {
    	setState(12, defaultTimer);
        currentMenu = mainMenu;
        if (display.getCurrent() != this) {
        	display.setCurrent(this);
        }
        playSound(SoundManager.THEME1);
    }
    
    /**
     * Setting quitting ends run's main loop before the MIDlet is destroyed.
     */
    public void quit() {
    	quitting = true;
    	midlet.destroyApp(false);
    }
    
    /**
     * Body of the game thread: it loads, shows the logo and splash, builds the menus, then runs
     * the state loop until quit.
     */
    public void run() {
        try { Thread.sleep(100); } catch (Exception e) { }
        logoImage = null;
    	System.gc();
    	long time = System.currentTimeMillis();
    	startGame();
        // time was taken before startGame, so loading time counts toward the five-second logo. A
        // key press after loading ends the wait early by switching to state 5.
        while (System.currentTimeMillis() - time < 5000 && state == 0) {
        	try { Thread.sleep(100); } catch (Exception e) { }
        }
        logoImage = null;
    	System.gc();
    	splashImage = loadImage("/mrg.png");
    	setState(5, 0);
    	playSound(SoundManager.THEME1);
    	repaint();
    	serviceRepaints();
    	time = System.currentTimeMillis();
    	// The splash stays for four seconds unless keyPressed moves on to state 12 first.
    	while (System.currentTimeMillis() - time < 4000 && state == 5) {
    		try { Thread.sleep(100); } catch (Exception e) { }
        }
    	splashImage = null;
    	System.gc();
    	// Menus exist only from here on; showMenu and commandAction depend on run having reached
    	// this point.
    	buildMenus();
    	while (!quitting) {
    		if (!hidden) {
		    	switch (state) {
		        case 1:
		            // A finished game is handled only once the message queue is empty, so the last
		            // messages still show; checkHighScore then leaves state 1.
		            if (level.gameOver && messages[0] == null) {
		                checkHighScore();
		            } else {
			            if (level.ballInPlay) {
		                    level.step();
			            } else {
				            // While the plunger is held, the spring moves down one pixel per pass
				            // until 275. The ball is kept on it in 10-bit fixed point, 2.5 pixels
				            // (2560 / 1024) above springY, with x four pixels right of springX.
				            if (!level.gameOver && launching && springY < 275) springY++;
				            level.ballY = (springY << 10) - 2560;
			                level.ballX = (springX + 4) << 10;
			            }
		                processActions();
		                updateMessages();
		                if (++repaintCounter >= repaintInterval) {
		                	repaintCounter = 0;
			                repaint();
			                serviceRepaints();
		                }
		                ++frameCounter;
		                Thread.yield();
		            }
		            break;
		        case 0:
		        	Thread.yield();
		        	break;
		        case 2:
		            repaint();
		            serviceRepaints();
		            Thread.yield();
		            break;
		        case 3:
		        case 11:
		            // States 3 and 11 time out into the high-score scroll.
		            if (stateTimer <= 0) {
		                setState(12, defaultTimer);
		            }
		            repaint();
		            serviceRepaints();
		            Thread.yield();
		            break;
		            
		        case 5: // show splash logo for a while
		            if (stateTimer <= 0) {
		            	setState(12, defaultTimer);
		            }
		            Thread.yield();
		            break;
		        case 12: // high scores are shown here
		            if (stateTimer <= 0) {
		            	// Scores and demo alternate: 128 passes of scores, then 512 passes of
		            	// demo.
		            	setState(13, defaultTimer << 2);
		            }
		            repaint();
		            serviceRepaints();
		            Thread.yield();
		            break;
		        case 13:
		            if (stateTimer <= 0) {
		                setState(12, defaultTimer);
		            }
		            if (level.ballInPlay) {
		                level.step();
		                level.step(); // run twice the speed
		            } else {
		                // The demo relaunches at full strength 100 as soon as the ball is lost.
		                level.launchBall(100);
		            }
		            // In the demo, checkTargets stands in for the keys by queueing flipper
		            // actions.
		            checkTargets();
		            processActions();
		            updateMessages();
		            ++frameCounter;
		        	if (++repaintCounter >= repaintInterval) {
		        		repaintCounter = 0;
			            repaint();
			            serviceRepaints();
		        	}
		            Thread.yield();
		            break;
		        case 20: // enter initials for a highscore
		        	repaint();
		        	serviceRepaints();
		        	Thread.yield();
		        	break;
		            
		        default:
		        	Thread.yield();
		            break;
		    	}
	            // Counts down in every visible state, including those that ignore it, so it can go
	            // negative.
	            --stateTimer;
	            // Each painted frame takes about the time the phone took to draw it.
	            if (painted) {
	            	painted = false;
	            	try { Thread.sleep(40); } catch (Exception e) { }
	            }
    		} else {
    			// While hidden, nothing steps and stateTimer stays frozen.
    			Thread.yield();
    		}
    	}
    }
    
    /**
     * hidden starts true, so the loop does nothing until showNotify runs; painted is set by paint
     * and cleared by run.
     */
    private boolean hidden = true, quitting = false, paused = false, painted = false;
    
    public void showNotify() {
    	hidden = false;
    }
    
    public void hideNotify() {
    	hidden = true;
    }
    
    // Demo mode: flips the flippers automatically when the ball reaches them.
    public void checkTargets() {
        for (int i = 0; i < level.flipperIndices[0].length; i++) {
            int pos = level.flipperIndices[0][i];
            if (level.isHit(level.flipperAreas[0][pos], level.ballX, level.ballY)) {
                // Every pass with the ball inside an area of this side re-queues a press and
                // refreshes the hit time.
                leftHitTime = frameCounter;
                queueAction(FLAG_PRESS | FLAG_LEFT);
            }
        }
        
        // A release follows once more than four frames have passed since the last hit; a hit at
        // frame 100 is released at frame 105. With hit time -1 the test holds on every frame, so
        // an idle flipper gets a release queued each frame.
        if (leftHitTime + 4 < frameCounter) {
            leftHitTime = -1;
            queueAction(FLAG_RELEASE | FLAG_LEFT);
        }
        
        for (int i = 0; i < level.flipperIndices[1].length; i++) {
            int pos = level.flipperIndices[1][i];
            if (level.isHit(level.flipperAreas[1][pos], level.ballX, level.ballY)) {
                rightHitTime = frameCounter;
                queueAction(FLAG_PRESS | FLAG_RIGHT);
            }
        }
        
        if (rightHitTime + 4 < frameCounter) {
            rightHitTime = -1;
            queueAction(FLAG_RELEASE | FLAG_RIGHT);
        }
    }
    
    /**
     * Runs on the UI thread. It changes state directly and hands flipper and plunger work to the
     * game thread through queueAction.
     */
    public void keyPressed(int keyCode) {
        // During loading, key 4 turns sound off. Any key after loading has finished skips ahead to
        // the splash.
        if (state <= 0) {
        	if (keyCode == KEY_NUM4) {
        		soundOn = false;
        	}
            if (loadProgress == 100) {
            	setState(5, 0);
            	playSound(SoundManager.THEME1);
            }
            return;
        } else if (state == 5) {
        	setState(12, defaultTimer);
        } else if (state == 1) {
            // Shifts the history so index 4 is the oldest of the last five keys.
            if (level.ballInPlay) {
                for (int i = 4; i > 0; i--) {
                    keyHistory[i] = keyHistory[i - 1];
                }
                keyHistory[0] = keyCode;
                // The five latest keys, oldest first, must be 7, 2, 6, 7, 3 to add 10000 points
                // and show the amount returned by addScore.
                if (keyHistory[4] == KEY_NUM7 && keyHistory[3] == KEY_NUM2 && keyHistory[2] == KEY_NUM6
                		&& keyHistory[1] == KEY_NUM7 && keyHistory[0] == KEY_NUM3) {
                	showMessage("+" + level.addScore(10000));
                }
                // Soft keys or 1 and 3 work one flipper each, 2 works both, and up, left and right
                // nudge the table.
                if (keyCode == leftSoftKey || keyCode == KEY_NUM1) {
                    queueAction(FLAG_PRESS | FLAG_LEFT);
                } else if (keyCode == rightSoftKey || keyCode == KEY_NUM3) {
                    queueAction(FLAG_PRESS | FLAG_RIGHT);
                } else if (keyCode == KEY_NUM2) {
                    queueAction(FLAG_PRESS | FLAG_LEFT);
                    queueAction(FLAG_PRESS | FLAG_RIGHT);
                } else if (keyCode == upKey) {
                    queueAction(FLAG_NUDGE | 1);
                } else if (keyCode == leftKey) {
                    queueAction(FLAG_NUDGE | 4);
                } else if (keyCode == rightKey) {
                    queueAction(FLAG_NUDGE | 8);
                } else if (keyCode == KEY_NUM0) {
                	showMenu();
                }
            } else {
                // With no ball in play, each of these keys becomes a plunger action; 0 still opens
                // the menu.
                if (keyCode == upKey || keyCode == downKey || keyCode == leftKey || keyCode == rightKey || keyCode == fireKey || keyCode == KEY_NUM5 || keyCode == leftSoftKey || keyCode == rightSoftKey) {
                    queueAction(FLAG_PRESS | FLAG_FLIPPER);
                } else if (keyCode == KEY_NUM0) {
                	showMenu();
                }
            }
        } else if (state > 10 && state < 20) {
        	if (keyCode == leftSoftKey || keyCode == KEY_NUM1) {
        		resetGame();
        	} else if (keyCode == rightSoftKey || keyCode == KEY_NUM3) {
        		showMenu();
        	}
        } else if (state == 20) {
            if (keyCode == leftSoftKey || keyCode == upKey) {
                // Cycles backwards through the 1-based index. 'A' (1) gives (1 - 2 + 52) % 52 + 1
                // = 52, the last character; 2 gives 1. A character not in the table (index 0)
                // gives 51.
                initials[initialIndex] = upperCaseCharAt((charIndex(initials[initialIndex]) - 2 + charCount) % charCount + 1);
            } else if (keyCode == rightSoftKey || keyCode == downKey) {
                // Cycles forwards: 52 % 52 + 1 wraps to 1. A character not in the table (index 0)
                // becomes 'A'. upperCaseCharAt always returns the uppercase half.
                initials[initialIndex] = upperCaseCharAt(charIndex(initials[initialIndex]) % charCount + 1);
            } else if (keyCode == KEY_NUM5 || keyCode == rightKey || keyCode == fireKey) {
                // Confirming the third letter saves the score; addHighScore then leaves state 20
                // through showMainMenu.
                initialIndex++;
                if (initialIndex > 2) {
                    addHighScore(new String(initials));
                }
            } else if (keyCode == leftKey && initialIndex > 0) {
                initialIndex--;
            }
        }
    }
    
    /**
     * What a key release queues depends on launching at that moment. While the plunger is held,
     * any listed key releases it; otherwise only the flipper keys release flippers.
     */
    public void keyReleased(int keyCode) {
        if (state == 1) {
            if (!launching) {
                if (keyCode == leftSoftKey || keyCode == KEY_NUM1) {
                    queueAction(FLAG_RELEASE | FLAG_LEFT);
                } else if (keyCode == rightSoftKey || keyCode == KEY_NUM3) {
                    queueAction(FLAG_RELEASE | FLAG_RIGHT);
                } else if (keyCode == KEY_NUM2) {
                    queueAction(FLAG_RELEASE | FLAG_LEFT);
                    queueAction(FLAG_RELEASE | FLAG_RIGHT);
                }
            } else {
                if (keyCode == upKey || keyCode == downKey || keyCode == leftKey || keyCode == rightKey || keyCode == fireKey || keyCode == KEY_NUM5 || keyCode == leftSoftKey || keyCode == rightSoftKey) {
                    queueAction(FLAG_RELEASE | FLAG_FLIPPER);
                }                
            }
        }
    }
    
    /**
     * Synchronized with processActions because the two run on different threads. The queue holds
     * at most 15 actions; later ones are dropped until the next drain.
     */
    public synchronized void queueAction(int action) {
        if (queueSize < actionQueue.length - 1) {
            actionQueue[queueSize++] = action;
        }
    }
    
    /**
     * Applies queued actions in arrival order, then empties the queue. A tilted table throws all
     * pending actions away.
     */
    public synchronized void processActions() {
    	if (level.tilted) {
    		queueSize = 0;
    		return;
    	}
        int action;
        for (int i = 0; i < queueSize; i++) {
            action = actionQueue[i];
            
            // Within a press or release, LEFT is tested before RIGHT before FLIPPER, so an action
            // acts on one target only.
            if ((action & FLAG_PRESS) != 0) {
                if ((action & FLAG_LEFT) != 0) {
                    level.pressFlipper(0);
                    for (int j = 0; j < level.flipperIndices[0].length; j++) {
                        lights[level.flipperIndices[0][j]].setOn(true);
                    }
                } else if ((action & FLAG_RIGHT) != 0) {
                    level.pressFlipper(1);
                    for (int j = 0; j < level.flipperIndices[1].length; j++) {
                        lights[level.flipperIndices[1][j]].setOn(true);
                    }
                } else if ((action & FLAG_FLIPPER) != 0) {
                	// Plunger sequence: the first press only shows the ball on the spring. The
                	// next press, while no ball is in play and the game is not over, starts the
                	// pull that run animates, and the matching release launches the ball.
                	if (ballReady) {
                		ballReady = false;
                		ball.setOn(true);
                	} else {
	                    if (!level.ballInPlay && !level.gameOver) {
	                    	launchRequested = true;
	                    	launching = true; 
	                    }
                	}
                }
            } else if ((action & FLAG_RELEASE) != 0) {
                if ((action & FLAG_LEFT) != 0) {
                    level.releaseFlipper(0);
                    for (int j = 0; j < level.flipperIndices[0].length; j++) {
                        lights[level.flipperIndices[0][j]].setOn(false);
                    }
                } else if ((action & FLAG_RIGHT) != 0) {
                    level.releaseFlipper(1);
                    for (int j = 0; j < level.flipperIndices[1].length; j++) {
                        lights[level.flipperIndices[1][j]].setOn(false);
                    }
                } else if ((action & FLAG_FLIPPER) != 0) {
                	if (launching) {
                		launching = false;
                		// Strength grows by 4 per pixel of pull: an instant release (springY 265)
                		// gives 100 - 40 = 60, and a full pull (275) gives 100.
                		int strength = 100 - ((275 - springY) * 4);
                		springY = 265;
	                    level.ballY = (springY << 10) - 2560;
	                    level.launchBall(strength);
	                    // Setting ballReady again means the next press after this ball drains
	                    // first shows a fresh ball.
	                    ballReady = true;
                	}
                }
            }
            
            // Tested apart from the press and release branches. For the up nudge (FLAG_NUDGE | 1)
            // the release branch also runs but matches no side, so only nudge acts.
            if ((action & FLAG_NUDGE) != 0) {
                level.nudge(action);
            }
        }
        
        queueSize = 0;
    }
    
    /**
     * Paints synchronously on the calling game thread, so the bar advances between loading steps.
     */
    public void setProgress(int p) {
        loadProgress = p;
        repaint();
        serviceRepaints();
        System.gc();
    }
    
    /**
     * Runs on the UI thread and reads level and sprite state written by the game thread. Setting
     * painted tells run to sleep 40 ms after a drawn frame.
     */
    public void paint(Graphics g) {
        painted = true;
        switch (state) {
        case 1: // game
        case 13: {
        	int x = 0, y = 0;
        	if (level.ballInPlay) {
        		if (!ball.isOn()) {
        			ball.setOn(true);
        		}
	            // yRange is the most negative table offset (viewHeight - 280). x centres a
	            // 100-pixel-wide area in the view.
	            int yRange = viewHeight - 280;
	            x = (viewWidth - 100) >> 1;
	            int py = level.ballY >> 10;
	            switch (cameraMode) {
		            case 1:
		            	// Mode 1 splits the table at ball row 140. The upper band scrolls from 0
		            	// to -30 at half speed between rows 40 and 100, and the lower band from
		            	// -140 to -170 between rows 180 and 240. Example: py 70 gives (40 - 70) >>
		            	// 1 = -15.
		            	if (py < 140) {
		            		if (py < 40) { 
		            			y = 0;
		            		} else if (py > 100) {
		            			y = -30;
		            		} else {
		            			y = (40 - py) >> 1;
		            		}
		            	} else {
		            		if (py < 180) {
		            			y = -140;
		            		} else if (py > 240) {
		            			y = -170;
		            		} else {
		            			y = ((180 - py) >> 1) - 140;
		            		}
		            	}
		            	break;
		            case 2:
		            	// Mode 2 picks the upper or lower band from lastSide with a 20-pixel dead
		            	// zone (switch down above 150, up below 130), so the view does not flip
		            	// back and forth near row 140. Example: upper band, py 75 gives -50 * 35 /
		            	// 70 = -25.
		            	if (lastSide == -1) {
		            		lastSide = py / 140;
		            	}
		            	if (lastSide == 0 && py > 150) {
		            		lastSide = 1;
		            	} else if (lastSide == 1 && py < 130) {
		            		lastSide = 0;
		            	}
	            		if (lastSide == 0) {
			        		if (py < 40) { 
			        			y = 0;
			        		} else if (py > 110) {
			        			y = -50;
			        		} else {
			        			y = -50 * (py - 40) / 70;
			        		}
	            		} else {
	        				if (py < 170) {
	        					y = -120;
	        				} else if (py > 240) {
	        					y = -170;
	        				} else {
	        					y = -120 + ((-50) * (py - 170) / 70);
	        				}
	            		}
	            		break;
		            default: // follow the ball
			            // Centres the ball vertically, clamped between yRange and 0. With
			            // viewHeight 100, yRange is -180 and a ball at row 200 gives 50 - 200 =
			            // -150.
			            y = Math.min(0, Math.max(yRange, (viewHeight >> 1) - (level.ballY >> 10)));
	            		break;
	            }
        	} else if (ballReady && !level.gameOver) {
        		if (ball.isOn()) ball.setOn(false);
	            // Steps through four phases of 1250 ticks of 4 ms (5 s with animSpeed 10): top,
	            // middle, bottom, middle.
	            int time = (int) (System.currentTimeMillis() / 4 % (500 * animSpeed));
	            int yRange = viewHeight - 280;
	            x = (viewWidth - 100) >> 1;
	            switch (time / (125 * animSpeed)) {
	            	case 0:
	            		y = 0;
	            		break;
	            	case 2:
	        			y = yRange;
	        			break;
	            	default:
	        			y = yRange >> 1;
	            		break;
	            }
        	} else {
        		if (level.gameOver) ball.setOn(false);
        		x = (viewWidth - 100) >> 1;
        		y = viewHeight - 280;
        	}
	        if (level.getShake() > 0) {
	            // The shake offset is drawn from -a to a, where a = shake / 4 + 1; shake 8 gives
	            // up to 3 pixels either way.
	            int a = (level.getShake() >> 2) + 1;
	            x += randomInt(-a, a + 1);
	            y += randomInt(-a, a + 1);
	        }            
        	// Background parallax: y = 0 gives bgY 0, and y = viewHeight - 280 gives viewHeight -
        	// bgHeight, so the background's bottom meets the view's bottom when the table is fully
        	// scrolled.
        	int bgY = ((backImages[0].getHeight() - viewHeight) * y) / (280 - viewHeight); 
	        g.drawImage(backImages[0], 0, bgY + tableOffsetY, Graphics.TOP | Graphics.LEFT);
	        g.drawImage(backImages[1], getWidth(), bgY + tableOffsetY, Graphics.TOP | Graphics.RIGHT);
	        
	        g.drawImage(level.tableImage, (viewWidth - level.tableImage.getWidth()) >> 1, y + tableOffsetY, Graphics.TOP | Graphics.LEFT);

	    	// Ball coordinates are 10-bit fixed point; subtracting 2048 places the sprite two
	    	// pixels up and left of the ball point.
	    	ball.setOrigin((level.ballX - 2048) >> 10, (level.ballY - 2048) >> 10);
	    	spring.setOrigin(springX, springY);
	        drawSprites(g, x, y + tableOffsetY);
	    	
	        // Clears the HUD strip after the sprites, so the table never shows through the text
	        // row.
	        fillBackground(g, 0, 0);
            if (level.tilted) {
                drawCenteredText(g, "TILT!");
            } else {
            	if (messageCount > 0) {
            		drawCenteredText(g, messages[0]);
            	} else {
                	// With no message, the strip alternates every 80 frames between the ball count
                	// (or DEMO) and the score.
                	switch ((frameCounter % 160) / 80) {
                		case 0:
                			if (state == 1) {
            					drawCenteredText(g, "" + level.balls + " " + (level.balls == 1 ? "BALL" : "BALLS"));
                			} else {
            					drawCenteredText(g, "DEMO");                			
                			}
                			break;
                		case 1:
        					drawCenteredText(g, "" + level.score);
        					break;
                		default:
        					break;
                	}
            	}
            }
        	g.setClip(0, 0, getWidth(), getHeight());
        	
        	if (state == 13) { // demo
        		drawStartButtons(g);
        	} else if (ballReady && !level.ballInPlay && !level.gameOver) {
        		g.setFont(font);
        		
        		g.setColor(0x00FFFFFF);
        		drawOutlinedString(g, "Press 0 for menu", 60, 48, Graphics.TOP | Graphics.HCENTER);
        		
        		// pos is 6 plus half the widest label word, which places the left labels' centre;
        		// the right labels mirror it around x 120.
        		int pos = 6 + ((Math.max(Math.max(font.stringWidth("Left"), font.stringWidth("flipper")),
        					                     Math.max(font.stringWidth("Right"), font.stringWidth("flipper")))) >> 1);
        		drawOutlinedString(g, "Left", pos, 95, Graphics.TOP | Graphics.HCENTER);
        		drawOutlinedString(g, "flipper", pos, 106, Graphics.TOP | Graphics.HCENTER);
        		drawOutlinedString(g, "Right", 120 - pos, 95, Graphics.TOP | Graphics.HCENTER);
        		drawOutlinedString(g, "flipper", 120 - pos, 106, Graphics.TOP | Graphics.HCENTER);
        		
        		// Each drawImage under a 17×12 clip shows only one window of arrowImage; resetting
        		// the clip afterwards is needed before further drawing.
        		g.setClip(pos - 8 - 1, 118, 17, 12);
        		g.drawImage(arrowImage, pos - 8 - 1, 118, Graphics.TOP | Graphics.LEFT);
        		g.setClip(120 - pos - 8 - 1, 118, 17, 12);
        		g.drawImage(arrowImage, 120 - pos - 8 - 1, 118, Graphics.TOP | Graphics.LEFT);
        		g.setClip(60 - 8 - 1, 95, 17, 12);
        		g.drawImage(arrowImage, 60 - 8 - 1, 95, Graphics.TOP | Graphics.LEFT);
        		g.setClip(0, 0, getWidth(), getHeight());
        		
        		// The two hints swap every second.
        		if (System.currentTimeMillis() % 2000 < 1000) {
            		drawOutlinedString(g, "Push", 60, 72, Graphics.TOP | Graphics.HCENTER);        			
            		drawOutlinedString(g, "to shoot", 60, 82, Graphics.TOP | Graphics.HCENTER);
        		} else {
        			final int tw = Math.max(font.stringWidth("Hit the"), font.stringWidth("table"));
            		g.setColor(0x00FF0000);
            		drawOutlinedString(g, "Hit the", 60, 72, Graphics.TOP | Graphics.HCENTER);
            		drawOutlinedString(g, "table", 60, 83, Graphics.TOP | Graphics.HCENTER);
            		g.setClip(60 - 8 - 1, 60, 17, 12);
            		// Shifting the image left under each clip, by 17 and by 46 pixels in the calls
            		// below, exposes other areas of the same image.
            		g.drawImage(arrowImage, 22, 60, Graphics.TOP | Graphics.LEFT);
            		g.setClip((60 - (tw >> 1)) - 12 - 1, 74, 12, 17);
            		g.drawImage(arrowImage, (60 - (tw >> 1)) - 12 - 17 - 1, 74, Graphics.TOP | Graphics.LEFT);
            		g.setClip(60 - (tw >> 1) + tw + 1, 74, 12, 17);
            		g.drawImage(arrowImage, (60 - (tw >> 1) + tw + 1) - 46, 74, Graphics.TOP | Graphics.LEFT);
        		}
        		g.setClip(0, 0, getWidth(), getHeight());
        	}
        	break;
        }
        case 0: // logo
            if (logoImage != null) {
                g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            if (loadProgress >= 0) {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, getHeight() - 10, getWidth(), 10);
                g.setColor(0x00000000);
                g.fillRect(1, getHeight() - 9, getWidth() - 2, 8);
                g.setColor(0x00FEC03D);
                // On a 128-pixel screen, progress 50 fills 50 * 124 / 100 = 62 pixels of the bar.
                g.fillRect(2, getHeight() - 8, loadProgress * (getWidth() - 4) / 100, 6);
            }
            break;
        case 2:
        case 12: { // high scores
        	// scrolling
        	int range = 10 * (fontHeight() + fontHeight() + 2) - 4 - 128 + fontHeight() + 4 + lineHeight + 1;
        	int increaseStep = 1;
        	int off;
        	// Halves the scroll range until the still period off at each end is not negative. With
        	// range 200 and defaultTimer 128, step 1 gives off = (128 - 100) >> 1 = 14.
        	do {
            	off = (defaultTimer - (range >> increaseStep)) >> 1;
        		increaseStep++;
        	} while (off < 0);
        	
        	int y;
        	// stateTimer counts down from defaultTimer. The list holds at the top for off frames,
        	// moves the full range over defaultTimer - 2 * off frames, then holds at the bottom.
        	if (stateTimer > defaultTimer - off) {
        		y = fontHeight() + 2;
        	} else if (stateTimer < off) {
        		y = fontHeight() + 2 - range;
        	} else {
        		y = fontHeight() + 2 - (defaultTimer - off - stateTimer) * range / (defaultTimer - off - off);
        	}
        	
        	// Draw blanks
            for (int i = 0; i < getHeight(); i += fontHeight() - 1) {
                fillBackground(g, 0, i);
            }
            
            drawCenteredText(g, "HIGH SCORES", 0);
            
            // Draw scores, scrolling
        	g.setClip(0, fontHeight() + 2, getWidth(), getHeight());
            // Each entry takes two text lines (rank and name, then score) plus 2 pixels.
            for (int i = 0; i < 10; i++) {
                drawHudText(g, (i + 1) + ".", 12, y, Graphics.TOP | Graphics.LEFT);
                drawHudText(g, toUpperCaseLatin(scoreNames[i]), 34, y, Graphics.TOP | Graphics.LEFT);
                y += fontHeight();
                drawHudText(g, "" + scoreValues[i], 112, y, Graphics.TOP | Graphics.RIGHT);
                y += fontHeight();
                y += 2;
            }
        	g.setClip(0, 0, getWidth(), getHeight());
                        
            drawStartButtons(g);
            break;
        }
		case 5:
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (splashImage != null) {
            	g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) >> 1, (getHeight() - splashImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
            }
            break;
		case 11:
			g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawStartButtons(g);
			break;
        case 20: { // enter player's name
        	g.setClip(0, 0, getWidth(), getHeight());
        	g.setColor(0);
        	g.fillRect(0, 0, getWidth(), getHeight());
        	drawHudText(g, "HIGH SCORE!", getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        	drawHudText(g, "", getWidth() >> 1, 18, Graphics.TOP | Graphics.HCENTER);
        	drawHudText(g, "PLEASE", getWidth() >> 1, 40, Graphics.TOP | Graphics.HCENTER);
        	drawHudText(g, "ENTER YOUR", getWidth() >> 1, 58, Graphics.TOP | Graphics.HCENTER);
        	drawHudText(g, "INITIALS", getWidth() >> 1, 76, Graphics.TOP | Graphics.HCENTER);
        	
        	// Three 12-pixel cells centred on the screen.
        	int offx = (getWidth() - 36) >> 1;
            for (int i = 0; i < 3; i++) {
                // the selected initial blinks
                if (initialIndex != i || (System.currentTimeMillis() & 0x3FF) < 512) {
                    // (12 - width) / 4 * 2 rounds the half-gap down to an even number; a 7-pixel
                    // glyph is inset 2 pixels.
                    drawText(g, "" + initials[i], offx + (12 - stringWidth("" + initials[i])) / 4 * 2, 106);
                }
                offx += 12;
            }
        	break;
        }
        default:
            break;
        }
    }
    
    public void drawSprites(Graphics g, int x, int y) {
        // Later sprites are painted over earlier ones. Blinking sprites show when the low four
        // bits of frameCounter are below 8, which is half of every 16 frames.
        for (int i = 0; i < sprites.size(); i++) {
            LightState s = (LightState) sprites.elementAt(i);
            // state 1 is on, state 2 is blinking
            if (s.getState() == Light.STATE_ON || (s.getState() == Light.STATE_BLINK && (frameCounter & 0x0F) < 8)) {
                g.drawImage(s.getImage(), s.getOriginX() + x, s.getOriginY() + y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws twelve black copies (the eight neighbours plus four at distance 2) and then the text
     * in the caller's colour on top.
     */
    public void drawOutlinedString(Graphics g, String s, int x, int y, int anchor) {
        int c = g.getColor();
        g.setColor(0x00000000);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 2, y, anchor);
        g.drawString(s, x - 2, y, anchor);
        g.drawString(s, x, y + 2, anchor);
        g.drawString(s, x, y - 2, anchor);
        g.setColor(c);
        g.drawString(s, x, y, anchor);
    }
    
    /**
     * Upper-cases the message and stops accepting at 15 entries. If a message is wider than the
     * screen, it is split at its first space and both parts are queued recursively, so "EXTRA
     * BALL" that does not fit becomes "EXTRA" then "BALL".
     */
    public void showMessage(String message, int time) {
        if (messageCount >= messages.length - 1) {
            return;
        }
        message = toUpperCaseLatin(message);
        if (smallFont.stringWidth(message) > getWidth() && message.indexOf(' ') >= 0) {
            showMessage(message.substring(0, message.indexOf(' ')), time);
            showMessage(message.substring(message.indexOf(' ') + 1), time);
            return;
        }
        messages[messageCount] = message;
        messageTimers[messageCount] = time;
        messageCount++;
    }
    
    public void showMessage(String message) {
        // The default life is 64 passes of updateMessages.
        showMessage(message, 64);
    }
    
    /**
     * Only the head message counts down. When it expires, the rest move up one place, so messages
     * show one after another.
     */
    public void updateMessages() {
        if (messages[0] == null) {
            return;
        }
        messageTimers[0]--;
        if (messageTimers[0] <= 0) {
            // Reads index i + 1 up to messageCount, which stays below messages.length because
            // showMessage stops at 15.
            for (int i = 0; i < messageCount; i++) {
                messages[i] = messages[i + 1];
                messageTimers[i] = messageTimers[i + 1];
            }
            messageCount--;
        }
    }
    
    /**
     * gameThread is static, so repeated calls start no second thread.
     */
    public void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Reads hSize header bytes and discards them, then reads up to size bytes into the returned
     * buffer. On any exception it prints the name and returns null.
     */
    public static byte[] readResource(String filename, int hSize, int size) {
		try { 
			byte[] cmd;
			byte[] buf = new byte[size];
			InputStream is = filename.getClass().getResourceAsStream(filename);
			// skip header
			cmd = new byte[hSize];
			is.read(cmd, 0, hSize);
			is.read(buf, 0, buf.length);
			is.close();
			return buf;
		} catch (Exception e) {
			System.out.println("FILE: " + filename);
		}
		return null;
	}
    
    /**
     * Black rounded boxes at the bottom corners, each as wide as the wider of "Start" and "Menu"
     * plus 10; keyPressed maps them to the left and right soft keys.
     */
    public void drawStartButtons(Graphics g) {
       	g.setFont(font);
    	int w = Math.max(font.stringWidth("Start"), font.stringWidth("Menu")) + 10,
    		h = lineHeight + 1;
        g.setColor(0x00000000);
        g.fillRoundRect(1, getHeight() - h - 1, w, h, 3, 3);
        g.fillRoundRect(getWidth() - w - 1, getHeight() - h - 1, w, h, 3, 3);

        g.setColor(0x00FFFFFF);
        g.drawString("Start", 1 + (w >> 1), getHeight() - h, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Menu", getWidth() - 1 - (w >> 1), getHeight() - h, Graphics.TOP | Graphics.HCENTER);
    }
    
    // Reads an image externally from resources.
    public static Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception e) {
            System.out.println("IMAGE: " + filename);
        }
        // On failure a blank 1×1 image is returned instead of null, so callers always get an
        // image.
        return Image.createImage(1, 1);
    }
    
    /**
     * Cuts num frames of w × h from a horizontal strip starting at (ix, iy), moving ix one frame
     * width at a time.
     */
    public static Image[] splitImage(Image image, int num, int ix, int iy, int w, int h) {
        Image[] result = new Image[num];
        for (int i = 0; i < num; i++) {
            result[i] = Image.createImage(w, h);
            result[i].getGraphics().drawImage(image, -ix, -iy, Graphics.LEFT | Graphics.TOP);
            ix += w;
        }
        return result;
    }
    
    /**
     * Returns a value from minimum up to but not including maximum; maximum must be above minimum,
     * or the modulus divides by zero.
     */
    public static int randomInt(int minimum, int maximum) {
        return Math.abs(random.nextInt()) % (maximum - minimum) + minimum;
    }
    
    // Square root of a fixed-point value (8 fractional bits), by Newton iteration.
    public static int sqrtFixed(int e) {
    	// d = 256 is 1.0 in this format, so iteration stops when two estimates differ by less than
    	// one unit. Example: e = 1024 (4.0) goes 1024, 640, 524 and returns 524, about 2.05. For e
    	// = 0, f is forced to 1 and the result is 0.
    	int d = 256;
    	int f = e;
        while (true) {
        	if (f == 0) f = 1;
            // (e << 8) / f keeps the quotient in the same 8-bit fraction format as f.
            int g = (f + (e << 8) / f) >> 1;
            if ((f - g) < d && (g - f) < d) {
                return g;
            }
        	f = g;
        }
    }

    /**
     * Builds both menus and both forms. commandAction matches items by their label text, so labels
     * must stay distinct, and the sound item is matched by prefix because its suffix changes.
     */
    public void buildMenus() {
    	mainMenu = new List("Menu", List.IMPLICIT);
    	mainMenu.append(startItem, null);
    	mainMenu.append(highScoresItem, null);
    	mainMenu.append(soundLabel + (soundOn ? "on" : "off"), null);
    	mainMenu.append(instructionsItem, null);
    	mainMenu.append(aboutItem, null);
    	mainMenu.append(exitItem, null);
    	mainMenu.addCommand(selectCommand);
    	mainMenu.addCommand(backCommand);
    	mainMenu.setCommandListener(this);

    	gameMenu = new List("Menu", List.IMPLICIT);
    	gameMenu.append(restartItem, null);
    	gameMenu.append(soundLabel + (soundOn ? "on" : "off"), null);
    	gameMenu.append(instructionsItem, null);
    	gameMenu.append(aboutItem, null);
    	gameMenu.append(exitItem, null);
    	gameMenu.addCommand(selectCommand);
    	gameMenu.addCommand(continueCommand);
    	gameMenu.setCommandListener(this);
    	
    	currentMenu = mainMenu;
    	
    	helpForm = new Form(instructionsItem);
    	helpForm.append(wrapText(
    		  "Your primary mission is to pick up clients and take them to their destinations. "
    		+ "Activate \"IN\" to activate the yellow taxi stand light. Pick up clients from the active "
    		+ "taxi stand by entering the curve from below. Take the client to the destination indicated "
    		+ "by a green light.\n \nRamp scores are indicated by arrows. Light up \"CAR\" to activate "
    		+ "the left ramp light. Ramp score is increased with every successful ramp run when the left ramp "
    		+ "light is lit. The right ramp doesn't need to be activated first.\n \n\"NITE\" activates "
    		+ "Nightshift mode, during which all scores are doubled.\n \n\"SPACE\" increases the multiplier. "
    		+ "Active letters can be rotated with flippers. If you manage to light up the blinking light "
    		+ "after shooting, a skill shot bonus is awarded.\n \n\"GAS\" and bumpers increase the score.\n \n"
    		+ "Extra balls are awarded when the score is high enough, the first one at 100,000 points.\n \n"
    		+ "Drive carefully...\n \nControls during the game:\nFlippers: Softkeys or 1, 2 and 3\nShoot: 5 "
    		+ "or D-Pad Up\nPush the table: Up, left and right\nMenu: 0\n \nControls during the start loop:"
    		+ "\nStart game: Left softkey\nMenu: Right softkey\n"));
    	
    	helpForm.addCommand(backCommand);
    	helpForm.setCommandListener(this);

    	aboutForm = new Form("About");
    	aboutForm.append(
    		  "Copyright Example Studio 2003. All rights reserved. "
    		+ "This game is protected by copyright and is proprietary to "
    		+ "Example Studio. Any copying, modification, distribution "
    		+ "or public display of this game without the written consent "
    		+ "of Example Studio is strictly prohibited.\n");
    	aboutForm.addCommand(backCommand);
    	aboutForm.setCommandListener(this);
    }
    
    /**
     * Shows mainMenu before a game and gameMenu after resetGame.
     */
    public void showMenu() {
    	display.setCurrent(currentMenu);
    }
    
    /**
     * Routes list selections by label; Back and Continue return to the canvas from a menu, or to
     * the current menu from a form.
     */
    public void commandAction(Command c, Displayable d) {
    	if (d == this) {
    		quit();
    	} else if (d == currentMenu) {
    		if (c == List.SELECT_COMMAND || c == selectCommand) {
    			int i = currentMenu.getSelectedIndex();
    			String s = currentMenu.getString(i);
    			if (s.equals(startItem)) {
    		    	resetGame();
    			} else if (s.equals(highScoresItem)) {
    				setState(12, defaultTimer);
    				display.setCurrent(this);
    			} else if (s.equals(instructionsItem)) {
    				System.gc();
    				display.setCurrent(helpForm);
    			} else if (s.equals(aboutItem)) {
    				display.setCurrent(aboutForm);
    			} else if (s.equals(exitItem)) {
    		    	quit();
    			} else if (s.equals(restartItem)) {
        	    	showMainMenu();
    			} else if (s.startsWith(soundLabel)) {
    				soundOn = !soundOn;
    				saveOptions();
    				SoundManager.stopSounds();
    				// The bound is the shorter list (5 items), which still covers the sound entry
    				// at index 2 of mainMenu and index 1 of gameMenu.
    				for (int j = 0; j < mainMenu.size() && j < gameMenu.size(); j++) {
	    				if (mainMenu.getString(j).startsWith(soundLabel)) {
	    					mainMenu.set(j, soundLabel + (soundOn ? "on" : "off"), null);
	    				}
	    				if (gameMenu.getString(j).startsWith(soundLabel)) {
	    					gameMenu.set(j, soundLabel + (soundOn ? "on" : "off"), null);
	    				}
    				}
    			} else if (s.startsWith(vibraLabel)) {
    				vibraOn = !vibraOn;
    				saveOptions();
    				for (int j = 0; j < mainMenu.size() && j < gameMenu.size(); j++) {
	    				if (mainMenu.getString(j).startsWith(vibraLabel)) {
	    					mainMenu.set(j, vibraLabel + (vibraOn ? "on" : "off"), null);
	    				}
	    				if (gameMenu.getString(j).startsWith(vibraLabel)) {
	    					gameMenu.set(j, vibraLabel + (vibraOn ? "on" : "off"), null);
	    				}
    				}
    			}
    		} else if (c == backCommand || c == continueCommand) {
    			display.setCurrent(this);
    		}
    	} else if (d == helpForm) {
    		if (c == backCommand || c == continueCommand) {
    			display.setCurrent(currentMenu);
    			System.gc();
    		}
    	} else if (d == aboutForm) {
    		if (c == backCommand || c == continueCommand) {
    			display.setCurrent(currentMenu);
    			System.gc();
    		}
    	}
    }
    
    /**
     * A score qualifies if it at least equals the lowest entry; otherwise the player goes straight
     * to the high-score scroll.
     */
    public void checkHighScore() {
        if (level.score < scoreValues[9]) {
            showMainMenu();
        } else {
            playSound(SoundManager.HIGHSCORE);
            initialIndex = 0;
            setState(20, 0);
        }
    }
    
    /**
     * Inserts at the first entry the score equals or beats, shifting lower entries down and
     * dropping the last. Example: 60000 lands at index 4, and the old 60000 moves to 5.
     */
    public void addHighScore(String name) {
        for (int i = 0; i < 10; i++) {
            if (level.score >= scoreValues[i]) {
                for (int j = 9; j > i; j--) {
                    scoreValues[j] = scoreValues[j - 1];
                    scoreNames[j] = scoreNames[j - 1];
                }
                scoreValues[i] = level.score;
                scoreNames[i] = name;
                break;
            }
        }
        saveScores();
        showMainMenu();
    }
    
    /**
     * Any failure, including a new empty store, leaves the current flags unchanged.
     */
    public void loadOptions() {
    	try {
            byte[] options = readRecord("Options");
            ByteArrayInputStream bais = new ByteArrayInputStream(options);
            DataInputStream dais = new DataInputStream(bais);
            soundOn = dais.readBoolean();
            vibraOn = dais.readBoolean();
    	} catch (Exception e) {
    	}
    }
    
    public void saveOptions() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(vibraOn);
            byte[] options = baos.toByteArray();
            writeRecord("Options", options);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Entries are read in place, so a record that ends early leaves the leading entries updated
     * and the rest at their defaults.
     */
    public void loadScores() {
    	try {
            byte[] scores = readRecord("ST40");
            ByteArrayInputStream bais = new ByteArrayInputStream(scores);
            DataInputStream db = new DataInputStream(bais);
            for (int i = 0; i < scoreValues.length; i++) {
            	scoreNames[i] = db.readUTF();
            	scoreValues[i] = db.readInt();
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void saveScores() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream db = new DataOutputStream(baos);
        	for (int i = 0; i < scoreValues.length; i++) {
            	db.writeUTF(scoreNames[i]);
            	db.writeInt(scoreValues[i]);
        	}
            byte[] scores = baos.toByteArray();
            
            writeRecord("ST40", scores);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Opens the store, creating it if needed, and reads record id 1. In an empty store getRecord
     * throws, which the load methods catch.
     */
    public static byte[] readRecord(String name) throws Exception {
    	RecordStore rs = RecordStore.openRecordStore(name, true);

    	byte[] data;
    	try {
    		data = rs.getRecord(1);
    	} finally {
    		rs.closeRecordStore();
    	}
    	
    	return data;
    }
    
    public static void writeRecord(String name, byte[] data) throws Exception {
    	RecordStore rs = RecordStore.openRecordStore(name, true);

        // overwrite the single record, or add it if there is none yet
        if (rs.getNumRecords() == 1) {
	        rs.setRecord(1, data, 0, data.length);        	
        } else {
        	// In a new store the first added record gets id 1, which readRecord reads back.
        	rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

	public void handleFlags(int flags) {
		
	}

    public static void warmUp() {
    }

    public static void fillBackground(Graphics g, int x, int y) {
        g.setColor(0x00000000);
        // Fills a strip 128 wide and one HUD row high (font height plus 2).
        g.fillRect(x, y, 128, rowHeight);
    }
    
    /**
     * Draws into the HUD strip, one pixel from the top.
     */
    public static void drawCenteredText(Graphics g, String text) {
        drawHudText(g, text, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
    }
    
    public static void drawCenteredText(Graphics g, String text, int y) {
        drawHudText(g, text, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }
    
    public static void drawText(Graphics g, String text, int x, int y) {
    	drawHudText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawHudText(Graphics g, String text, int x, int y, int anchor) {    	
    	g.setColor(textColor);
        g.setFont(smallFont);
        g.drawString(text, x, y, anchor);
    }
  
    /**
     * Returns the 1-based column of c in either case row, or 0 if c is not in the table.
     */
    private static int charIndex(char c) {
        for (int i = 0; i < charTable[0].length; i++) {
            if (charTable[0][i] == c || charTable[1][i] == c) return i + 1;
        }
        return 0;
    }

    /**
     * Takes a 1-based index and returns the uppercase form; an index out of range yields char 0.
     */
    private static char upperCaseCharAt(int a) {
        try {
            return charTable[0][a - 1];
        } catch (Exception e) {
            return 0;
        }
    }

    public static int fontHeight() {
        return smallFont.getHeight();
    }

    public static int stringWidth(String text) {
        return smallFont.stringWidth(text);
    }

    
    /**
     * Maps the listed lowercase accented letters explicitly and passes every other character to
     * Character.toUpperCase.
     */
    public static String toUpperCaseLatin(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c;
            switch(s.charAt(i)) {
                case 'ü':
                c = 'Ü';
                break;
                case 'ä':
                c = 'Ä';
                break;
                case 'ö':
                c = 'Ö';
                break;
                case 'ñ':
                c = 'Ñ';
                break;
                case 'à':
                c = 'À';
                break;
                case 'ù':
                c = 'Ù';
                break;
                case 'á':
                c = 'Á';
                break;
                case 'ó':
                c = 'Ó';
                break;
                default:
                c = Character.toUpperCase(s.charAt(i));
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * No sound plays in the demo or during a tilt in play.
     */
    public void playSound(int i) {
    	if (state != 13 && !(level.tilted && state == 1)) {
    		SoundManager.playSound(i);
    	}
    }
    
    public void playSoundAt(int i) {
    	playSound(i);
    }
    
    /**
     * Greedily wraps text to 116 pixels of the medium system font. At each space or newline it
     * measures the text since the last break; if that is too wide, it breaks at the previous
     * space. A newline always ends the line.
     */
    private String wrapText (String text) {
    	final int limit = 116;
    	final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        int last = -1;
        int space = -1;
        StringBuffer output = new StringBuffer();
        StringBuffer line = new StringBuffer();
        for ( int i = 0; i < text.length(); ++i ) {
            final char ch = text.charAt( i );
             if ( ch == ' ' || ch == '\n' )  {
                 if ( last + 1 < i ) {
                     final int width = font.stringWidth( text.substring( last + 1, i ) );
                     if ( width > limit ) {
                         output.append( text.substring( last + 1, space ) );
                         output.append( "\n" );
                         last = space;
                     }
                     if ( ch == '\n' ) {
                         output.append( text.substring( last + 1, i ) );
                         output.append( "\n" );
                         last = i;
                     }
                     space = i;
                 }
             }
        }
        output.append( text.substring( last + 1, text.length() ) );
        return output.toString();
    }

}
