package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persistent storage helper for ghost recordings, options and score data.
 */
class SaveStore {
    // Ghost recording state.
    private Vector3D lastPosition = null;
    /**
     * The heading of the last recorded frame. recordedTurn holds the change of heading read by the
     * most recent readGhostFrame(), not an absolute heading.
     */
    private int lastHeading = 0;
    private int recordedTurn = 0;

    // Options/scores state.
    private boolean musicOn = true;
    private boolean shadowOn = true;
    private String playerName = "";
    private String playerPassword = "";
    /**
     * Always read and written as scores.length ints, so this length sets the stored record size.
     */
    private int[] scores = new int[5];
    private int unlockedTracks = 0;

    // Serialization buffers for ghost data.
    private ByteArrayOutputStream ghostBuffer = new ByteArrayOutputStream();
    private DataOutputStream ghostWriter = new DataOutputStream(ghostBuffer);

    // Serialization buffers for options.
    private ByteArrayOutputStream optionsBuffer = new ByteArrayOutputStream();
    private DataOutputStream optionsWriter = new DataOutputStream(optionsBuffer);

    // Serialization buffers for scores.
    private ByteArrayOutputStream scoresBuffer = new ByteArrayOutputStream();
    private DataOutputStream scoresWriter = new DataOutputStream(scoresBuffer);

    // Deserialization streams for ghost/options/scores.
    private ByteArrayInputStream ghostInput;
    private DataInputStream ghostReader;
    private ByteArrayInputStream optionsInput;
    private DataInputStream optionsReader;
    private ByteArrayInputStream scoresInput;
    private DataInputStream scoresReader;

    private String lastError = "";

    /** Resets all in-memory recording buffers and timing state. */
    public void reset() {
        // Recording needs fresh buffers here, because the save methods close the writers and
        // buffers in their finally blocks.
        ghostBuffer = new ByteArrayOutputStream();
        ghostWriter = new DataOutputStream(ghostBuffer);
        scoresBuffer = new ByteArrayOutputStream();
        scoresWriter = new DataOutputStream(scoresBuffer);
        lastPosition = null;
        lastHeading = 0;
        recordedTurn = 0;
    }

    /** Returns whether the music plays. */
    public boolean getMusicOn() {
        return musicOn;
    }

    /** Returns whether the shadow kart is shown. */
    public boolean getShadowOn() {
        return shadowOn;
    }

    /** Returns the last stored player name. */
    public String getPlayerName() {
        return playerName;
    }

    /** Returns the last stored player password. */
    public String getPlayerPassword() {
        return playerPassword;
    }

    /** Opens a ghost stream from raw bytes for frame-by-frame reads. */
    public boolean openGhostInput(byte[] data) {
        try {
            try {
                // Cleared first, so a failed open leaves no reader rather than the previous one.
                ghostInput = null;
                ghostReader = null;
                ghostInput = new ByteArrayInputStream(data);
                ghostReader = new DataInputStream(ghostInput);
            } catch (Exception e) {
                return false;
            }
        } catch (Throwable t) {
            // Ignored.
        }
        // Also reached when the inner catch does not apply; only an Exception in the inner block
        // gives false.
        return true;
    }

    /** Reads a record by logical index and returns null on failure. */
    public byte[] readRecord(int recordIndex) {
        RecordStore ghostStore = null;
        byte[] ghostRecord = null;
        try {
            try {
                ghostStore = RecordStore.openRecordStore("Ghost", false);
                // RMS record IDs start at 1, so logical slot 0 is record 1. Returns null if the
                // store or the record is missing.
                ghostRecord = ghostStore.getRecord(recordIndex + 1);
            } catch (RecordStoreException e) {
                // No stored record for this index.
            }
        } finally {
            if (ghostStore != null) {
                try {
                    ghostStore.closeRecordStore();
                } catch (Exception ignored2) {
                }
            }
        }
        return ghostRecord;
    }

    /** Returns the serialized ghost buffer as a byte array. */
    public byte[] getGhostBytes() {
        return ghostBuffer.toByteArray();
    }

    /** Records a single ghost frame with delta position and heading. */
    public void recordFrame(Vector3D position, int heading) {
        // On the first frame the previous position and heading are set to the current ones, so the
        // first stored frame is all zero.
        if (lastPosition == null) {
            lastPosition = new Vector3D(position);
            lastHeading = heading;
        }
        // Only x and y of the delta are stored; z is dropped.
        Vector3D delta = TimeFormat.subtract(position, lastPosition);
        lastPosition = new Vector3D(position);

        int turn = heading - lastHeading;
        lastHeading = heading;

        try {
            // Each frame is three shorts, 6 bytes. writeShort keeps the low 16 bits, so deltas
            // outside -32768..32767 wrap. For example, a turn of 40000 is read back as -25536.
            ghostWriter.writeShort(delta.x);
            ghostWriter.writeShort(delta.y);
            ghostWriter.writeShort(turn);
        } catch (Exception ignored) {
            // Ignore write failures.
        }
    }

