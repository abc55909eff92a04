/*
 * Plays one looping MIDI track at a time from a bundled resource chosen by a track constant; play
 * stops the previous player first, and both methods swallow every exception.
 */
package de.zalvafen.mini3d;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer
{

	public static final int TRACK_MENU = 0;
	public static final int TRACK_RACE = 1;
	
    Player player;
    private static final String TRACKS[] = { "/game.mid", "/game.mid" };
	
	public void play( int track )
	{
		// The previous track is stopped and released first, so only one player is kept.
		this.stop();
		try
		{
		    this.player = Manager.createPlayer( this.getClass().getResourceAsStream( TRACKS[ track ] ), "audio/midi" );
		    // A loop count of -1 repeats until stop is called.
		    this.player.setLoopCount( -1 );
		    this.player.start();
		}
		catch( Exception e ) {}
	}
	
	public void stop()
	{
		try
		{
		    this.player.stop();
		    this.player.close();
		}
		catch( Exception e ) {}
	
	}
	
}
