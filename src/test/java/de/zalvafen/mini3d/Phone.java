package de.zalvafen.mini3d;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator's headless mode and reads and drives its screens. */
class Phone {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Mini3DMIDlet midlet;

    static synchronized Mini3DMIDlet start() throws InterruptedException {
        if (midlet == null) {
            new Thread(() -> Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", Mini3DMIDlet.class.getName() }))
                .start();
            shown(RaceCanvas.class);
            midlet = (Mini3DMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Waits for the display to show a screen of that type, which setCurrent does in time. */
    static <T> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 600 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return type.cast(current());
    }

    /** The shown screen; null until the MIDlet has made its display, which is not asked before. */
    static Displayable current() {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        return running == null || MIDletBridge.getMIDletAccess(running).getDisplayAccess() == null
            ? null : Display.getDisplay(running).getCurrent();
    }

    /** The strings that one paint of the canvas draws, joined by "|"; a red one gets a "*". */
    static String text(RaceCanvas canvas) {
        final StringBuilder drawn = new StringBuilder();
        canvas.paint(new Graphics() {
            int color;

            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append(color == 0xFF0000 ? "*|" : "|");
            }

            public void setColor(int rgb) {
                color = rgb;
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return drawn.toString();
    }

    /** Fails unless one paint of the canvas draws the expected strings in a row. */
    static void shows(RaceCanvas canvas, String expected) {
        String drawn = text(canvas);
        if (!drawn.contains(expected)) {
            throw new AssertionError("expected " + expected + " in " + drawn);
        }
    }

    /** The text of n frames 50 ms apart, so that blinking text is caught. */
    static String frames(RaceCanvas canvas, int n) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < n; i++) {
            all.append(text(canvas));
            Thread.sleep(50);
        }
        return all.toString();
    }

    static void press(RaceCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** The texts of a form's items, choices included. */
    static String text(Form form) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                all.append(item.getLabel()).append(((StringItem) item).getText()).append('|');
            }
            if (item instanceof ChoiceGroup) {
                for (int c = 0; c < ((ChoiceGroup) item).size(); c++) {
                    all.append(((ChoiceGroup) item).getString(c)).append('|');
                }
            }
        }
        return all.toString();
    }

    static List<String> commands(Displayable screen) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : commandList(screen)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Chooses the screen's command with that label, as its soft key would. */
    static void choose(MultiplayerScreen screen, String label) throws Exception {
        for (Object command : commandList(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                screen.commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands(screen));
    }

    private static Vector<?> commandList(Displayable screen) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector<?>) method.invoke(screen);
    }

    /** Starts the loaded race and lets "GO!" pass, so that the clock runs and the keys drive. */
    static String go(RaceCanvas canvas) throws InterruptedException {
        press(canvas, FIRE);
        return frames(canvas, 13);
    }

    /** Puts the kart on each remaining checkpoint in turn, as driving there would. */
    static String driveToFinish(RaceCanvas canvas) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        while (canvas.course.getExtraCheckpoint() != null) {
            canvas.car.setPosition(canvas.course.getCurrentCheckpoint().getLocation());
            all.append(frames(canvas, 5));
        }
        return all.append(frames(canvas, 2)).toString();
    }
}