    /** Reads a single ghost frame from the input stream. */
    public Vector3D readGhostFrame() {
        // On end of data or a read error, fields not yet read stay 0 and recordedTurn keeps its
        // previous value.
        Vector3D frame = new Vector3D();
        try {
            frame.x = ghostReader.readShort();
            frame.y = ghostReader.readShort();
            recordedTurn = ghostReader.readShort();
        } catch (Exception e) {
            lastError = e.getMessage();
        }
        return frame;
    }

    /** Returns the change of heading of the last read frame. */
    public int getRecordedTurn() {
        return recordedTurn;
    }

    /** Saves the current ghost buffer to a slot index (0-based). */
    public void saveGhost(int index) {
        RecordStore ghostStore = null;
        try {
            try {
                byte[] ghostData = ghostBuffer.toByteArray();
                ghostStore = RecordStore.openRecordStore("Ghost", false);
                // Updates the existing slot. If the store or record ID does not exist, the
                // RecordStoreException falls through to the add path below.
                ghostStore.setRecord(index + 1, ghostData, 0, ghostData.length);
            } catch (RecordStoreException e) {
                try {
                    byte[] ghostData = ghostBuffer.toByteArray();
                    // The store stays open when only the record was missing, so it is opened
                    // again only when it was not there.
                    if (ghostStore == null)
                        ghostStore = RecordStore.openRecordStore("Ghost", true);
                    // addRecord appends under the next free ID, not index + 1. Slots must
                    // therefore first be created in ascending order so later reads of index + 1
                    // find them.
                    ghostStore.addRecord(ghostData, 0, ghostData.length);
                } catch (RecordStoreException e2) {
                    // Ignore: failed to save ghost data.
                }
            }
        } finally {
            try {
                // Closing here is why reset() must run before the next recording.
                ghostWriter.close();
                ghostBuffer.close();
                if (ghostStore != null) {
                    ghostStore.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Loads a ghost recording from a slot index (0-based). */
    public boolean loadGhost(int index) {
        RecordStore ghostStore = null;
        byte[] ghostData = null;
        try {
            try {
                ghostStore = RecordStore.openRecordStore("Ghost", false);
                // getRecord returns null for a record with no data. The stream constructor then
                // throws, the Throwable catch takes it, and the method returns false.
                ghostData = ghostStore.getRecord(index + 1);
                ghostInput = new ByteArrayInputStream(ghostData);
                ghostReader = new DataInputStream(ghostInput);
            } catch (RecordStoreException e) {
                // Ignore missing/bad record store.
            }
        } catch (Throwable t) {
            // Ignored.
        }
        if (ghostStore != null) {
            try {
                ghostStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        // True only when the store opened and the record held data.
        return ghostStore != null && ghostData != null;
    }

    /** Saves user options and flushes them to local storage. */
    public void saveOptions(boolean music, boolean shadow, String name, String password) {
        // The in-memory values change even if persisting below fails.
        musicOn = music;
        shadowOn = shadow;
        playerName = name;
        playerPassword = password;
        try {
            // A fresh buffer each time, because writeOptions() closes the previous one.
            optionsBuffer = new ByteArrayOutputStream();
            optionsWriter = new DataOutputStream(optionsBuffer);
            optionsWriter.writeBoolean(music);
            optionsWriter.writeBoolean(shadow);
            optionsWriter.writeUTF(name);
            optionsWriter.writeUTF(password);
        } catch (Exception e) {
            lastError = e.getMessage();
        }
        writeOptions();
    }

    /** Updates only name and password while preserving the music and shadow settings. */
    public void saveNameAndPassword(String name, String password) {
        // Defers to saveOptions to keep serialized data in sync.
        saveOptions(musicOn, shadowOn, name, password);
    }

    /** Writes the options buffer to the RMS store. */
    public void writeOptions() {
        RecordStore optionsStore = null;
        try {
            try {
                byte[] optionsData = optionsBuffer.toByteArray();
                optionsStore = RecordStore.openRecordStore("Options", false);
                // Options always live in record 1. On the first save the store is missing, so the
                // add path below creates it, and the first added record gets ID 1.
                optionsStore.setRecord(1, optionsData, 0, optionsData.length);
            } catch (RecordStoreException e) {
                try {
                    byte[] optionsData = optionsBuffer.toByteArray();
                    optionsStore = RecordStore.openRecordStore("Options", true);
                    optionsStore.addRecord(optionsData, 0, optionsData.length);
                } catch (RecordStoreException e2) {
                    // Ignore: failed to save options.
                }
            }
        } finally {
            try {
                optionsWriter.close();
                optionsBuffer.close();
                if (optionsStore != null) {
                    optionsStore.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Returns cached high scores. */
    public int[] getScores() {
        return scores;
    }

    /** Returns the stored number of unlocked tracks. */
    public int getUnlockedTracks() {
        return unlockedTracks;
    }

    /** Loads options from RMS into memory. */
    public void loadOptions() {
        RecordStore optionsStore = null;
        try {
            optionsStore = RecordStore.openRecordStore("Options", false);
            // On any failure the fields keep their earlier values, or the ones already read if the
            // failure came partway through the record.
            byte[] optionsData = optionsStore.getRecord(1);
            optionsInput = new ByteArrayInputStream(optionsData);
            optionsReader = new DataInputStream(optionsInput);
            musicOn = optionsReader.readBoolean();
            shadowOn = optionsReader.readBoolean();
            playerName = optionsReader.readUTF();
            playerPassword = optionsReader.readUTF();
        } catch (Exception e) {
            lastError = e.getMessage();
        } finally {
            if (optionsStore != null) {
                try {
                    optionsStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Stores scores with the number of unlocked tracks and persists them. */
    public void setScores(int[] newScores, int unlocked) {
        // Keeps the caller's array itself, not a copy, so loadScores() later overwrites that array
        // in place.
        scores = newScores;
        unlockedTracks = unlocked;
        try {
            scoresBuffer.reset();
            scoresWriter = new DataOutputStream(scoresBuffer);
            // Only the low 8 bits are stored and readByte sign-extends them, so counts round-trip
            // only in -128..127. For example, 200 loads back as -56.
            scoresWriter.writeByte(unlocked);
            for (int i = 0; i < newScores.length; i++) {
                scoresWriter.writeInt(newScores[i]);
            }
        } catch (Exception e) {
            lastError = e.getMessage();
        }
        writeScores();
    }

    /** Writes the scores buffer to the RMS store. */
    public void writeScores() {
        RecordStore scoreStore = null;
        try {
            try {
                byte[] scoreData = scoresBuffer.toByteArray();
                scoreStore = RecordStore.openRecordStore("Scores", false);
                // Scores always live in record 1, created through the add path on the first save.
                scoreStore.setRecord(1, scoreData, 0, scoreData.length);
            } catch (RecordStoreException e) {
                try {
                    byte[] scoreData = scoresBuffer.toByteArray();
                    scoreStore = RecordStore.openRecordStore("Scores", true);
                    scoreStore.addRecord(scoreData, 0, scoreData.length);
                } catch (RecordStoreException e2) {
                    // Ignore: failed to save scores.
                }
            }
        } finally {
            try {
                scoresWriter.close();
                scoresBuffer.close();
                if (scoreStore != null) {
                    scoreStore.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Loads scores from RMS into memory or resets to zero defaults. */
    public void loadScores() {
        RecordStore scoreStore = null;
        // Zeroed first, so a missing store or a short record leaves the unread entries at 0.
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }
        unlockedTracks = 0;
        try {
            scoreStore = RecordStore.openRecordStore("Scores", false);
            byte[] scoreData = scoreStore.getRecord(1);
            scoresInput = new ByteArrayInputStream(scoreData);
            scoresReader = new DataInputStream(scoresInput);
            unlockedTracks = scoresReader.readByte();
            for (int i = 0; i < scores.length; i++) {
                // Reads scores.length ints. If the stored record holds fewer, the read hits end of
                // data and the rest stay 0.
                scores[i] = scoresReader.readInt();
            }
        } catch (Exception e) {
            lastError = e.getMessage();
        } finally {
            if (scoreStore != null) {
                try {
                    scoreStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Deletes known record stores, ignoring unrelated entries. */
    public void deleteStores() {
        // listRecordStores returns null when the suite owns no stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return;
        }
        for (int i = 0; i < stores.length; i++) {
            // Only Ghost and Scores are deleted; Options survives, so settings outlive a data
            // wipe.
            if (stores[i].compareTo("Ghost") == 0) {
                try {
                    RecordStore.deleteRecordStore("Ghost");
                } catch (Exception e) {
                    lastError = e.getMessage();
                }
            }
            if (stores[i].compareTo("Scores") == 0) {
                try {
                    RecordStore.deleteRecordStore("Scores");
                } catch (Exception e) {
                    lastError = e.getMessage();
                }
            }
        }
    }
}
