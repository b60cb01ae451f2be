import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it runs the game canvas on a thread of its own.
public class GameMidlet extends MIDlet {

    public static GameMidlet midlet;
    // Drawn in place of missing art: one transparent pixel.
    public static Image emptyImage;

    public InchvilleGame game;

    protected void startApp() {
        if (game != null) {
            return;
        }
        midlet = this;
        emptyImage = Image.createRGBImage(new int[1], 1, 1, true);
        game = new InchvilleGame();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // The bytes of a resource in the jar.
    public static byte[] loadResource(String name) throws IOException {
        InputStream in = GameMidlet.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
