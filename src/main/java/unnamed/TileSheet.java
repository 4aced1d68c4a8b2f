/*
 * Cuts one image resource into equal tiles, row by row and left to right, and keeps them in images
 * so that getTile(n) returns tile n; tileWidth and tileHeight record the size used.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSheet {
    public Vector images = new Vector();
    public int tileWidth = 0;
    public int tileHeight = 0;

    public final Image getTile(int number) {
        return (Image)images.elementAt(number);
    }

    // -1 for a size means the sheet height.
    public final void load(String imagePath, int argWidth, int argHeight) throws IOException
    {
        int x, y;
	Image sheet = Image.createImage(imagePath);
        Image tile, thumb;
        int sheetHeight = sheet.getHeight();
        int sheetWidth = sheet.getWidth();
        int usedWidth, usedHeight;

        if (argWidth == -1)
            usedWidth = sheetHeight;
        else
            usedWidth = argWidth;

        if (argHeight == -1)
            usedHeight = sheetHeight;
        else
            usedHeight = argHeight;
        
        
        tileWidth = usedWidth;
        tileHeight = usedHeight;

        // Tiles are appended after any from an earlier load. A 64x32 sheet cut 16 wide with height
        // -1 gives 4 tiles, numbered 0 to 3. The sheet's sizes should be whole multiples of the
        // tile size, since createImage rejects a region past the edge.
        for (y = 0; y < sheetHeight; y+=usedHeight)
            for (x = 0;
                 x < sheetWidth;
                 x+=usedWidth)
            {
		tile = Image.createImage(sheet, x, y,
                                         usedWidth, usedHeight, 
                                         Sprite.TRANS_NONE);
                thumb = Image.createImage(Image.createImage(tile));
                images.addElement(thumb);
            }

    }
}
