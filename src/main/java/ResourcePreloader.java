// Creates the empty slots of every sprite set and tiled image before anything loads.
public class ResourcePreloader {

    public ResourcePreloader() {
        GameCanvasBase.spriteSets = new SpriteSet[GameCanvasBase.resourceNames.length];
        for (int i = 0; i < GameCanvasBase.spriteSets.length; i++) {
            GameCanvasBase.spriteSets[i] = new SpriteSet();
        }
        GameCanvasBase.tiledImages = new TiledImage[4];
        for (int i = 0; i < GameCanvasBase.tiledImages.length; i++) {
            GameCanvasBase.tiledImages[i] = TiledImage.load("");
        }
    }
}
