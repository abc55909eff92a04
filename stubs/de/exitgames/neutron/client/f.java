// Stand-in for the Neutron client library and its highscore server: users and boards live in
// memory while the program runs, each board ordered by time, lowest first.
package de.exitgames.neutron.client;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class f {

    private static final Hashtable passwords = new Hashtable();
    private static final Hashtable boards = new Hashtable();
    private static int nextId = 1;

    public String m;
    private String user;
    private Vector board;

    /** One stored shadow on a board. */
    private static class Entry {
        final String id;
        final String user;
        final long score;
        final byte[] data;

        Entry(String id, String user, long score, byte[] data) {
            this.id = id;
            this.user = user;
            this.score = score;
            this.data = data;
        }
    }

    public f(MIDlet midlet, String appId, String gameName, String gameId) {
    }

    /** Logs in. */
    public void a(String user, String password) throws d {
        if (!passwords.containsKey(user)) {
            throw new d(101, "unknown user " + user);
        }
        if (!passwords.get(user).equals(password)) {
            throw new d(103, "wrong password");
        }
        this.user = user;
    }

    /** Registers and logs in. */
    public void b(String user, String password) throws d {
        if (passwords.containsKey(user)) {
            throw new d(102, "name taken: " + user);
        }
        passwords.put(user, password);
        this.user = user;
    }

    /** Logs out. */
    public void c() throws d {
        loggedInUser();
        user = null;
    }

    /** Picks the highscore board. */
    public void b(String serverId) throws d {
        board = (Vector) boards.get(serverId);
        if (board == null) {
            board = new Vector();
            boards.put(serverId, board);
        }
    }

    /** Stores the user's shadow with its time, in place of the user's earlier one. */
    public void a(long score, byte[] data) throws d {
        String name = loggedInUser();
        int at = rankOf(name);
        if (at >= 0) {
            board.removeElementAt(at);
        }
        int rank = 0;
        while (rank < board.size() && ((Entry) board.elementAt(rank)).score <= score) {
            rank++;
        }
        board.insertElementAt(new Entry(String.valueOf(nextId++), name, score, data), rank);
    }

    /** Lists count entries from rank start, the first being 1. */
    public String[] a(int start, int count, String format, String order, int x) throws d {
        loggedInUser();
        return list(start - 1, count, format);
    }

    /** Lists count entries from the user's rank plus offset. */
    public String[] a(String user, int offset, int count, String format, String order, int x)
        throws d {
        loggedInUser();
        int at = rankOf(user);
        if (at < 0) {
            throw new d(114, "no entry for " + user);
        }
        return list(Math.max(0, at + offset), count, format);
    }

    /** Returns the data of a shadow on the board. */
    public byte[] a(String id) throws d {
        loggedInUser();
        for (int i = 0; i < board().size(); i++) {
            Entry entry = (Entry) board.elementAt(i);
            if (entry.id.equals(id)) {
                return entry.data;
            }
        }
        throw new d(110, "unknown id " + id);
    }

    private String loggedInUser() throws d {
        if (user == null) {
            throw new d(104, "not logged in");
        }
        return user;
    }

    private Vector board() throws d {
        if (board == null) {
            throw new d(111, "no board chosen");
        }
        return board;
    }

    private int rankOf(String name) throws d {
        for (int i = 0; i < board().size(); i++) {
            if (((Entry) board.elementAt(i)).user.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the entries from index first with the template ({i} id, {p,2} rank in two digits,
     * {u} user, {s} score), joins them with "$$" and splits the whole at "$$".
     */
    private String[] list(int first, int count, String format) throws d {
        int end = Math.min(board().size(), first + count);
        if (first >= end) {
            throw new d(60, "no entries");
        }
        Vector parts = new Vector();
        for (int i = first; i < end; i++) {
            Entry entry = (Entry) board.elementAt(i);
            String rank = (i + 1 < 10 ? "0" : "") + (i + 1);
            String text = replace(replace(replace(replace(format, "{i}", entry.id), "{p,2}", rank),
                "{u}", entry.user), "{s}", String.valueOf(entry.score));
            for (int from = 0, to; from <= text.length(); from = to + 2) {
                to = text.indexOf("$$", from);
                if (to < 0) {
                    to = text.length();
                }
                parts.addElement(text.substring(from, to));
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String replace(String text, String key, String value) {
        int at = text.indexOf(key);
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + key.length());
    }
}
