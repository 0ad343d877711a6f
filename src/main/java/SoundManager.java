/*
 * Loads every sound once into a fixed array and plays each request on the first free platform
 * track. Ids listed as exclusive first stop whatever is playing. loadSounds must run before
 * playSound or stopSounds, because tracks stays null until then.
 */
import com.ixvoza.v10.sound.Sound;
import com.ixvoza.v10.sound.SoundPlayer;
import com.ixvoza.v10.sound.SoundTrack;

class SoundManager {

	/**
	 * Must equal the length of soundFiles; the sounds array and the loading loop use it.
	 */
	public static final int SOUND_COUNT = 24;
    	
    public static final int LOST = 0;
    public static final int EXTRA = 1;
    public static final int SHOOTER_IN = 2;
    public static final int SHOOTER_OUT = 3;
    public static final int SHOOT = 4;
    public static final int BUMPER = 5;
    public static final int HIT = 6;
    public static final int PUSH = 7;
    public static final int LIGHT1 = 8;
    public static final int LIGHT2 = 9;
    public static final int LIGHT3 = 10;
    public static final int TILT = 11;
    public static final int GAMEOVER = 12;
    public static final int MULTIPLIER = 13;
    public static final int NIGHTSHIFT = 14;
    public static final int TAXI = 15;
    public static final int THANKS = 16;
    public static final int RAMP = 17;
    public static final int THEME1 = 18;
    public static final int THEME2 = 19;
    public static final int HIGHSCORE = 20;
    public static final int KICKER = 21;
    public static final int MULTIPLIER_2 = 22;
    public static final int NOHIT = 23;
    
    private static final String[] soundFiles = {
        "/lost.spf",
        "/extra.spf",
        "/shooter_in.spf",
        "/shooter_out.spf",
        "/shoot.spf",
        "/bumper.spf",
        "/hit.spf",
        "/push.spf",
        "/light1.spf",
        "/light2.spf",
        "/light3.spf",
        "/tilt.spf",
        "/gameover.spf",
        "/multiplier.spf",
        "/nightshift.spf",
        "/taxi.spf",
        "/thanks.spf",
        "/ramp.spf",
        "/theme1.spf",
        "/theme2.spf",
        "/highscore.spf",
        "/kicker.spf",
        "/multiplier.spf",
        "/nohit.spf"
    };
    
    /**
     * playSound calls stopSounds before starting any of these ids.
     */
    private static int[] exclusiveSoundIds = {
     	SHOOT,
     	THEME1,
     	THEME2,
     	HIGHSCORE
    };
    
    private static SoundPlayer player = null;
    private static SoundTrack[] tracks = null;
    private static Sound[] sounds = new Sound[SOUND_COUNT];

    
	public static void loadSounds(GameCanvas parent){
		try	{
			player = SoundPlayer.getPlayer();		
			int trackCount = player.getTrackCount();
			System.out.println("TRACKS: "+trackCount);
			tracks = new SoundTrack[trackCount];
			// All available tracks are claimed once here and reused for every later sound.
			for (int i=0;i<trackCount;i++) tracks[i] = player.getTrack();
			for (int i=0;i<SOUND_COUNT;i++) {
				try {
					// A file that fails to load leaves a null entry, and the loop goes on with the
					// next file.
					sounds[i] = new Sound(soundFiles[i]);
					// Progress rises from 80 to 99: i=12 gives 80+240/24=90.
					parent.setProgress(80+(20*i)/SOUND_COUNT);
				} 
	        		catch(Exception e) {
					System.out.println("SOUND: "+soundFiles[i]+"  ::: "+e);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public static void playSound(int id){
		// Ids at or above SOUND_COUNT are ignored, and this guard comes before the exclusive
		// check, so no playback is stopped for them.
		if (id >= SOUND_COUNT) return;
		if (!(GameCanvas.soundOn)) return;
		
		for (int i=0;i<exclusiveSoundIds.length;i++) {
			if (id==exclusiveSoundIds[i]) {
				stopSounds();
				break;
			}
		}
		
		try	{
			for (int i=0;i<tracks.length;i++)	{
				// A READY track holding an earlier sound is emptied first, so it can be reused in
				// this same pass if it then reports NO_DATA.
				if (tracks[i].getState()==SoundTrack.READY) tracks[i].removeSound();
				// Only the first empty track gets the sound. If no track is empty the request is
				// dropped, and any exception is swallowed.
				if (tracks[i].getState()==SoundTrack.NO_DATA)	{
					tracks[i].setSound(sounds[id]);
					tracks[i].play();
					break;
				}
			}
		}
		catch (Exception e) {}
	}

	public static void stopSounds() {
		for (int i=0;i<tracks.length;i++) {
			if (tracks[i].getState()==SoundTrack.PLAYING) tracks[i].stop();
		}
	}
}
