/*
 * Runs the MIDlet. The constructor builds the canvas and the GameScreen engine thread, shows the
 * canvas, and then calls launch, which reads settings and asks the engine to build its forms.
 * Scores and settings live in one 300-byte array, saveData, which ensureData fills lazily from
 * record 1 of a record store. persist writes that whole array back after every writeInt or
 * writeByte. Offsets 2, 6 and 10 hold per-game records, offset 14 holds their sum, and bytes 241
 * and 242 hold settings. Music uses one static Player, which playTrack rebuilds from a MIDI
 * resource read fully into memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class App extends MIDlet {
    public static App instance; // объект игры
    public static boolean soundOn = true; // вкл/выкл звук
    /**
     * Null until ensureData first runs, so every accessor calls ensureData before indexing, and
     * persist skips writing while it is still null.
     */
    public static byte[] saveData = null; // сохраняемые данные: рекорды и настройки

    private RecordStore recordStore = null;  // хранилище рекордов

    static GameScreen  engine;                    // главный экран
    Display            display;

    /**
     * Indexed by the code passed to playTrack, so valid codes are 0 to 6.
     */
    static final String[] midiFiles = { "intro.mid","fon_1.mid","fon_2.mid","jingle_1.mid", "sound_menu.mid", "sound_true.mid","sound_false.mid" };
    public static int currentTrack;
    /**
     * Shared by all calls; stopTrack closes the player but keeps the reference, which playTrack
     * then reads as CLOSED.
     */
    private static Player player;

    public App()
    {
        instance = this;            // объект игры
        SolitaireScreen.log("App0");

        // Must run before setCurrent below, because the GameCanvas constructor stores itself in
        // GameCanvas.instance and reads the full-screen height.
        new GameCanvas();           // объект экрана
        display     = Display.getDisplay(this);

        engine      = new GameScreen( this );
        // The engine runs on its own thread from here on, before launch has created its forms.
        new Thread( engine ).start();
        GameCanvas.screen = engine;
        display.setCurrent(GameCanvas.instance );
        // launch reads saveData, so the record store is opened during construction and not in
        // startApp.
        this.launch();
    }

    public final void startApp()
    {
        // Only requests a redraw when the platform starts or resumes the MIDlet; all setup happens
        // in the constructor.
        GameScreen.needsRedraw = true;
    }
    public final void pauseApp(){}

    public final void destroyApp( boolean unconditional )
    {
        // Stops music first and then closes the store; failures there are ignored, so exitApp
        // still reaches notifyDestroyed.
        stopTrack();
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            // intentional no-op
        }
    }

    public final void exitApp(){ destroyApp(true); notifyDestroyed(); }
    public final void launch()
    {
        SolitaireScreen.log("doLaunch ");
        ensureData();
        // байт 241: 0 — звук включён
        soundOn = saveData[241] == 0;
        engine.requestState( 3 );
        SolitaireScreen.log("doLaunch2 ");
        engine.createForms();
        SolitaireScreen.log("doLaunch3 ");
        engine.createEngine();
        SolitaireScreen.log("doLaunch4 ");
    }

    public final Image loadImage( int idx )
    {
        Image result;
        try {
            // Images are looked up by number as /idx.png at the JAR root; a missing or unreadable
            // file gives null instead of an exception, so callers must check for null.
            result = Image.createImage( "/" + idx + ".png" );
        }
        catch (Exception ex) {
            result = null;
        }
        return result;
    }
    // четыре рекорда по 4 байта (big-endian), начиная со смещения 2
    public final int[] readValues()
    {
        int[] result = new int[4];
        ensureData();
        int index = 2;
        int i = 0;
        while (i < 4) {
          // toUnsigned undoes sign extension of each byte, so bytes 0, 0, 1, 0xFF give 256 + 255 =
          // 511; without it the last byte would add -1 and give 255.
          result[i] = (toUnsigned(saveData[index]) << 24) + (toUnsigned(saveData[index + 1]) << 16) + (toUnsigned(saveData[index + 2]) << 8) + toUnsigned(saveData[index + 3]);
          index += 4;
          ++i;
        }
        return result;
    }

    public final void writeInt( int value, int offset )
    {
        ensureData();
        // Big-endian, the same order readValues decodes; each call rewrites the whole record
        // through persist.
        saveData[offset] = (byte)((value >> 24) & 0xFF);
        saveData[offset + 1] = (byte)((value >> 16) & 0xFF);
        saveData[offset + 2] = (byte)((value >>  8) & 0xFF);
        saveData[offset + 3] = (byte)(value & 0xFF);
        persist();
    }

    public final void writeByte( byte value, int index )
    {
        ensureData();
        saveData[index] = value;
        persist();
    }
    public final byte readByte( int index )
    {
        ensureData();
        return saveData[index];
    }

    // сохраняет новый рекорд игры и пересчитывает общую сумму (смещение 14)
    public final boolean updateRanking( int newRecord, int gameIndex )
    {
        // Only games 0 to 2 are summed; the fourth stored value is their total, not a game.
        int[] values = readValues();
        boolean newMax = false;
        int sum = 0;
        for (int i = 0; i < 3; ++i) {
            if (gameIndex == i) {
                // Example: stored values 10, 20, 30, 60, gameIndex 1 and newRecord 25. 25 is
                // written at offset 6, the sum 10 + 25 + 30 = 65 is written at offset 14, and the
                // method returns true. With newRecord 15 nothing is written and the partial sum is
                // dropped.
                if (newRecord > values[gameIndex]) {
                    newMax = true;
                    sum += newRecord;
                    writeInt(newRecord, 4 * gameIndex + 2);
                }
            }
            else {
                sum += values[i];
            }
        }
        if (newMax) { writeInt(sum, 14); }
        return newMax;
    }
    public final String describeRanking()
    {
        String str = "";
        int[] ranking = readValues();
        for (int i = 0; i < 4; ++i) {
          // Each entry adds one title line and one value line, both ended by a newline.
          str = str + GameStrings.gameTitles[i] + "\n" + ranking[i] + "\n";
        }
        return str;
    }
    public static final int toUnsigned(int i)
    {
        // Maps a sign-extended byte in -128..-1 to 128..255; non-negative values pass through.
        if (i < 0) { i += 256; }
        return i;
    }
    public final byte[] ensureData()
    {
        if (saveData == null) {
          // A new buffer is all zeros, and it stays that way if the store cannot be opened or its
          // record has the wrong length.
          saveData = new byte[300];
          loadFromStore();
        }
        return saveData;
    }

    public final void persist()
    {
        // Skips saving while no buffer exists.
        if (saveData == null) {
            return;
        }

        saveToStore();
    }

    public static final byte[] readResource( String fileName ) throws Exception
    {
        // Resource paths are made absolute, so getResourceAsStream looks at the JAR root and not
        // the class's package.
        if (fileName.charAt(0) != '/') {
            fileName = '/' + fileName;
        }

        // Relies on instance, so this works only after the App constructor has run.
        InputStream input = instance.getClass().getResourceAsStream(fileName);
        int read = 0;
        byte[] chunk = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Loops until read returns -1; a zero-length read simply repeats.
        while (read >= 0) {
            read = input.read(chunk, 0, chunk.length);
            if (read > 0) {
                bytes.write(chunk, 0, read);
            }
        }
        input.close();
        return bytes.toByteArray();
    }

    public static final void playTrack( int code )
    {
        if (!soundOn) {
            return;
        }

        try {
            // A state of REALIZED or less means the player is not prefetched or is already
            // closed, so a new player is built. The same track that is already started is left
            // alone.
            if (currentTrack != code || player == null || player.getState() <= Player.REALIZED) {
                stopTrack();
                // The whole MIDI file is buffered before the player is created, and currentTrack
                // changes only after start succeeds.
                player = Manager.createPlayer(new ByteArrayInputStream(readResource(midiFiles[code])), "audio/midi");
                player.realize();
                player.start();
                currentTrack = code;
            }
            else if (player.getState() != Player.STARTED) {
                // тот же трек уже подготовлен, но не играет — перезапуск
                player.start();
            }
        }
        catch (Exception ex) {
            // intentional no-op
        }
    }

    public static final void stopTrack()
    {
        if (player != null) {
            try {
                // close releases the player's resources; the reference stays so that playTrack can
                // check its state.
                player.stop();
                player.close();
            }
            catch (Exception ex) {
                // intentional no-op
            }
        }
    }

    public static final void setScreen( BaseScreen screen )
    {
        // Makes the given screen the one GameCanvas paints and sends keys to, then asks it to
        // repaint.
        GameCanvas.screen = screen;
        GameCanvas.screen.repaint();
    }

    public final void loadFromStore()
    {
        if (recordStore == null) {
            try {
                // Opens the store under this fixed name, creating it if absent; if that fails,
                // saveData keeps its zero defaults and saveToStore does nothing.
                recordStore = RecordStore.openRecordStore("3 пасьянса", true);
            }
            catch (Exception ex) {
                recordStore = null;
            }
        }

        if (recordStore == null) {
            return;
        }

        try {
            if (recordStore.getNumRecords() == 0) {
                // An empty store is seeded with the current buffer, so record 1 exists for later
                // setRecord calls.
                saveToStore();
            }
            else {
                byte[] record = recordStore.getRecord(1);
                // A record of any other length is ignored and the zero defaults are kept.
                if (record != null && record.length == 300) {
                    for (int i = 0; i < record.length; ++i) {
                        saveData[i] = record[i];
                    }
                }
            }
        }
        catch (Exception ex) {
            // intentional no-op
        }
    }

    public final void saveToStore()
    {
        if (recordStore == null) {
            return;
        }

        try {
            if (saveData == null) {
                return;
            }

            // The buffer lives in record 1, the first ID a record store hands out, and later saves
            // overwrite it in place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            else {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
        }
        catch (RecordStoreException ex) {
            // intentional no-op
        }
    }


}
