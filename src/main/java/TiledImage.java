/*
 * Holds an image and a table of source rectangles; draw copies the chosen rectangle,
 * untransformed, to the anchor point. load gives a single tile covering the whole image, while
 * split reuses another TiledImage's image under a new table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into tiles of {x, y, w, h}.
public class TiledImage {

    public Image image;
    private int[][] tiles;

    // /<name>.png as one tile; the empty image when the file is missing.
    public static TiledImage load(String name) {
        TiledImage tiled = new TiledImage();
        try {
            tiled.image = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            tiled.image = GameMidlet.emptyImage;
        }
        // The tile is built after the image is set, so it spans the loaded image or the 1x1 empty
        // one.
        tiled.tiles = new int[][] { { 0, 0, tiled.width(), tiled.height() } };
        return tiled;
    }

    public static TiledImage split(TiledImage source, int[][] rects) {
        TiledImage tiled = new TiledImage();
        tiled.image = source.image;
        // The rects array is stored as given, so later changes to it show in draw and tileHeight.
        tiled.tiles = rects;
        return tiled;
    }

    public void draw(Graphics g, int x, int y, int anchor, int tile) {
        int[] r = tiles[tile];
        g.drawRegion(image, r[0], r[1], r[2], r[3], 0, x, y, anchor);
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public int tileHeight(int tile) {
        return tiles[tile][3];
    }
}
