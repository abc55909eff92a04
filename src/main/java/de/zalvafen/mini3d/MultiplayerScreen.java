/*
 * Drives an online shadow-race screen: the player logs in or registers, then either browses a
 * shadow list and downloads one to race against, or submits their own shadow and score and sees
 * the refreshed ranking. showBrowseOptions and showSubmitOptions set browseMode, serverIndex and
 * the shadow data that later commands use. commandAction tests each command in a fixed order, and
 * some handlers replace cmd so that a later block runs in the same call: register leads to get
 * list, submit or back to login, and Top10 or My level lead to get list. Each network method
 * starts a SpinnerTask thread, makes its blocking client call on the calling thread, then sets
 * spinnerThread to null to stop the animation.
 */
package de.zalvafen.mini3d;

import de.exitgames.neutron.client.d;
import de.exitgames.neutron.client.f;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MultiplayerScreen 
extends Form
implements CommandListener
{

    private final Mini3DMIDlet midlet;
	
	protected f client;
	protected static final String APP_ID = "YOUR-APP-ID";
	protected static final String GAME_NAME = "MRacer";
	protected static final String GAME_ID = "Racer3D";
	/**
	 * Read from the input fields only by the Login command, so register sends the values from the
	 * last login attempt.
	 */
	private String username = "";
	private String password = "";
	/**
	 * The shadow fields are set by showSubmitOptions or downloadShadow, then passed to startRace
	 * or submitShadow.
	 */
	private long shadowScore = 0;
	private String shadowName = "";
	private boolean loggedIn = false;
	private byte[] shadowData = null;
	/**
	 * Row i of opponentChoice maps to shadowList elements i*3 to i*3+2.
	 */
	private int selectedIndex = 0;
	/**
	 * When false, fetchShadowList replaces the player argument with username.
	 */
	private boolean showTop10 = true;
	/**
	 * Decides whether login and registration lead to browsing or submitting, and whether
	 * showHighscores builds a choice list or plain rows.
	 */
	private boolean browseMode = true;
	/**
	 * Used only while it is below SERVER_IDS.length; otherwise the client.b call with a server id
	 * is skipped.
	 */
	private int serverIndex = 0;
	
	private static final String SERVER_IDS[] = { "15330768-A724-45A6-B07E-9580012DA91F",
	                                             "875292A3-7EF3-4718-AB45-9580012DB568",
	                                             "E4C6751B-3CB2-4ABA-8083-9580012DC011",
	                                             "13E53436-618C-4FCC-B64D-9580012DCB58",
	                                             "ABF1593A-AF07-4F38-A9E2-9580012DD59E"
                                               };
	
	/**
	 * Flat array of triples: id, name and score text.
	 */
	String[] shadowList = null;
	/**
	 * While non-null, the running SpinnerTask keeps drawing frames.
	 */
	protected Thread spinnerThread = null;
	private int spinnerFrame = 0;
	private static final String[] SPINNER_FRAMES = {"|", "/", "-", "\\"};
	/**
	 * Form index of the current spinner item, or -1 when there is none.
	 */
	private int statusIndex = 0;

	private final Command loginCommand = new Command( "Login", Command.ITEM, 1 );
	private final Command logoutCommand = new Command( "Logout", Command.ITEM, 1 );
    private final Command registerCommand = new Command( "Register", Command.ITEM, 1 );
    private final Command toLoginCommand = new Command( "To login", Command.ITEM, 1 );
    private final Command top10Command = new Command( "Top10", Command.ITEM, 1 );
    private final Command myLevelCommand = new Command( "My level", Command.ITEM, 1 );
    private final Command getListCommand = new Command( "Get list", Command.ITEM, 1 );
    private final Command getCommand = new Command( "Get", Command.ITEM, 1 );
    private final Command submitCommand = new Command( "Submit", Command.ITEM, 1 );
   	private final Command exitCommand = new Command( "Exit", Command.EXIT, 1 );	
   	private final Command raceCommand = new Command( "Race", Command.ITEM, 1 );

    /**
     * Both fields hold at most 10 characters, matching the upper limits in the login prompt.
     */
    private TextField usernameField = new TextField( "Username", this.username, 10, TextField.ANY );
    private TextField passwordField = new TextField( "Password", this.password, 10, TextField.PASSWORD );
    private ChoiceGroup opponentChoice = null;
   	
    public MultiplayerScreen(Mini3DMIDlet midlet)
    {
    	super( "Multiplayer" );
    	this.midlet = midlet;
    	this.client = new f( this.midlet, APP_ID, GAME_NAME, GAME_ID );
    	this.client.m = "not used yet";
		// clearScreen adds no exitCommand, so the login form adds it here and it stays until
		// showBrowseOptions removes it.
		this.showLoginForm();
		this.setCommandListener( this );
    }

	/**
	 * Listen to commands and take appropriate actions
	 */
	public void commandAction( Command cmd, Displayable disp )
	{
		/* registration */
		if( cmd == this.registerCommand )
		{
			this.showStatus( "send registration" );
			if ( this.register() )
			{
				// Rewriting cmd lets the get-list or submit block below run in this same call.
				if ( this.browseMode )
					cmd = this.getListCommand;
				else
					cmd = this.submitCommand;
			}
			else
			{
				// Registration failure shows no screen of its own, so the to-login block below
				// brings back the login form.
				cmd = this.toLoginCommand;
			}
		}
		
		/* login */
		if( cmd == this.loginCommand )
		{	
			// read username and password from input fields.
			this.username = this.usernameField.getString();
			this.password = this.passwordField.getString();
			
			this.showStatus( "login" );
			// login has already put up an error screen and a retry command, so nothing else runs.
			if( !this.login() ) return;
			
			if ( this.browseMode )
			{
				this.showBrowseOptions( this.serverIndex );
			}
			else
			{
				this.showStatus( "submit to server" );
				// This path passes username, so the list is fetched for the player's position
				// unless showTop10 overrides nothing.
				if( !this.submitShadow() ) return;
			
				this.showStatus( "refresh highscore" );
				if( !this.fetchShadowList( this.username ) ) return;
			
				this.showHighscores();
			}

		}
		
		if( cmd == this.top10Command )
		{
			this.showTop10 = true;
			cmd = this.getListCommand;
			// Exit is added again because showBrowseOptions removed it.
			this.addCommand( this.exitCommand );
		}
		
		if( cmd == this.myLevelCommand )
		{
			this.showTop10 = false;
			cmd = this.getListCommand;
			this.addCommand( this.exitCommand );
		}
		
		/* show highscores */
		if( cmd == this.getListCommand )
		{
			this.showStatus( "receive shadow list" );
			// A null player asks for the top list, but fetchShadowList still switches to username
			// when showTop10 is false.
			if( !this.fetchShadowList( null ) ) return;
			this.showHighscores();
		}
		
		/* get shadow */
		if( cmd == this.getCommand )
		{
			// Null until a list has been shown in browse mode, and empty when that list had no
			// entries.
			if ( this.opponentChoice == null || this.opponentChoice.size() == 0 )
			{
				this.showStatus( "there are no shadows to select - please submit one first" );
				this.addCommand( this.getListCommand );
				return;	
			}
			else this.selectedIndex = this.opponentChoice.getSelectedIndex();
			
			this.showStatus( "download shadow" );
            boolean ok = this.downloadShadow();
			// Both outcomes offer Race and Logout.
			this.showDownloadResult( ok );
		}
		
		/* submit score */
		if( cmd == this.submitCommand )
		{
			this.showStatus( "submit to server" );
			if( !this.submitShadow() ) return;
			
			this.showStatus( "refresh highscore" );
			if( !this.fetchShadowList( null ) ) return;
			
			this.showHighscores();
		}
		
		/* to login */
		if( cmd == this.toLoginCommand )
		{
			this.showLoginForm();
		}
		
		/* logout */
		if( cmd == this.logoutCommand )
		{
			this.showStatus( "log out" );
			if( !this.logout() ) return;
			this.showLoginForm();
		}
		
        /* exit */
		if( cmd == this.exitCommand )
		{
			// The login form is restored first, so the next visit starts from it.
			this.showLoginForm();
	    	this.midlet.saveCredentials(this.username, this.password);
	    	this.midlet.showMainMenu();
			return;
		}
		
		/* race */
		if( cmd == this.raceCommand )
		{
			// The spinner runs only until spinnerThread is cleared after the blocking race call
			// returns.
			this.spinnerThread = new Thread( new SpinnerTask( this ) );
			this.spinnerThread.start();
			this.midlet.startRace(this.shadowData, this.shadowScore, this.shadowName);
			this.spinnerThread = null;
			// Reached only after startRace returns; the screen is reset for the next visit.
			this.showLoginForm();
			this.midlet.showMainMenu();
			return;
		 }


	}
	
	/**
	 * Removes every command except exitCommand, whose presence is managed by the screens that add
	 * or remove it.
	 */
	private void clearScreen()
	{
		this.deleteAll();
		// deleteAll removes the spinner item, so -1 stops advanceSpinner from deleting a stale
		// index.
		this.statusIndex = -1;
		this.removeCommand( this.loginCommand );
		this.removeCommand( this.logoutCommand );
		this.removeCommand( this.getListCommand );
		this.removeCommand( this.getCommand );
		this.removeCommand( this.submitCommand );
		this.removeCommand( this.toLoginCommand );
		this.removeCommand( this.registerCommand );
		this.removeCommand( this.raceCommand );
		this.removeCommand( this.top10Command );
		this.removeCommand( this.myLevelCommand );
	}
	
	protected void showLoginFailed()
	{
		this.clearScreen();
		this.addCommand( this.registerCommand );
		this.addCommand( this.toLoginCommand );
		this.append( new StringItem( "", "the user \"" + this.username + "\" is not known or the password is wrong. go to login or register." ) );
	}
	
	protected void showLoginForm()
	{
		this.clearScreen();
		this.addCommand( this.exitCommand );
		this.addCommand( this.loginCommand );
		this.append( new StringItem( "", "Please enter your username (3 - 10 characters) and a non-identical password (4 - 10 characters).\n " ) );
		this.append( this.usernameField );
		this.append( this.passwordField );
	}
	
	protected void showStatus( String status )
	{
		this.clearScreen();
		// The status item sits at index 0; spinner frames are appended after it.
		this.append( new StringItem( "CONNECTION\n", status ) );
	}
	
	/**
	 * Runs on the SpinnerTask thread, replacing the previous frame item with the next one.
	 */
	void advanceSpinner()
	{
		if( this.statusIndex >= 0 )
			this.delete( this.statusIndex );
		// append returns the new item's index, kept so the next call can delete it.
		this.statusIndex = this.append( " " + MultiplayerScreen.SPINNER_FRAMES[ this.spinnerFrame ] );
		
		// With four frames the index goes 0, 1, 2, 3, then back to 0.
		if( this.spinnerFrame < ( MultiplayerScreen.SPINNER_FRAMES.length - 1 ) )
			this.spinnerFrame++;
		else
			this.spinnerFrame = 0;
	}
	
	protected void showDownloadResult( boolean success )
	{
		this.clearScreen();
		this.addCommand( this.raceCommand );
		this.addCommand( this.logoutCommand );
		if( success )
			this.append( new StringItem( "SUCCESS\n", "Shadow successfully downloaded. You can start the race now." ) );
		else
			this.append( new StringItem( "ERROR\n", "There was an error downloading the shadow. However, you can try to set a new highscore." ) );
	}

	protected void showHighscores()
	{
		this.clearScreen();
		// Get is offered only when a list exists; commandAction still checks that it has entries
		// before downloadShadow indexes it.
		if( ( this.shadowList != null ) && this.browseMode )
			this.addCommand( this.getCommand );
		this.addCommand( this.logoutCommand );
		
		if ( this.browseMode )
			this.append( new StringItem( "", "Please move down and select an opponent. Choose option \"GET\" to download the selected shadow.\n" ) );
		else
			this.append( new StringItem( "New ranking for " + this.username + "\n", "" ) );
			
		if( this.shadowList != null )
		{
			// entries are stored as triples: id, name, score
			// Integer division drops a trailing partial triple; for example, 7 strings give 2
			// rows.
			String[] highscore = new String[ this.shadowList.length / 3 ];
			for( int i = 0; i < highscore.length; i++ )
			{
				// Each score must parse as a long. For a triple "x", "Ann", "61234", the row is
				// "Ann (" plus TimeFormat.format(61234) plus ")".
				highscore[ i ] = this.shadowList[ i * 3 + 1 ] + " (" + TimeFormat.format( Long.parseLong( this.shadowList[ i * 3 + 2 ] ) ) + ")";
			}
			
            if ( this.browseMode )
            {			
			    // EXCLUSIVE allows one selection, whose index commandAction stores in
			    // selectedIndex.
			    this.opponentChoice = new ChoiceGroup( "", Choice.EXCLUSIVE, highscore, null );
			    this.append( this.opponentChoice );
			}
			else
			{
			    // Submit mode lists the ranking as plain text with no selection.
			    for( int i = 0; i < highscore.length; i++ )
			    {
			        this.append( new StringItem( "", highscore[i] + "\n" ) );
			    }
			}
		}	
	}
	
	protected boolean login()
	{
		boolean ok = false;
		try
		{
			// The thread keeps animating until spinnerThread is set to null at the end of this
			// method.
			this.spinnerThread = new Thread( new SpinnerTask( this ) );
	        this.spinnerThread.start();
	        this.client.a( this.username, this.password );
			ok = true;
		} catch( d ex )
		{
			System.out.println( "NeutronException while demoLogin(): " + ex.toString() );
			ex.printStackTrace();
			
			// Code 101 offers registration, 103 offers To login, and any other code offers Login
			// again.
			if( ex.a() == 101 )
				this.showLoginFailed();
			else 
				if ( ex.a() == 103 )
				{
				    this.showStatus( "Wrong password - Please retry." );
				    this.addCommand( this.toLoginCommand );
				}
				else
				{
				    this.showStatus( "Server connection failed. Please retry connecting." );
					this.addCommand( this.loginCommand );
				}
		} catch( NullPointerException n )
		{
			System.out.println( "NullPointerException while demoLogin():" );
			n.printStackTrace();
			this.showStatus( "An unknown error has occured. Please try again later." );
			this.addCommand( this.loginCommand );
		}
		// showBrowseOptions and showSubmitOptions check this flag before changing the screen.
		this.loggedIn = ok;
		this.spinnerThread = null;
		return ok;
	}
	
	protected boolean logout()
	{
		boolean ok = false;
    	try
    	{
    		this.spinnerThread = new Thread( new SpinnerTask( this ) );
            this.spinnerThread.start();
    		this.client.c();
    		ok = true;
    	} catch( d ex )
    	{
    		System.out.println( "NeutronException while demoLogout():" );
            ex.printStackTrace();
            this.showStatus( "An unknown error has occured. Could not complete logout." );
          	this.addCommand( this.loginCommand );
    	}
    	// A failed logout leaves loggedIn true.
    	this.loggedIn = !ok;
    	this.spinnerThread = null;
    	return ok;
	}
	
	protected boolean register()
	{
		boolean ok = false;
    	try
    	{
    		this.spinnerThread = new Thread( new SpinnerTask( this ) );
            this.spinnerThread.start();
    		this.client.b( this.username, this.password );
    		ok = true;
    	} catch( d ex )
    	{
    		System.out.println( "NeutronException while demoRegister():" );
            ex.printStackTrace();
    	}
    	this.spinnerThread = null;
    	return ok;
	}

	protected boolean fetchShadowList( String player )
	{
		boolean ok = false;
		try
        {
			this.spinnerThread = new Thread( new SpinnerTask( this ) );
        	this.spinnerThread.start();
        	if ( serverIndex < SERVER_IDS.length )
        	{
        		this.client.b( SERVER_IDS[ this.serverIndex ] );
        	}        	
            if( !this.showTop10 )
               	player = this.username;
            
            // Both calls pass the same format string; only the first two arguments differ between
            // the top list and the player's level.
            if( player == null ) 
        		this.shadowList = this.client.a(1, 10, "{i}$${p,2}. {u}$${s}", "o", 0); 
            else
        		this.shadowList = this.client.a( this.username, -5, 10, "{i}$${p,2}. {u}$${s}", "o", 0); 
        	ok = true;
        } catch ( d ex )
        {
        	// Codes 60 and 114 count as success without assigning shadowList, so it keeps its
        	// earlier value, possibly null, and showHighscores then shows no rows and no Get.
        	if ( ex.a() == 60 || ex.a() == 114 )
        	{
        		ok = true;
        	}
        	else
        	{
			    System.out.println( "NeutronException while demoGetShadowList():" );
	            ex.printStackTrace();
	            this.showStatus( "An unknown error has occured. Could not download list." );
	          	this.addCommand( this.loginCommand );
           	}
        }
		this.spinnerThread = null;
		return ok;
	}

	protected boolean downloadShadow()
	{
		boolean ok = false;
		// Read before the call, so selectedIndex must name an existing row; commandAction checks
		// that the choice list is not empty.
		String id = this.shadowList[ this.selectedIndex * 3 ];
        try
    	{
        	this.spinnerThread = new Thread( new SpinnerTask( this ) );
        	this.spinnerThread.start();
    		this.shadowData = this.client.a( id );
    		// Name and score are set only after client.a(id) returns, so a failure leaves all
    		// shadow fields unchanged.
    		this.shadowName = this.shadowList[ this.selectedIndex * 3 + 1 ];
    		this.shadowScore = Long.parseLong( this.shadowList[ this.selectedIndex * 3 + 2 ] );
    		ok = true;
    	} catch( d ex )
    	{
    		System.out.println( "NeutronException while demoGetShadow():" );
            ex.printStackTrace();
            this.showStatus( "An unknown error has occured. Cound not download shadow." );
        	this.addCommand( this.loginCommand );
    	}

    	this.spinnerThread = null;
		return ok;
	}
	
	protected boolean submitShadow()
	{
		boolean ok = false;
		try
		{
			this.spinnerThread = new Thread( new SpinnerTask( this ) );
        	this.spinnerThread.start();
        	if ( serverIndex < SERVER_IDS.length )
        	{
        		this.client.b( SERVER_IDS[ this.serverIndex ] );
        	}
		    // Sends the score and data stored by showSubmitOptions.
		    this.client.a( this.shadowScore, this.shadowData );
		    ok = true;
		} catch( d ex )
		{
			System.out.println( "NeutronException while demoSetShadow():" );
	        ex.printStackTrace();
	        this.showStatus( "An unknown error has occured. The shadow may not have been set." );
	     	this.addCommand( this.loginCommand );
		}
		this.spinnerThread = null;
		return ok;
	}
	
	protected void showBrowseOptions( int serverIndex )
	{
		this.serverIndex = serverIndex;
		this.browseMode = true;
		// When not logged in, the screen stays as it is; a later Login then calls this method
		// again with the stored serverIndex.
		if( this.loggedIn )
	 	{
	 		this.showStatus( "Would you like to show the top 10 drivers or drivers around your level?" );
			this.removeCommand( this.exitCommand );
			this.addCommand( this.top10Command );
			this.addCommand( this.myLevelCommand );
	 	}
	}
	
	protected void showSubmitOptions( int serverIndex, byte[] shadowData, long shadowScore )
	{
		this.serverIndex = serverIndex;
		this.shadowData = shadowData;
		this.shadowScore = shadowScore;
		this.browseMode = false;

		// When not logged in, the login block submits directly because browseMode is false.
		if( this.loggedIn )
	 	{
	 		this.showStatus( "You are about to submit your score to the internet.\nPress SUBMIT to start the upload." );
			this.addCommand( this.submitCommand );
	 	}
	}

	/**
	 * Sets the username and password and shows them in the input fields.
	 * @param	username      user name
	 * @param   password    	password
	 */
	public void setCredentials( String username, String password )
	{
		this.username = username;
		this.usernameField.setString( username );
		this.password = password;
		this.passwordField.setString( password );		   
	}

}
