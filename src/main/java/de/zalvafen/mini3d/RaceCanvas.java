/*
 * Runs the whole game on a full-screen MIDP canvas: a timer repaints every 50 ms, and paint both
 * draws the current screen (title, menus, race or pause) and advances it, so the race simulation,
 * countdown and slide animations each move one step per paint. Key handlers change the state, menu
 * and race fields that paint reads, using FIRE, the arrow actions and two raw key codes for the
 * labels drawn at the bottom corners. A race is built by loadTrack, timed in checkpoint windows by
 * drawRace and drawTimer, ended by drawResult and torn down by resetRace, which also stores best
 * times, unlocks tracks and saves the shadow through SaveStore. While racing, a second timer
 * records the car every 200 ms for the shadow, and challenge runs get and send shadow data through
 * the midlet.
 */
package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in fields instead of separate screen objects; stateStart in particular
 * serves as the blink clock on the title and countdown and as the base of the race time window, so
 * any code that resets it affects whichever of these is active.
 */
class RaceCanvas
    extends Canvas
{
    /**
     * Values of the state field; paint dispatches on them.
     */
    public static final int stateTitle = 0;
    public static final int stateMenu = 1;
    public static final int stateRace = 2;
    public static final int statePause = 3;
    public static final int mainTraining = 0;
    public static final int mainChallenge = 1;
    public static final int mainOptions = 2;
    public static final int mainHelp = 3;
    public static final int pageTraining = 0;
    public static final int pageChallenge = 1;
    public static final int pageOptions = 2;
    public static final int pageHelp = 3;
    public static final int pageCredits = 4;
    public static final int optionMusic = 0;
    public static final int optionReset = 1;
    public static final int optionShadow = 2;
    public static final int optionBack = 3;
    public static final int trackFirst = 0;
    public static final int trackSecond = 0;
    public static final int trackThird = 0;
    public static final int trackFourth = 1;
    public static final int trackFifth = 2;
    public static final int trackSixth = 3;
    public static final int helpOnline = 0;
    public static final int helpCredits = 1;
    public static final int helpBack = 2;
    public static final int itemSubmit = 3;
    public static final int itemChallenge = 4;
    public static final int itemRestart = 5;
    public static final int itemQuit = 6;
    public static final int itemPause = 7;
    public static final int itemResume = 8;
    /**
     * Values of raceResult; it stays resultNone until drawResult sees the last checkpoint or an
     * expired clock, and any other value switches the soft keys from Pause to Restart or Submit
     * and Quit.
     */
    public static final int resultNone = 0;
    public static final int resultFinished = 1;
    public static final int resultFailed = 2;
    public static final int creditsPage = 5;
    public static final int onlineHelpPage = 6;
    /**
     * Shown six lines per page from index helpPageIndex * 6, with helpPageIndex held between 0 and
     * 4, so all 30 entries are read; changing the length means changing the limit 4 in drawMenu
     * and keyPressed as well.
     */
    public static final String[] instructionLines =
        {
            "Experience stunning", "3D-Racing with ", "NOVA CHALLENGE 3D and",
            "compete against the ",
            "clock or against other", "drivers online.", "Training:",
            "Pass all checkpoints",
            "within the time-limit to ", "unlock new tracks.",
            "Improve your time and", "race against the shadow.", "Challenge:",
            "Play online against an", "opponent from the",
            "highscore list and", "race against his shadow.", "", "Controls:",
            "Use the joystick or the", "numpad keys (2,4,6,8) to",
            "steer the NOVA through ", "tight corners and wide ",
            "roads. But don't forget", "to brake once in a while.", "", "", "",
            "", ""
        };
    public static final int creditsIndex = 7;
    public static final int onlineIndex = 6;
    /**
     * Paged six lines at a time with onlinePageIndex between 0 and 6, which reads indexes 0 to 41;
     * the array must keep at least 42 entries or the last page throws.
     */
    public static final String[] onlineLines =
        {
            "To play online against ", "other players you need",
            "to establish a network", "connection to transfer",
            "game data via GPRS.", "", "If you encounter",
            "problems establishing", "this connection, it",
            "might be due to the", "following reasons:", "",
            "1. The GPRS settings", "saved in your phone are",
            "not correct. In this case,", "please ask your operator",
            "to send you the", "GPRS configuration data",
            "or look them up at", "www.nordtel.example.", "", "", "", "",
            "2. The network does not", "allow WAP-GPRS gaming.",
            "Please use Internet-GPRS", "settings instead.", "", "", "3. The network is",
            "generally not GPRS", "enabled or the reception",
            "of the phone is affected", "by your environment",
            "(particularly possible", "when roaming abroad).",
            "In this case please enjoy", "the Training-Mode of",
            "NOVA CHALLENGE 3D.", "", ""
        };

    /**
     * Rebuilt by loadTrack for each race and set to null by resetRace; shadow stays null when no
     * ghost data could be opened, and drawRace, drawCountdown's recorder and loadTrack all check
     * for that.
     */
    Kart car;
    Shadow shadow;
    Course course;
    Countdown countdown;
    /**
     * Holds scores and options and both the recording of the current run and the ghost being
     * replayed; resetRace calls its reset between races.
     */
    SaveStore saveStore = new SaveStore();
    MusicPlayer musicPlayer = new MusicPlayer();
    /**
     * Number of checkpoints of the loaded course; when getCheckpointIndex reaches it the race
     * counts as finished.
     */
    private int checkpointCount;
    /**
     * Projection layout for every figure drawn, set up once by setupLayout.
     */
    private FigureLayout layout;
    private Image speedoImage;
    private Image menuImage;
    private Image titleImage;
    private Image lockedImage;
    private Image downArrowImage;
    private Image upArrowImage;
    private Graphics3D renderer = new Graphics3D();
    /**
     * Recording timer, created when the GO! sequence ends and cancelled by drawResult or
     * resetRace.
     */
    private Timer raceTimer;
    /**
     * Advanced by 196608 (3 × 65536) on each 50 ms timer run and wrapped at tickLimit.
     */
    private int animTick = 0;
    private int tickLimit = 0;
    /**
     * Start of the current blink cycle or, during a race, of the current checkpoint window;
     * setPaused moves it forward by the paused time.
     */
    private long stateStart = 0L;
    /**
     * Length in ms of the current checkpoint window counted from stateStart; drawCountdown sets
     * 8000 for the first window and drawRace extends it at each checkpoint.
     */
    private long timeLimit = 0L;
    /**
     * -1 until drawTimer first runs, so the time-up test in drawResult (equal to 0) cannot fire
     * during the countdown; drawTimer clamps it to 0 once the window has run out.
     */
    private long timeRemaining = -1L;
    /**
     * Time the race clock started; the elapsed time shown and the final time are measured from it.
     */
    private long raceStart = 0L;
    /**
     * 0 means no final time yet; drawResult fills it once, and that guard also keeps recordBeaten
     * from being recomputed on every frame.
     */
    private long finalTime = 0L;
    /**
     * Moment the pause began, used by setPaused to shift both clocks on resume.
     */
    private long pauseStart = 0L;
    /**
     * Set by drawResult when the run beats the reference time; it decides between Submit and
     * Restart and whether resetRace saves the run.
     */
    private boolean recordBeaten = false;
    private boolean scoresReset = false;
    private boolean trackLocked = false;
    private boolean challengeMode = false;
    /**
     * Set when the prompt page finds no stored record for the track; drawMenu then asks to finish
     * the track first and shows only Back.
     */
    private boolean needFinishFirst = false;
    /**
     * True while loadTrack builds a race; keyPressed ignores every key meanwhile.
     */
    private boolean loading = false;
    private long challengeTime = 0L;
    private String challengeName = "";
    /**
     * Ghost data passed in by startChallenge and opened by loadTrack in challenge mode.
     */
    byte[] challengeData = null;
    private int state = stateTitle;
    private int raceResult = resultNone;
    /**
     * Highlighted row on the current menu page; on the track pages and during a race it is also
     * the track index used for Course, bestTimes and the ghost store.
     */
    private int menuIndex = 0;
    /**
     * Values as used by drawMenu and keyPressed: 0 main, 1 training tracks, 2 challenge tracks, 3
     * options, 4 help, 5 instructions, 6 online trouble, 7 credits, 8 submit-or-challenge prompt.
     */
    private int menuPage = 0;
    private int helpPageIndex = 0;
    private int onlinePageIndex = 0;
    /**
     * Counts GO! frames from 0 to 9; at 10 the clock and recorder start and it becomes 11. Driving
     * keys need at least 10, while the timer and speedometer are drawn only above 10.
     */
    private int countdownStep = 0;
    /**
     * Progress of the slide-in bars from 0 to 1, raised by 0.1 per paint in drawPause and
     * drawResult and reset by setPaused and resetRace.
     */
    private float slideProgress = 0.0F;
    /**
     * Text of the last exception caught while loading or rendering; paint draws it over every
     * screen while it is not the empty literal.
     */
    private String errorText = "";
    private boolean musicOn = true;
    private boolean shadowVisible = true;
    private String playerName = "";
    private String playerPassword = "";
    /**
     * Best time in ms per track index, 0 when none is stored; resetRace writes it back through
     * setScores.
     */
    private int[] bestTimes;
    /**
     * Highest track index that may be driven: a track is open when unlockedTracks is at least its
     * index, so 0 opens only the first track.
     */
    private int unlockedTracks;
    private Mini3DMIDlet midlet;

    /**
     * Settings must be loaded before setPlayer so that the stored name and password are passed
     * on. Image loading throws IOException if a resource is missing, which aborts construction.
     */
    public RaceCanvas(Mini3DMIDlet app)
        throws IOException
    {
        midlet = app;
        // Centres the 3D projection on the canvas size as it is at this point, before full-screen
        // mode is set below.
        setupLayout();
        loadScores();
        loadSettings();
        // Passes the stored name and password read by loadSettings to the midlet.
        midlet.setPlayer(playerName, playerPassword);
        // Starts the title blink cycle that drawTitle measures from stateStart.
        stateStart = System.currentTimeMillis();
        speedoImage = Image.createImage("/speedo_neu.png");
        menuImage = Image.createImage("/menu.png");
        titleImage = Image.createImage("/title.png");
        lockedImage = Image.createImage("/locked.png");
        downArrowImage = Image.createImage("/down.png");
        upArrowImage = Image.createImage("/up.png");
        setFullScreenMode(true);
        // repaints every 50 ms and advances the animation tick
        (new Timer()).scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    repaint();
                    RaceCanvas.this.animTick += 196608;
                    if (RaceCanvas.this.animTick >= RaceCanvas.this.tickLimit)
                    {
                        // Checking for a zero limit first avoids a modulo by zero, so with no
                        // limit set the tick is simply put back to 0 each run.
                        if (RaceCanvas.this.tickLimit == 0)
                            RaceCanvas.this.animTick = 0;
                        else
                            RaceCanvas.this.animTick %= RaceCanvas.this.tickLimit;
                    }
                }
            }, 0L, 50L);
    }

    /**
     * Re-reads scores from the store and replaces bestTimes with the array it returns; called by
     * the constructor and again after Reset Scores.
     */
    public void loadScores()
    {
        saveStore.loadScores();
        bestTimes = saveStore.getScores();
        unlockedTracks = saveStore.getUnlockedTracks();
    }

    /**
     * The shadow setting is read through getShadowOn and saved as the second argument of
     * saveOptions; both must stay in step.
     */
    public void loadSettings()
    {
        saveStore.loadOptions();
        musicOn = saveStore.getMusicOn();
        shadowVisible = saveStore.getShadowOn();
        playerName = saveStore.getPlayerName();
        playerPassword = saveStore.getPlayerPassword();
    }

    /**
     * Keeps the in-memory copies in step with the store, because saveOptions later writes these
     * two fields back with every option change.
     */
    public void storeCredentials(String name, String password)
    {
        saveStore.saveNameAndPassword(name, password);
        playerName = name;
        playerPassword = password;
    }

    /**
     * Each paint is one game step, since the draw methods also advance animations and the race.
     * After the state's screen, any errorText is drawn at y 200 with anchor 0x10 | 4, which is TOP
     * | LEFT in MIDP terms.
     */
    public void paint(Graphics graphics)
    {
        switch (state)
        {
            case stateTitle:
                drawTitle(graphics);
                break;

            case stateMenu:
                drawMenu(graphics);
                break;

            case stateRace:
                drawRace(graphics);
                break;

            case statePause:
                drawPause(graphics);
                break;
        }
        if (errorText != "")
        {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(errorText, 0, 200, 0x10 | 4);
        }
        renderer.release(graphics);
    }

    /**
     * Draws the page chosen by menuPage, with the row equal to menuIndex in red and the others in
     * yellow. Anchors 0x20 | 4 and 0x20 | 8 are BOTTOM | LEFT and BOTTOM | RIGHT, which pin the
     * soft-key labels to the lower corners.
     */
    public void drawMenu(Graphics graphics)
    {
        String timeText = "";
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(menuImage, 0, 0, 0x10 | 4);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (menuPage == 0)
        {
            if (menuIndex == mainTraining)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Training", 15, 77, 0x20 | 4);
            if (menuIndex == mainChallenge)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Challenge", 15, 97, 0x20 | 4);
            if (menuIndex == mainOptions)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Options", 15, 117, 0x20 | 4);
            if (menuIndex == mainHelp)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Help", 15, 137, 0x20 | 4);
        }
        // Both track lists show one track at a time, with up and down arrows hinting that the up
        // and down actions move between the five tracks.
        if (menuPage == 1 || menuPage == 2)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setColor(255, 0, 0);
            // The time is shown only for a track that has a stored time and is open; e.g.
            // bestTimes[2] of 0 gives no text, unless the last FIRE hit a locked track, which
            // shows "(locked)" until the next key.
            if (menuIndex < bestTimes.length)
                if (bestTimes[menuIndex] != 0 && unlockedTracks >= menuIndex)
                    timeText = new StringBuffer("  (")
                               .append(TimeFormat.format(
                                   bestTimes[menuIndex])).append(")").toString();
                else
                if (trackLocked)
                    timeText = "  (locked)";
            graphics.drawImage(upArrowImage, getWidth() >> 1, 64, 0x20 | 1);
            graphics.drawImage(downArrowImage, getWidth() >> 1, 107, 0x20 | 1);
            if (menuIndex == 0)
            {
                graphics.drawString("1. EuroSpeedway", 15, 78, 0x20 | 4);
                graphics.drawString(timeText, 20, 94, 0x20 | 4);
            }
            if (menuIndex == 1)
            {
                graphics.drawString("2. Nuerburgring", 15, 78, 0x20 | 4);
                graphics.drawString(timeText, 20, 94, 0x20 | 4);
                // Track 0 never gets the lock icon, since unlockedTracks cannot be below 0 in this
                // code; the other tracks show it while unlockedTracks is below their index.
                if (unlockedTracks < menuIndex)
                    graphics.drawImage(lockedImage, 2, 78, 0x20 | 4);
            }
            if (menuIndex == 2)
            {
                graphics.drawString("3. Motopark", 15, 78, 0x20 | 4);
                graphics.drawString(timeText, 20, 94, 0x20 | 4);
                if (unlockedTracks < menuIndex)
                    graphics.drawImage(lockedImage, 2, 78, 0x20 | 4);
            }
            if (menuIndex == 3)
            {
                graphics.drawString("4. Spa", 15, 78, 0x20 | 4);
                graphics.drawString(timeText, 20, 94, 0x20 | 4);
                if (unlockedTracks < menuIndex)
                    graphics.drawImage(lockedImage, 2, 78, 0x20 | 4);
            }
            if (menuIndex == 4)
            {
                graphics.drawString("5. Salzburgring", 15, 78, 0x20 | 4);
                graphics.drawString(timeText, 20, 94, 0x20 | 4);
                if (unlockedTracks < menuIndex)
                    graphics.drawImage(lockedImage, 2, 78, 0x20 | 4);
            }
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(255, 255, 0);
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        // Prompt reached by FIRE on the challenge track list; the left label submits this track's
        // stored shadow, the right label fetches an opponent's.
        if (menuPage == 8)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(255, 255, 255);
            graphics.drawString("Would you like to", 5, 67, 0x20 | 4);
            graphics.drawString("submit your shadow", 5, 82, 0x20 | 4);
            graphics.drawString("or download a shadow", 5, 97, 0x20 | 4);
            graphics.drawString("to challenge?", 5, 112, 0x20 | 4);
            if (needFinishFirst)
            {
                graphics.setColor(255, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString("Please finish this", 5, 127, 0x20 | 4);
                graphics.drawString("track first!", 5, 141, 0x20 | 4);
            }
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(255, 255, 0);
            // With no record for the track only Back is offered, so the submit and challenge
            // actions are not shown.
            if (needFinishFirst)
            {
                graphics
                    .drawString("Back", 0, getHeight(), 0x20 | 4);
            } else
            {
                graphics
                    .drawString("Submit", 0, getHeight(), 0x20 | 4);
                graphics.drawString("Challenge", getWidth(), getHeight(),
                                    0x20 | 8);
            }
        }
        // Each option row shows its current value; "OK" after Reset Scores lasts only until the
        // next key press, which clears scoresReset.
        if (menuPage == 3)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (menuIndex == optionMusic)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString((new StringBuffer("Music ")).append(musicOn ?
                "on" :
                "off").toString(), 15, 77, 0x20 | 4);
            if (menuIndex == optionReset)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString((new StringBuffer("Reset Scores")).append(scoresReset ?
                "  OK" :
                "").toString(), 15, 97, 0x20 | 4);
            if (menuIndex == optionShadow)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString((new StringBuffer("Shadow ")).append(shadowVisible ?
                "visible" :
                "invisible").toString(), 15, 117, 0x20 | 4);
            if (menuIndex == optionBack)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        // Rows 0 to 2 open instructions, online trouble and credits; row 3 is Back, though it is
        // drawn as the bottom-left label rather than as a row.
        if (menuPage == 4)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (menuIndex == 0)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Instructions", 15, 77, 0x20 | 4);
            if (menuIndex == 1)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Online trouble", 15, 97, 0x20 | 4);
            if (menuIndex == 2)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.drawString("Credits", 15, 117, 0x20 | 4);
            if (menuIndex == 3)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        if (menuPage == 7)
        {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("Published by", getWidth() >> 1, 62, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString("NOVA & Nordtel.", getWidth() >> 1, 77, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("Developed by", getWidth() >> 1, 92, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString("Brightmoor Studio.", getWidth() >> 1, 107, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("Powered by", getWidth() >> 1, 122, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString("Exit Games Neutron.", getWidth() >> 1, 137, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(255, 0, 0);
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        if (menuPage == 5)
        {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The up arrow appears only when an earlier page exists, and the down arrow below only
            // while helpPageIndex is under 4, the last page.
            if (helpPageIndex > 0)
                graphics.drawImage(upArrowImage, getWidth() >> 1, 51, 0x20 | 1);
            for (int i = 0; i < 6; i++)
                graphics.drawString(instructionLines[helpPageIndex * 6 + i], 2, 67 + i * 12, 0x20 | 4);

            if (helpPageIndex < 4)
                graphics.drawImage(downArrowImage, getWidth() >> 1, 140, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(255, 0, 0);
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        if (menuPage == 6)
        {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Same paging as the instructions, with 6 as the last page.
            if (onlinePageIndex > 0)
                graphics.drawImage(upArrowImage, getWidth() >> 1, 51, 0x20 | 1);
            for (int i = 0; i < 6; i++)
                graphics.drawString(onlineLines[onlinePageIndex * 6 + i], 2, 67 + i * 12, 0x20 | 4);

            if (onlinePageIndex < 6)
                graphics.drawImage(downArrowImage, getWidth() >> 1, 140, 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(255, 0, 0);
            graphics
                .drawString("Back", 0, getHeight(), 0x20 | 4);
        }
        // Exit is drawn everywhere except the prompt page, where the right label is Challenge
        // instead.
        if (menuPage != 8)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(128, 64, 0);
            graphics.drawString("Exit", getWidth(), getHeight(), 0x20 | 8);
        }
    }

    /**
     * Blinks the prompt: it shows for the first 500 ms after stateStart, is hidden until 1000 ms,
     * and then stateStart is reset so the cycle repeats, about half a second on and half off.
     */
    public void drawTitle(Graphics graphics)
    {
        graphics.drawImage(titleImage, getWidth() >> 1, getHeight(), 0x20 | 1);
        if (System.currentTimeMillis() - stateStart < 500L)
        {
            graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString("Press start.", getWidth() >> 1, 97, 0x20 | 1);
        }
        else
        if (System.currentTimeMillis() - stateStart > 1000L)
            stateStart = System.currentTimeMillis();
    }

    /**
     * Slides bars in from both edges as slideProgress rises: at 0 the top bar sits at y -41, off
     * screen, and at 1 at y 0; the menu image's bottom edge moves from 0 to 41 and the bottom bar
     * rises 48 pixels. About ten paints complete the slide. Race drawing stops while paused, so
     * the car is not updated.
     */
    public void drawPause(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, (int)(-41F * (1.0F - slideProgress)), getWidth(), 41);
        graphics.drawImage(menuImage, 0, 0 + (int)(41F * slideProgress), 0x20 | 4);
        graphics.fillRect(0, getHeight() - (int)(48F * slideProgress), getWidth(), 48);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(255, 0, 0);
        graphics.drawString("Pause", getWidth() >> 1, getHeight() - (int)(28F * slideProgress), 0x20 | 1);
        graphics.setColor(255, 255, 0);
        graphics.drawString("Resume", 0, getHeight(), 0x20 | 4);
        graphics.drawString("Quit", getWidth(), getHeight(), 0x20 | 8);
        if (slideProgress < 1.0F)
            slideProgress += 0.1F;
    }

    /**
     * One race step per paint: the camera transform is taken from the car before car.update moves
     * it, then the course follows the car and checkpoints, the scene is rendered, and the result,
     * HUD and soft-key overlays are drawn over it. The simulation thus advances only while this
     * state is painted.
     */
    public void drawRace(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        AffineTrans trans = countdown.cameraTransform(car);
        car.update();
        course.updatePosition(car.getPosition());
        course.update(car);
        Actor3D before = course.getPrevCheckpoint();
        Actor3D current = course.getCurrentCheckpoint();
        Actor3D after = course.getNextCheckpoint();
        Actor3D extra = course.getExtraCheckpoint();
        // Crossing a checkpoint restarts the window from now. Unless it was the last one, the new
        // limit is the course lap time plus half of what was left: with 4000 ms remaining and a
        // lap time of 10000, timeLimit becomes 12000 from this moment.
        if (extra != null && raceResult != resultFailed && course.crossedCheckpoint(car.getPosition()))
        {
            stateStart = System.currentTimeMillis();
            if (course.getCheckpointIndex() != checkpointCount)
                timeLimit = course.getLapTime() + timeRemaining / 2L;
        }
        try
        {
            renderer.bind(graphics);
            // Only the nearer of the previous and next checkpoints is drawn, judged by distance
            // from the car, along with the current one and any extra one.
            int distBefore = TimeFormat.magnitude(TimeFormat.subtract(car.getPosition(), before.getPosition()));
            int distAfter = TimeFormat.magnitude(TimeFormat.subtract(car.getPosition(), after.getPosition()));
            if(distBefore < distAfter)
                before.render(renderer, layout, trans);
            current.render(renderer, layout, trans);
            if(distBefore >= distAfter)
                after.render(renderer, layout, trans);
            if(extra != null)
                extra.render(renderer, layout, trans);
            if(shadow != null && !countdown.isActive() && shadowVisible)
                shadow.render(renderer, layout, trans);
            car.render(renderer, layout, trans);
            renderer.flush();
        }
        catch(Exception ex)
        {
            errorText = ex.toString();
        }
        finally
        {
            renderer.release(graphics);
        }
        drawResult(graphics);
        // Once a result is set, the countdown, clock and speedometer are no longer drawn, so
        // timeRemaining keeps its last value.
        if (raceResult != resultFailed && raceResult != resultFinished)
        {
            if (countdownStep > 10)
            {
                drawTimer(graphics);
                drawSpeedometer(graphics);
            }
            drawCountdown(graphics);
        }
        drawRaceButtons(graphics);
    }

    /**
     * Bottom-corner labels for the race: Pause while driving, then Restart or, for a beaten
     * challenge, Submit on the left and Quit on the right, matching keyPressed's -6 and -7
     * actions.
     */
    public void drawRaceButtons(Graphics graphics)
    {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (raceResult == resultNone)
        {
            graphics.setColor(0, 0, 0);
            graphics.drawString("Pause", 0, getHeight(), 0x20 | 4);
        }
        else
        if (raceResult == resultFailed || raceResult == resultFinished)
        {
            graphics.setColor(255, 255, 0);
            if (recordBeaten && challengeMode)
            {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics
                    .drawString("Submit", 0, getHeight(), 0x20 | 4);
            } else
            {
                graphics
                    .drawString("Restart", 0, getHeight(), 0x20 | 4);
            }
            graphics.drawString("Quit", getWidth(), getHeight(), 0x20 | 8);
        }
    }

    /**
     * Three phases: while the countdown is active "Get ready!" blinks like the title prompt; after
     * FIRE releases it, "GO!" shows for ten paints; on the tenth step the race clock and recorder
     * start once.
     */
    public void drawCountdown(Graphics graphics)
    {
        if (countdown.isActive())
        {
            if (System.currentTimeMillis() - stateStart < 500L)
            {
                graphics.setColor(255, 255, 0);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.drawString("Get ready!", getWidth() >> 1, 97, 0x20 | 1);
            }
            else
            if (System.currentTimeMillis() - stateStart > 1000L)
                stateStart = System.currentTimeMillis();
        }
        else
        if (countdownStep < 10)
        {
            graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString("GO!", getWidth() >> 1, 97, 0x20 | 1);
            countdownStep++;
        }
        else
        if (countdownStep == 10)
        {
            // The race clock and the first checkpoint window start together, giving 8000 ms to
            // reach the first checkpoint.
            stateStart = System.currentTimeMillis();
            raceStart = stateStart;
            timeLimit = 8000L;
            countdownStep++;
            raceTimer = new Timer();
            // records the car every 200 ms and feeds the shadow
            raceTimer.scheduleAtFixedRate(new TimerTask()
                {
                    public void run()
                    {
                        // The timer keeps running during a pause, so frames are skipped there
                        // instead of recording a car that is not moving.
                        if (state != statePause)
                        {
                            saveStore.recordFrame(car.getPosition(), car.getHeading());
                            // Every recorded frame is followed by reading the next ghost frame, so
                            // the shadow advances in step with the 200 ms recording rate.
                            Vector3D frame = saveStore.readGhostFrame();
                            int turn = saveStore.getRecordedTurn();
                            if (shadow != null && shadowVisible)
                                shadow.addFrame(frame, turn);
                        }
                    }
                }, 200L, 200L);
        }
    }

    /**
     * Draws the dial at the lower right and a needle from its centre. Util3D's sin and cos return
     * values scaled so 4096 stands for 1.0, so 4 * value / 1024 gives a needle up to 16 pixels
     * long; its angle starts at 1364 and grows by 9 units per unit of speed.
     */
    public void drawSpeedometer(Graphics graphics)
    {
        graphics.setColor(221, 167, 71);
        graphics.drawImage(speedoImage, getWidth(), getHeight(), 0x20 | 8);
        int centerX = getWidth() - speedoImage.getWidth() / 2;
        int centerY = getHeight() - speedoImage.getHeight() / 2;
        int dx = 4 * Util3D.cos(9 * car.getSpeed() + 1364) / 1024;
        int dy = 4 * Util3D.sin(9 * car.getSpeed() + 1364) / 1024;
        graphics.drawLine(centerX, centerY, centerX + dx, centerY + dy);
        // Three lines offset by one pixel sideways and two vertical offsets in a darker colour
        // make the needle thicker and shaded.
        graphics.drawLine(centerX + 1, centerY, centerX + dx, centerY + dy);
        graphics.drawLine(centerX - 1, centerY, centerX + dx, centerY + dy);
        graphics.setColor(177, 133, 98);
        graphics.drawLine(centerX, centerY + 1, centerX + dx, centerY + dy);
        graphics.drawLine(centerX, centerY - 1, centerX + dx, centerY + dy);
    }

    /**
     * Computes the time left in the current checkpoint window and draws the elapsed race time, the
     * window countdown, the checkpoint count and, in a challenge, the opponent's name and time.
     * E.g. stateStart 10000, timeLimit 8000 and now 15500 give 2500 ms left.
     */
    public void drawTimer(Graphics graphics)
    {
        timeRemaining = (stateStart + timeLimit) - System.currentTimeMillis();
        if (timeRemaining < 0L)
            timeRemaining = 0L;
        if (timeLimit != -1L)
        {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString(TimeFormat.format(System.currentTimeMillis() - raceStart), getWidth() >> 1, 2, 0x10 | 1);
            if (challengeMode)
            {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics
                    .drawString(challengeName, getWidth() - 2, getHeight() - 75, 0x20 | 8);
                graphics
                    .drawString(TimeFormat.format(challengeTime), getWidth() - 2, getHeight() - 60, 0x20 | 8);
            }
            // In the last five seconds the green part fades with the time left, from yellow to
            // red: 2500 ms gives green 127, orange, and 0 gives pure red.
            if (timeRemaining <= 5000L)
                graphics
                    .setColor(255, (int)((timeRemaining * 255L) / 5000L), 0);
            else
                graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString(TimeFormat.format(timeRemaining), getWidth() >> 1, 15, 0x10 | 1);
            graphics.setColor(255, 255, 255);
            graphics
                .drawString(new StringBuffer().append(course.getCheckpointIndex())
                            .append("/").append(checkpointCount).toString(), getWidth(), 2, 0x10 | 8);
        }
    }

    /**
     * Ends the race when the last checkpoint is reached or the window has run out: it freezes the
     * countdown and car, slides in the result bars and sets raceResult, which stops the HUD and
     * changes what the soft keys do.
     */
    private void drawResult(Graphics graphics)
    {
        if (course.getCheckpointIndex() == checkpointCount || timeRemaining == 0L)
        {
            countdown.setRunning(true);
            countdown.setPaused(true);
            car.setPaused(true);
            car.coast();
            car.coast();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, (int)(-40F * (1.0F - slideProgress)), getWidth(), 40);
            graphics.fillRect(0, getHeight() - (int)(50F * slideProgress), getWidth(), 50);
            if (slideProgress < 1.0F)
                slideProgress += 0.1F;
        }
        // Time-up is tested on every frame, so the cancel runs repeatedly; Timer.cancel has no
        // further effect after the first call.
        if (timeRemaining == 0L)
        {
            raceResult = resultFailed;
            graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString("Your time is up.", getWidth() >> 1, (int)(30F * slideProgress), 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(255, 0, 0);
            graphics.drawString("GAME OVER", getWidth() >> 1, getHeight() - (int)(30F * slideProgress), 0x20 | 1);
            raceTimer.cancel();
        }
        if (course.getCheckpointIndex() == checkpointCount)
        {
            raceResult = resultFinished;
            // The final time is taken once and recordBeaten decided at the same moment, so later
            // frames only redraw the message.
            if (finalTime == 0L)
            {
                finalTime = System.currentTimeMillis() - raceStart;
                // A challenge is won when the run beats the opponent's time or no time was given;
                // training compares with the stored best, where 0 means no best yet.
                if (challengeMode)
                    recordBeaten = finalTime < challengeTime || challengeTime == 0L;
                else
                    recordBeaten = finalTime < bestTimes[menuIndex] || bestTimes[menuIndex] == 0;
                raceTimer.cancel();
            }
            graphics.setColor(255, 255, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString("Track finished!", getWidth() >> 1, (int)(30F * slideProgress), 0x20 | 1);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(255, 255, 0);
            graphics.drawString(new StringBuffer("Your time is ")
                    .append(TimeFormat.format(finalTime)).toString(),
                getWidth() >> 1, getHeight() - (int)(35F * slideProgress), 0x20 | 1);
            graphics.setColor(255, 0, 0);
            if (recordBeaten)
            {
                if (challengeMode)
                {
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Shows the part of the opponent's name after the first dot: "7.Racer" becomes
                    // "Racer", and a name without a dot is shown whole because indexOf returns -1.
                    graphics.drawString(new StringBuffer("You beat ").append(
                        challengeName.substring(challengeName.indexOf('.') + 1))
                            .append("!").toString(), getWidth() >> 1,
                        getHeight() - (int)(25F * slideProgress), 0x20 | 1);
                    graphics.drawString("Submit your time?", getWidth() >> 1,
                        getHeight() - (int)(14F * slideProgress), 0x20 | 1);
                }
                else
                {
                    graphics.drawString("New record!", getWidth() >> 1,
                        getHeight() - (int)(19F * slideProgress), 0x20 | 1);
                }
            } else
            if (challengeMode)
            {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString("You failed to beat", getWidth() >> 1,
                    getHeight() - (int)(25F * slideProgress), 0x20 | 1);
                graphics
                    .drawString((new StringBuffer(
                        challengeName.substring(challengeName
                                                .indexOf('.') + 1))).append(".")
                                .toString(), getWidth() >> 1,
                        getHeight() - (int)(14F * slideProgress), 0x20 | 1);
            } else
            {
                graphics.drawString("Better luck next time!", getWidth() >> 1,
                    getHeight() - (int)(19F * slideProgress), 0x20 | 1);
            }
        }
    }

    /**
     * Builds a fresh course, car and countdown for track menuIndex, plus the shadow if ghost data
     * could be opened. While loading is set, keyPressed ignores all keys. Reads challengeMode and
     * challengeData, so callers must set them first. Returns false when loading failed, so callers
     * stay out of the race.
     */
    private boolean loadTrack()
    {
        boolean loaded = true;
        loading = true;
        try
        {
            countdown = new Countdown();
            countdown.setRunning(false);
            countdown.setPaused(true);
            course = new Course(menuIndex);
            car = new Kart();
            // The car and the shadow start from the same point, so the shadow replays from where
            // the run begins.
            car.translate(-2550, -166, 0);
            checkpointCount = course.getCheckpointCount();
            boolean ok;
            // In a challenge the boost follows the shadow setting; in training it also needs a
            // stored best time for this track.
            if (challengeMode)
            {
                ok = saveStore.openGhostInput(challengeData);
                if (shadowVisible)
                    car.setBoost(true);
            } else
            {
                ok = saveStore.loadGhost(menuIndex);
                car.setBoost(shadowVisible && bestTimes[menuIndex] != 0);
            }
            if (ok)
            {
                shadow = new Shadow();
                shadow.translate(-2550, -166, 0);
            }
        }
        catch(Exception ex)
        {
            errorText = ex.toString();
            loaded = false;
        }
        // Music starts even when loading failed, and loading is cleared in both cases so keys work
        // again.
        if (musicOn)
            musicPlayer.play(MusicPlayer.TRACK_RACE);
        loading = false;
        return loaded;
    }

    /**
     * Saves a beaten record before clearing all per-race fields and objects, so it must run while
     * challengeMode and menuIndex still describe the finished race. A challenge win is stored only
     * if it also beats the local best for the track.
     */
    public void resetRace()
    {
        if ((recordBeaten && !challengeMode) || (recordBeaten && challengeMode && (finalTime < bestTimes[menuIndex] || bestTimes[menuIndex] == 0)))
        {
            saveStore.saveGhost(menuIndex);
            bestTimes[menuIndex] = (int) finalTime;
            // Only a training finish unlocks: finishing track index 1 with unlockedTracks at 1
            // sets it to 2, opening the third track; the value stops growing at 5.
            if (unlockedTracks < 5 && !challengeMode && unlockedTracks <= menuIndex)
                unlockedTracks = menuIndex + 1;
            saveStore.setScores(bestTimes, unlockedTracks);
            recordBeaten = false;
        }
        countdownStep = 0;
        timeRemaining = -1L;
        animTick = 0;
        tickLimit = 0;
        stateStart = 0L;
        timeLimit = 0L;
        raceStart = 0L;
        finalTime = 0L;
        pauseStart = 0L;
        raceResult = resultNone;
        // Page 0 so that quitting lands on the main menu; menuIndex is left alone, so Restart
        // reloads the same track.
        menuPage = 0;
        checkpointCount = 0;
        slideProgress = 0.0F;
        saveStore.reset();
        // Restarts the blink clock for the title or countdown screen that follows.
        stateStart = System.currentTimeMillis();
        // Quitting from the pause leaves the recording timer scheduled, so it is stopped here.
        if (raceTimer != null)
            raceTimer.cancel();
        raceTimer = null;
        course = null;
        car = null;
        shadow = null;
        countdown = null;
        musicPlayer.stop();
        System.gc();
    }

    /**
     * challengeData and challengeMode must be set before loadTrack reads them; if loading fails
     * the mode is cleared and the state stays unchanged, while the opponent's time and name are
     * stored in both cases.
     */
    public void startChallenge(byte[] data, long time, String name)
    {
        challengeData = data;
        challengeMode = true;
        if (loadTrack())
            state = stateRace;
        else
            challengeMode = false;
        challengeTime = time;
        challengeName = name;
    }

    /**
     * Centres projected figures on half the canvas width and height, at scale 1024 on both axes.
     */
    private void setupLayout()
    {
        int centerX = getWidth() >> 1;
        int centerY = getHeight() >> 1;
        int scale = 1024;
        layout = new FigureLayout();
        layout.setCenter(centerX, centerY);
        layout.setScale(scale, scale);
    }

    /**
     * Ignored on the title and menus. Resuming moves stateStart and raceStart forward by the
     * paused time, so neither the checkpoint window nor the elapsed time counts the pause: paused
     * at 10000 and resumed at 13000 shifts both by 3000.
     */
    public void setPaused(boolean paused)
    {
        if (state == stateMenu || state == stateTitle)
            return;
        slideProgress = 0.0F;
        if (paused)
        {
            state = statePause;
            pauseStart = System.currentTimeMillis();
        } else
        {
            state = stateRace;
            stateStart = (stateStart + System.currentTimeMillis()) - pauseStart;
            raceStart = (raceStart + System.currentTimeMillis()) - pauseStart;
        }
    }

    /**
     * Held keys repeat the press handling, so menu rows and pages keep moving and steering calls
     * repeat.
     */
    public void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    /**
     * Handles -7 (right label: Exit, Quit or Challenge) and -6 (left label: Pause, Resume,
     * Restart, Submit or Back) first, then the game actions FIRE, UP, DOWN, LEFT and RIGHT.
     * Several branches may act on one press, since each test reads the state as left by the ones
     * before.
     */
    public void keyPressed(int keyCode)
    {
        // These flags show their notes only until the next key, so they are cleared before
        // anything else, even while loading.
        scoresReset = false;
        trackLocked = false;
        if (loading)
            return;
        if (keyCode == -7)
        {
            if (state == stateMenu)
            {
                // On the prompt page this fetches an opponent's shadow, but only if a record for
                // this track exists; on any other menu page the key exits the midlet.
                if (menuPage == 8)
                {
                    if (saveStore.readRecord(menuIndex) == null)
                    {
                        needFinishFirst = true;
                    }
                    else
                    {
                        midlet.requestChallenge(menuIndex);
                        midlet.connect();
                        menuPage = 2;
                        needFinishFirst = false;
                    }
                } else
                {
                    midlet.exit();
                }
            }
            // Leaving a finished race or the pause: resetRace runs before challengeMode is cleared
            // because it reads the mode to decide whether to save, and menuIndex goes back to 0
            // after that for the main menu.
            if (raceResult == resultFailed || raceResult == resultFinished || state == statePause)
            {
                state = stateTitle;
                resetRace();
                challengeMode = false;
                menuIndex = 0;
            }
        }
        if (keyCode == -6)
        {
            // Pauses a running race or resumes a paused one; a finished race instead goes on to
            // Submit or Restart.
            if (state == stateRace && raceResult == resultNone || state == statePause)
                setPaused(state == stateRace);
            else
            if (raceResult == resultFailed || raceResult == resultFinished)
            {
                if (recordBeaten && challengeMode)
                {
                    // Sends the ghost of the run just driven with its final time; nothing is sent
                    // when the store returns no bytes.
                    byte[] bs = saveStore.getGhostBytes();
                    if (bs != null)
                    {
                        midlet.submitShadow(menuIndex, bs, finalTime);
                        midlet.connect();
                    }
                } else
                {
                    // Restart keeps menuIndex, so the same track is rebuilt after resetRace; if
                    // that fails the menu is shown.
                    state = stateRace;
                    resetRace();
                    if (!loadTrack())
                        state = stateMenu;
                }
            }else
            if (state == stateMenu)
                if (menuPage == 5 || menuPage == 7 || menuPage == 6)
                {
                    menuPage = 4;
                    helpPageIndex = 0;
                    onlinePageIndex = 0;
                }
                else
                if (menuPage == 3)
                {
                    menuPage = 0;
                    menuIndex = mainOptions;
                }
                else
                if (menuPage == 1)
                {
                    menuPage = 0;
                    menuIndex = mainTraining;
                }
                else
                if (menuPage == 2)
                {
                    menuPage = 0;
                    menuIndex = mainChallenge;
                }
                else
                if (menuPage == 4)
                {
                    menuPage = 0;
                    menuIndex = mainHelp;
                }
                else
                if (menuPage == 8)
                {
                    if (needFinishFirst)
                    {
                        menuPage = 2;
                        needFinishFirst = false;
                    }
                    byte[] bs = saveStore.readRecord(menuIndex);
                    if (bs == null)
                    {
                        needFinishFirst = true;
                    } else
                    {
                        midlet.submitShadow(menuIndex, bs, bestTimes[menuIndex]);
                        midlet.connect();
                        menuPage = 2;
                        needFinishFirst = false;
                    }
                }
        }
        int gameAction = getGameAction(keyCode);
        if (gameAction == FIRE)
        {
            if (state == stateRace && raceResult != resultFinished && raceResult != resultFailed)
            {
                // In a race FIRE only releases the countdown; it has no effect once driving has
                // begun.
                if (countdown.isActive())
                    countdown.setPaused(false);
            }
            else
            if (state == stateTitle)
                state = stateMenu;
            else
            if (state == stateMenu)
                switch (menuPage)
                {
                case 0:
                    switch (menuIndex)
                    {
                    case mainTraining:
                        menuPage = 1;
                        menuIndex = 0;
                        break;

                    case mainChallenge:
                        menuPage = 2;
                        menuIndex = 0;
                        break;

                    case mainOptions:
                        menuPage = 3;
                        menuIndex = 0;
                        break;

                    case mainHelp:
                        menuPage = 4;
                        menuIndex = 0;
                        break;
                    }
                    break;

                case 1:
                    // A closed track sets trackLocked, which makes drawMenu show "(locked)" until
                    // the next key.
                    if (unlockedTracks >= menuIndex)
                    {
                        if (loadTrack())
                            state = stateRace;
                    } else
                    {
                        trackLocked = true;
                    }
                    break;

                case 2:
                    if (unlockedTracks >= menuIndex)
                    {
                        // Opening the prompt clears any earlier "finish first" note.
                        needFinishFirst = false;
                        menuPage = 8;
                    } else
                    {
                        trackLocked = true;
                    }
                    break;

                case 3:
                    switch (menuIndex)
                    {
                    case optionMusic:
                        // Each option change is saved at once through saveOptions.
                        musicOn = !musicOn;
                        // Options are saved at once, together with the current player name and
                        // password.
                        saveStore.saveOptions(musicOn, shadowVisible, playerName, playerPassword);
                        break;

                    case optionReset:
                        // Clears the stored data and reloads scores, which replaces bestTimes and
                        // unlockedTracks with what the store then returns.
                        saveStore.deleteStores();
                        loadScores();
                        scoresReset = true;
                        break;

                    case optionShadow:
                        shadowVisible = !shadowVisible;
                        saveStore.saveOptions(musicOn, shadowVisible, playerName, playerPassword);
                        break;

                    case optionBack:
                        menuPage = 0;
                        menuIndex = mainOptions;
                        break;
                    }
                    break;

                case 4:
                    switch (menuIndex)
                    {
                    case 0:
                        menuPage = 5;
                        break;

                    case 1:
                        menuPage = 6;
                        break;

                    case 2:
                        menuPage = 7;
                        break;

                    case 3:
                        menuPage = 0;
                        menuIndex = mainHelp;
                        break;
                    }
                    break;

                case 5:
                case 6:
                case 7:
                    menuPage = 4;
                    helpPageIndex = 0;
                    onlinePageIndex = 0;
                    break;
                }
        }
        if (gameAction == UP)
        {
            if (state == stateMenu)
            {
                // On list pages the row moves with wraparound: pages 0, 3 and 4 have rows 0 to 3,
                // the track pages rows 0 to 4, so UP on row 0 of a track page gives row 4. Text
                // pages scroll instead, held within their page range.
                if (menuPage < 5)
                    menuIndex--;
                if (menuPage == 0 && menuIndex < 0)
                    menuIndex = 3;
                if ((menuPage == 1 || menuPage == 2) && menuIndex < 0)
                    menuIndex = 4;
                if (menuPage == 3 && menuIndex < 0)
                    menuIndex = 3;
                if (menuPage == 4 && menuIndex < 0)
                    menuIndex = 3;
                if (menuPage == 5 && helpPageIndex > 0)
                    helpPageIndex--;
                if (menuPage == 6 && onlinePageIndex > 0)
                    onlinePageIndex--;
            }
            // Driving keys act once the GO! sequence has reached step 10; keyReleased clears the
            // same flags.
            if (state == stateRace && countdownStep >= 10)
                car.setThrottle(true);
        }
        if (gameAction == DOWN)
        {
            if (state == stateMenu)
            {
                if (menuPage < 5)
                    menuIndex++;
                if (menuPage == 0 && menuIndex > 3)
                    menuIndex = 0;
                if ((menuPage == 1 || menuPage == 2) && menuIndex > 4)
                    menuIndex = 0;
                if (menuPage == 3 && menuIndex > 3)
                    menuIndex = 0;
                if (menuPage == 4 && menuIndex > 3)
                    menuIndex = 0;
                if (menuPage == 5 && helpPageIndex < 4)
                    helpPageIndex++;
                if (menuPage == 6 && onlinePageIndex < 6)
                    onlinePageIndex++;
            }
            if (state == stateRace && countdownStep >= 10)
                car.setBrake(true);
        }
        if (gameAction == LEFT && state == stateRace && countdownStep >= 10)
            car.setTurnLeft(true);
        if (gameAction == RIGHT && state == stateRace && countdownStep >= 10)
            car.setTurnRight(true);
    }

    /**
     * Releasing a key clears only the driving flag set by keyPressed, and only while the race
     * state is current.
     */
    public void keyReleased(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (state == stateRace)
        {
            if (gameAction == UP)
                car.setThrottle(false);
            if (gameAction == DOWN)
                car.setBrake(false);
            if (gameAction == LEFT)
                car.setTurnLeft(false);
            if (gameAction == RIGHT)
                car.setTurnRight(false);
        }
    }
}
