/*
 * Handles the MIDlet lifecycle and a save in the record store "sav". startApp loads the save and
 * creates the GameCanvas, but only while the static game is null, so a resume does not rebuild it.
 * destroyApp saves, shuts the game down and notifies the platform. The save is the
 * GameCanvas.saveData array kept as record 1.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet
{
	public static GameCanvas game;
	/**
	 * True only when record 1 was read and unpacked without an exception.
	 */
	static boolean saveLoaded;
	public final void startApp()
	{
		if(game == null)
		{
			loadGame();
			game = new GameCanvas(this);
		}
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		// The save runs before shutdown and release, while GameCanvas state is still in place.
		saveGame();
		game.shutdown();
		game.release();
		game = null;
		notifyDestroyed();
	}
	
    /**
     * Layout of record 1: byte 5 holds the difficulty, byte 6 the opponent, and from byte 9 each
     * grid cell takes two bytes, won then lost. A 4x8 grid fills bytes 9..72, matching the 73-byte
     * buffer.
     */
    public static void saveGame(){

        GameCanvas.saveData[5] = (byte) GameCanvas.difficulty;
        GameCanvas.saveData[6] = (byte) GameCanvas.opponent;

        int i = 9;
        for(int x = 0;x < GameCanvas.lost.length;x++){
            for(int y = 0;y < GameCanvas.lost[x].length;y++) {
                GameCanvas.saveData[i] = (byte) GameCanvas.won[x][y];
                i++;
                GameCanvas.saveData[i] = (byte) GameCanvas.lost[x][y];
                i++;
            }
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sav", true);
            // In a new store the first added record gets ID 1, which is the ID later updates write
            // and loads read.
            if(rs.getNumRecords()==0){
                rs.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }else{
                rs.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            // If saving fails, the store is closed and the failure is not reported.
            try {
                if(rs != null) rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    private static void loadGame() {

        // Defaults are built first, so a missing store, which makes the open with false throw,
        // leaves them in place with saveLoaded false.
        GameCanvas.saveData = new byte[73];

        GameCanvas.saveData[7] = (byte) 0;

        GameCanvas.initSave();

        //read records
        try {
            RecordStore rs = RecordStore.openRecordStore("sav", false);
            // The array is replaced by the stored record, so its length is whatever was saved.
            GameCanvas.saveData = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            // The unpacking mirrors saveGame: offset 5, offset 6, then won/lost pairs from offset
            // 9 in the same x, y order.
            GameCanvas.difficulty = GameCanvas.saveData[5];
            GameCanvas.opponent = GameCanvas.saveData[6];

            int i = 0;
            i=9;
            for(int x = 0;x < GameCanvas.lost.length;x++){
                for(int y = 0;y < GameCanvas.lost[x].length;y++) {
                    GameCanvas.won[x][y] = GameCanvas.saveData[i];
                    i++;
                    GameCanvas.lost[x][y] = GameCanvas.saveData[i];
                    i++;
                }
            }

            saveLoaded = true;
        }catch (Exception e) {
            saveLoaded = false;
        }

    }
}
