import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet
{
	public static GameCanvas game;
	static boolean saveLoaded;
	/**
	 * Runs on every resume as well; the null check keeps the save from being reloaded and the
	 * canvas rebuilt after a pause.
	 */
	public final void startApp()
	{
		if(game == null)
		{
			// Loads before the canvas is built so the constructor sees the restored slots and
			// grids.
			loadGame();
			game = new GameCanvas(this);
		}
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		saveGame();
		game.shutdown();
		game.release();
		game = null;
		notifyDestroyed();
	}
	
    /**
     * Layout of record 1: byte 5 holds slot A, byte 6 slot B, and from byte 9 each grid cell takes
     * two bytes, gridA then gridB. A 4x8 grid fills bytes 9..72, matching the 73-byte buffer.
     */
    public static void saveGame(){

        GameCanvas.saveData[5] = (byte) GameCanvas.saveSlotA;
        GameCanvas.saveData[6] = (byte) GameCanvas.saveSlotB;

        int i = 9;
        for(int x = 0;x < GameCanvas.gridB.length;x++){
            for(int y = 0;y < GameCanvas.gridB[x].length;y++) {
                GameCanvas.saveData[i] = (byte) GameCanvas.gridA[x][y];
                i++;
                GameCanvas.saveData[i] = (byte) GameCanvas.gridB[x][y];
                i++;
            }
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sav", true);
            // A new store has no records, so the first save must add record 1; after that it is
            // overwritten in place.
            if(rs.getNumRecords()==0){
                rs.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }else{
                rs.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            try {
                if(rs != null) rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    private static void loadGame() {

        // Default buffer used when no store exists yet; a stored record replaces it wholesale, so
        // its length comes from whatever was last saved.
        GameCanvas.saveData = new byte[73];

        GameCanvas.saveData[7] = (byte) 0;

        GameCanvas.initSave();

        //read records
        try {
            RecordStore rs = RecordStore.openRecordStore("sav", false);
            GameCanvas.saveData = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            GameCanvas.saveSlotA = (int) GameCanvas.saveData[5];
            GameCanvas.saveSlotB = GameCanvas.saveData[6];

            int i = 0;
            i=9;
            for(int x = 0;x < GameCanvas.gridB.length;x++){
                for(int y = 0;y < GameCanvas.gridB[x].length;y++) {
                    GameCanvas.gridA[x][y] = (int) GameCanvas.saveData[i];
                    i++;
                    GameCanvas.gridB[x][y] = (int) GameCanvas.saveData[i];
                    i++;
                }
            }

            saveLoaded = true;
        }catch (Exception e) {
            saveLoaded = false;
        }

    }
}
