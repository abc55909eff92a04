package de.zalvafen.mini3d;

/**
 * Draws spinner frames on the screen until the screen clears its spinner thread.
 */
class SpinnerTask
implements Runnable
{
	
	private final MultiplayerScreen screen;
	
	SpinnerTask( MultiplayerScreen screen )
	{
		this.screen = screen;
	}

	public void run()
	{
		while( this.screen.spinnerThread != null )
		{
			this.screen.advanceSpinner();
			try
			{
				// Stops within about 500 ms after spinnerThread becomes null.
				Thread.sleep( 500L );
			}
			catch( Exception e ) {}
		}
	}

}
