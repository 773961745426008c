import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	public static Player[] players;
	public static int currentIndex;
	// "/s.p" holds a byte count, then for each sound a short length followed by the WAV data
	public static void loadPlayers() {
		try {
			DataInputStream is = new DataInputStream("/s.p".getClass().getResourceAsStream("/s.p"));
			// The sound count is stored in GameScreen.soundCount and sizes both the array and
			// the loop.
			GameScreen.soundCount = is.readByte();
			players = new Player[GameScreen.soundCount];
			for (int i=0;i<GameScreen.soundCount;i++) {
				// Lengths are signed shorts, so each clip must stay under 32768 bytes.
				byte[] data = new byte[is.readShort()];
				is.readFully(data, 0, data.length);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				players[i] = Manager.createPlayer(in,"audio/x-wav");
			}
			is.close();
		} catch (Exception e) {
			// If loading stops partway, the remaining players stay null, and playSound skips them.
			e.printStackTrace();
		}
	}
	
	// does nothing while the last requested sound is still playing
	public final static void playSound(int index){
		try{
		
			if(players[currentIndex]!=null)
				if(players[currentIndex].getState()==Player.STARTED)
					return;
			 
			if(players[index]!=null){
				if(players[index].getState()==Player.STARTED)
					players[index].stop();
				
				players[index].start();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Only reached past the busy check, but set even when start throws.
		currentIndex=index;
	}

}
