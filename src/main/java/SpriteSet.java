import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One animated set: /<name>.png holds the frames side by side, each as wide as the image is high.
public class SpriteSet {

    // The set being loaded.
    public static SpriteSet pendingSet;

    public Image[] frames;
    public int frameIndex;
    public boolean ready;

    public static void load(int id) {
        SpriteSet set = GameCanvasBase.spriteSets[id];
        pendingSet = set;
        try {
            Image strip = Image.createImage("/" + GameCanvasBase.resourceNames[id] + ".png");
            int size = strip.getHeight();
            set.frames = new Image[strip.getWidth() / size];
            for (int i = 0; i < set.frames.length; i++) {
                set.frames[i] = Image.createImage(strip, i * size, 0, size, size, 0);
            }
        } catch (Exception e) {
            set.frames = new Image[0];
        }
        set.ready = true;
    }

    public void unload() {
        frames = null;
        ready = false;
    }

    // The frame, or the empty image while the set or the frame is missing.
    public Image getImage(int frame) {
        if (!ready || frame < 0 || frame >= frames.length) {
            return GameMidlet.emptyImage;
        }
        return frames[frame];
    }

    public int width(int frame) {
        return getImage(frame).getWidth();
    }

    public int height(int frame) {
        return getImage(frame).getHeight();
    }

    // transform is a Sprite.TRANS_ value, anchor a Graphics anchor.
    public void draw(Graphics g, int x, int y, int anchor, int transform, int frame) {
        Image image = getImage(frame);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
