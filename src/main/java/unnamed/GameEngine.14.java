package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map, scene, string and animation state live in static fields, so all instances share them.
 */
public final class GameEngine extends Canvas implements Runnable {

    public static Font font = Font.getFont(0, 0, 8);
    public static Font altFont;
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public Main game;
    public static boolean soundEnabled;
    public static Vector itemList;
    public static Vector entityList;
    public static int gameState;
    public Graphics g;
    public static int frameCounter;
    public int menuIndex;
    public int menuOffset;
    public int menuCount;
    public static int cameraX;
    public static int cameraY;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean useMapBuffer;
    /**
     * Indexed [layer][row][column]. Layers 0 and 1 are the base map and layer 2 the overlay; layer
     * 3 is looked up by iso or grid position.
     */
    public static short[][][] map;
    public static Image[] tilesImage;
    /**
     * Tiles per row in each layer's tile image.
     */
    public static byte[] tilew;
    public static boolean mapBufferDirty;
    public static Image mapBuffer;
    public static Graphics mapBufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int tileWidth;
    public static int tileHeight;
    public static int isoOffsetX;
    public static int isoOffsetY;
    public static int bufferRows;
    public static int bufferCols;
    public static int bufStartCol;
    public static int bufEndCol;
    public static int bufStartRow;
    public static int bufEndRow;
    public static int isoRows;
    public static int isoCols;
    public static int isoTileWidth;
    public static int isoTileHeight;
    public static Random r;
    public static String[] keys;
    public static byte[] resd;
    public static int meh;
    public static byte[] sceneBytes;
    public static int sceneEntryCount;
    public static int sceneShortCount;
    public static short[] sceneShorts;
    public static int[] sceneEntryOffsets;
    public static short[] entryBounds;
    public static short[] entryAltBounds;
    public static int groupCount;
    public static short[] groupIds;
    public static short[] groupSizes;
    public static short[][] groupMemberIds;
    public static byte[][][] animations;
    public static Image[] flash;
    public static SpriteSheet[] animationCache;
    public static int animationCount;
    public static int[] housesLinks;
    public static short[] frameIndex;
    public static int indexer;
    public static byte[] indexes;
    public static int indexCount;
    public Dialog dialog;

    private void paintMap() {
        if (tilesImage == null) {
            return;
        }
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int xc = cameraX;
        int yc = cameraY;
        if (yc == -1) {
            yc = 0;
        }
        if (xc == -1) {
            xc = 0;
        }
        int sx = xc >> tileShiftX;
        int ex = xc + 240 >> tileShiftX;
        // The start row divides while the other bounds shift. Both agree only while tileHeight is
        // 1 << tileShiftY.
        int sy = yc / tileHeight;
        int ey = yc + 320 >> tileShiftY;
        if (sy < 0) {
            sy = 0;
        }
        if (ey >= mapRows) {
            ey = mapRows - 1;
        }
        if (sx < 0) {
            sx = 0;
        }
        if (ex >= mapCols) {
            ex = mapCols - 1;
        }

        if (useMapBuffer) {
            // only the tiles that scrolled into view are redrawn into the buffer
            if (mapBufferDirty) {
                bufStartCol = sx;
                bufEndCol = ex;
                bufStartRow = sy;
                bufEndRow = ey;
                // Cells already in the buffer are not redrawn, so a change to map content shows
                // only after mapBufferDirty is set.
                drawTileLayers(mapBufferGraphics, bufStartCol, bufStartRow, bufEndCol, bufEndRow, true, 0, 0);
                mapBufferDirty = false;
            } else {
                if (sx != bufStartCol || ex != bufEndCol) {
                    if (ex > bufEndCol) {
                        // Only the newly exposed side is drawn: columns past the old end when the
                        // view moved right, otherwise those before the old start.
                        drawTileLayers(mapBufferGraphics, bufEndCol + 1, sy, ex, ey, true, 0, 0);
                    } else {
                        drawTileLayers(mapBufferGraphics, sx, sy, bufStartCol - 1, ey, true, 0, 0);
                    }
                    bufStartCol = sx;
                    bufEndCol = ex;
                }
                if (sy != bufStartRow || ey != bufEndRow) {
                    if (ey > bufEndRow) {
                        drawTileLayers(mapBufferGraphics, sx, bufEndRow + 1, ex, ey, true, 0, 0);
                    } else {
                        drawTileLayers(mapBufferGraphics, sx, sy, ex, bufStartRow - 1, true, 0, 0);
                    }
                    bufStartRow = sy;
                    bufEndRow = ey;
                }
            }
            // the buffer wraps around, so the visible area may be split into up to four pieces
            int srcX = xc % bufferWidth;
            int srcY = yc % bufferHeight;
            // The screen strip crosses the buffer's right edge when wrapX is not past srcX. The
            // first piece is then 240 - wrapX wide, which equals bufferWidth - srcX. With
            // bufferWidth 256 and xc 200, srcX is 200 and wrapX is 184, so 56 columns come from
            // buffer x 200 and 184 from buffer x 0, drawn at screen x 56. This only works while
            // bufferWidth is at least 240 and bufferHeight at least 320.
            int wrapX = (xc + 240) % bufferWidth;
            int wrapY = (yc + 320) % bufferHeight;
            if (wrapX > srcX) {
                if (wrapY > srcY) {
                    g.drawRegion(mapBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    g.drawRegion(mapBuffer, srcX, srcY, 240, 320 - wrapY, 0, 0, 0, 0);
                    g.drawRegion(mapBuffer, srcX, 0, 240, wrapY, 0, 0, 320 - wrapY, 0);
                }
            } else if (wrapY > srcY) {
                g.drawRegion(mapBuffer, srcX, srcY, 240 - wrapX, 320, 0, 0, 0, 0);
                g.drawRegion(mapBuffer, 0, srcY, wrapX, 320, 0, 240 - wrapX, 0, 0);
            } else {
                g.drawRegion(mapBuffer, srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0, 0, 0);
                g.drawRegion(mapBuffer, srcX, 0, 240 - wrapX, wrapY, 0, 0, 320 - wrapY, 0);
                g.drawRegion(mapBuffer, 0, srcY, wrapX, 320 - wrapY, 0, 240 - wrapX, 0, 0);
                g.drawRegion(mapBuffer, 0, 0, wrapX, wrapY, 0, 240 - wrapX, 320 - wrapY, 0);
            }
        } else {
            drawTileLayers(g, sx, sy, ex, ey, false, xc, yc);
        }

        g.setClip(0, 0, clipW, clipH);
    }

    // a map cell holds the tile index + 1 in its low 12 bits and the transform in the high 4 bits
    private static void drawTileLayers(Graphics g, int sx, int sy, int ex, int ey, boolean isRamka, int xc, int yc) {
        g.setColor(0);
        if (isRamka) {
            for (int border = sy; border <= ey; ++border) {
                for (int border00 = sx; border00 <= ex; ++border00) {
                    // With tilew[0] 8 and 16-pixel tiles, cell value 20 is tile 19, at column 3,
                    // row 2 of the image, so the frame starts at 48, 32. A cell of 0 gives -1 and
                    // draws nothing.
                    int index00 = (map[0][border][border00] & 4095) - 1;
                    // Masking with 0xF000 yields 0..15 even for a negative short. The value goes
                    // straight to drawRegion as its transform, which accepts only 0..7.
                    int flip00 = (map[0][border][border00] & '\uf000') >> 12;
                    // Buffer positions wrap by bufferCols and bufferRows and ignore the camera.
                    // Direct drawing subtracts the camera instead.
                    int drawPosX00 = border00 % bufferCols << tileShiftX;
                    int drawPosY00 = border % bufferRows << tileShiftY;
                    int frameX00 = index00 % tilew[0] << tileShiftX;
                    int frameY00 = index00 / tilew[0] << tileShiftY;
                    if (index00 >= 0) {
                        g.drawRegion(tilesImage[0], frameX00, frameY00, tileWidth, tileHeight, flip00, drawPosX00, drawPosY00, 0);
                    }

                    // Layer 1 is drawn right after layer 0 in the same cell, so it covers it.
                    int index11 = (map[1][border][border00] & 4095) - 1;
                    int flip11 = (map[1][border][border00] & '\uf000') >> 12;
                    int drawPosX11 = border00 % bufferCols << tileShiftX;
                    int drawPosY11 = border % bufferRows << tileShiftY;
                    int frameX11 = index11 % tilew[1] << tileShiftX;
                    int frameY11 = index11 / tilew[1] << tileShiftY;
                    if (index11 >= 0) {
                        g.drawRegion(tilesImage[1], frameX11, frameY11, tileWidth, tileHeight, flip11, drawPosX11, drawPosY11, 0);
                    }
                }
            }
        } else {
            // Here x walks rows and y walks columns, matching map[layer][row][column].
            for (int x = sy; x <= ey; ++x) {
                for (int y = sx; y <= ex; ++y) {
                    int index0 = (map[0][x][y] & 4095) - 1;
                    int flip0 = (map[0][x][y] & '\uf000') >> 12;
                    int drawPosX0 = y * tileWidth - xc;
                    int drawPosY0 = x * tileHeight - yc;
                    int frameX0 = index0 % tilew[0] << tileShiftX;
                    int frameY0 = index0 / tilew[0] << tileShiftY;
                    if (index0 >= 0) {
                        g.drawRegion(tilesImage[0], frameX0, frameY0, tileWidth, tileHeight, flip0, drawPosX0, drawPosY0, 0);
                    }

                    int index1 = (map[1][x][y] & 4095) - 1;
                    int flip1 = (map[1][x][y] & '\uf000') >> 12;
                    int drawPosX1 = (y << tileShiftX) - xc;
                    int drawPosY1 = (x << tileShiftY) - yc;
                    int frameX1 = index1 % tilew[1] << tileShiftX;
                    int frameY1 = index1 / tilew[1] << tileShiftY;
                    if (index1 >= 0) {
                        g.drawRegion(tilesImage[1], frameX1, frameY1, tileWidth, tileHeight, flip1, drawPosX1, drawPosY1, 0);
                    }
                }
            }

        }
    }


    /**
     * Draws map layer 2 over the visible area through drawSprite, using the same cell layout as
     * the lower layers.
     */
    private static void drawOverlay(Graphics g) {
        if (tilesImage == null) {
            return;
        }
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int xc = cameraX;
        int yc = cameraY;
        if (Math.abs(yc) == 1) {
            yc = 0;
        }
        if (Math.abs(xc) == 1) {
            xc = 0;
        }
        int sx = xc >> tileShiftX;
        int ex = xc + 240 >> tileShiftX;
        int sy = yc / tileHeight;
        int ey = yc + 320 >> tileShiftY;
        int index0 = 0;
        int index1 = 0;
        try {
            for (int x = sy; x <= ey; ++x) {
                for (int y = sx; y <= ex; ++y) {
                    if (x == map[2].length || y == map[2][0].length || map == null || tilesImage[2] == null) {
                        return;
                    }
                    index0 = (map[2][x][y] & 4095) - 1;
                    index1 = (map[2][x][y] & '\uf000') >> 12;
                    int drawPosX = (y << tileShiftX) - xc;
                    int drawPosY = (x << tileShiftY) - yc;
                    int frameX0 = index0 % tilew[2] << tileShiftX;
                    int frameY0 = index0 / tilew[2] << tileShiftY;
                    if (index0 >= 0) {
                        drawSprite(g, tilesImage[2], frameX0, frameY0, tileWidth, tileHeight, index1, drawPosX, drawPosY, 0, false, 0, 0);
                    }
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        g.setClip(0, 0, clipW, clipH);
    }

    // picks the diamond-shaped iso tile under a point; returns column << 16 | row
    private static int tileAt(int x, int y) {
        int cx = x / isoTileWidth * isoTileWidth + isoTileWidth / 2;
        int cy = y / isoTileHeight * isoTileHeight + isoTileHeight / 2;
        int dx = (x - cx) * isoTileHeight / 2;
        int dy = (y - cy) * isoTileWidth / 2;
        // Scaling each offset by half the other side turns the diamond test |x-cx|/(w/2) +
        // |y-cy|/(h/2) <= 1 into integer math. With 32x16 tiles, point (34, 17) gives 14*8 + 7*16
        // = 224 > 128, so it is shifted half a tile and lands in column 0, odd row 1. Point (20,
        // 5) gives 32 + 48 = 80 and stays in column 0, row 0.
        if (Math.abs(dx) + Math.abs(dy) <= isoTileWidth * isoTileHeight / 4) {
            cx = x / isoTileWidth;
            cy = (y / isoTileHeight) * 2;
        } else {
            x -= isoTileWidth / 2;
            y -= isoTileHeight / 2;
            cx = x / isoTileWidth;
            cy = (y / isoTileHeight) * 2 + 1;
        }
        return cx << 16 | cy;
    }

    private static int isoTileAt(int sx, int sy) {
        int x = sx + isoOffsetX;
        int y = sy + (isoOffsetY + (isoTileHeight >> 1));
        int half = isoTileWidth >> 1;

        x >>= 1;

        // Halving x and then dividing both sums by half a tile width puts the point on the two
        // diagonal axes. These follow the tile edges when isoTileHeight is half isoTileWidth. The
        // second value is added, not or-ed, so a negative one borrows from the first.
        return ((y + x) / half << 16) + (y - x) / half;
    }

    private static int gridTileAt(int x, int y) {
        return x / tileWidth << 16 | y / tileHeight;
    }

    public static int tileAt(int sx, int sy, int layer, boolean isIso, boolean layerDraw) {
        if (layerDraw) {
            if (sx >= 0 && sy >= 0 && sx < mapCols && sy < mapRows) {
                // Here sx and sy are cell coordinates. The raw cell minus one is returned
                // unmasked, so any transform bits stay in the result.
                return map[layer][sy][sx] - 1;
            } else {
                return -1;
            }
        } else if (layer == 3) {
            // Layer 3 is bounded by isoRows and isoCols. With isIso set, the diamond picker
            // replaces the grid result.
            int c = gridTileAt(sx, sy);
            if (isIso) {
                c = tileAt(sx, sy);
            }
            int xx;
            int yy;
            // The column is in the high half. A negative row sets all upper bits, which makes yy
            // -1, so the lookup returns -1.
            yy = (c & ~0xffff) >> 16;
            xx = c & '\uffff';
            if (yy >= 0 && xx >= 0 && yy < isoCols && xx < isoRows) {
                return map[layer][xx][yy] - 1;
            } else {
                return -1;
            }
        } else {
            int c = gridTileAt(sx, sy);
            int yy = (c & ~0xffff) >> 16;
            int xx = c & '\uffff';
            if (yy >= 0 && xx >= 0 && yy < mapCols && xx < mapRows) {
                return map[layer][xx][yy] - 1;
            } else {
                return -1;
            }
        }

    }

    // draws digits and a few signs from a strip image laid out from '0' onward
    public static void drawText(Graphics g, Image text, String string, int x, int y, int charWidth, int charHeight) {
        for (int q = 0; q < string.length(); q++) {
            String string2 = string.substring(q, q + 1);
            // The hashCode of a one-character String is its char value, so '0' gives 48.
            int chare = string2.hashCode();
            // Characters advance by charWidth + charHeight pixels. The clip, not this step, sets
            // the glyph width.
            int charPosX0 = q * (charWidth + charHeight) + x;
            int charPosY0 = y;
            // '/', '+', '-' and '%' follow '9' in the strip at positions 10 to 13.
            if (chare == 47) {
                chare = 58;
            } else if (chare == 43) {
                chare = 59;
            } else if (chare == 45) {
                chare = 60;
            } else if (chare == 37) {
                chare = 61;
            }

            chare -= 48;
            g.setClip(charPosX0, charPosY0, charWidth, text.getHeight());
            // The strip is shifted left so the wanted glyph falls inside the clip; anchor 20 is
            // TOP|LEFT. For '%' with charWidth 8, the strip starts 104 pixels left of the cell.
            g.drawImage(text, charPosX0 - chare * charWidth, charPosY0, 20);
        }

        // The clip is reset to the full screen, not to the one in place before.
        g.setClip(0, 0, 240, 320);
    }


    public static int iteraRange(int j, int min, int max) {
        // If both bounds are at or below zero the result is 0. Otherwise max must differ from min,
        // or the modulo divides by zero.
        if (0 >= min & 0 >= max) {
            return 0;
        }
        int result = 0;
        int k = max;
        // l is non-negative, so case 0 yields min..max-1 and case 1 yields -(max-1)..-min. With
        // min 3 and max 7, case 0 gives 3 to 6. Case 2 takes the sign from l itself.
        int l = r.nextInt() >>> 1;
        switch (j) {
            case 0:
                result = l % (k - min) + min;
                break;
            case 1:
                result = -l % (k - min) - min;
                break;
            case 2:
                l = r.nextInt();
                if (l < 0) {
                    result = l % (k - min) - min;
                } else {
                    result = l % (k - min) + min;
                }
                break;
            case 3:
                if (r.nextInt() < 0) {
                    result = r.nextInt() % (k - min) - min;
                } else {
                    result = r.nextInt() % (k - min) + min;
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Without cached keys, every call rereads /s.bin from the start and skips resalem strings, so
     * the cost grows with the index. On failure an empty string comes back.
     */
    public static String getString(int resalem) {
        if (keys != null) {
            return keys[resalem];
        }
        String resalemu = "";
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // string count
            dis.readUnsignedShort();
            for (int i = 0; i < resalem; ++i) {
                dis.readUTF();
            }

            resalemu = dis.readUTF();
        } catch (Exception ignored) {
            logMessage("s");
        } finally {
            try {
                dis.close();
                // Every loader here clears indexes and runs gc after closing, so even a string
                // lookup discards the index table read by loadAnimations2.
                indexes = null;
                System.gc();
            } catch (IOException ignored) {
            }
        }
        return resalemu;
    }


    private static void loadScene(int level) {
        DataInputStream dis = null;
        try {
            dis = openAnimStream("/c.bin", level);
            // If opening fails, resd still holds the previous scene's bytes.
            resd = new byte[getFrameSize(level)];
            dis.readFully(resd, 0, resd.length);
        } catch (Exception ignored) {
            logMessage("scene");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                    indexes = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The header holds one byte n and n bytes, then a u16 count and that many u16 values, then a
     * u16 entry count and the entries. It returns the offset just past the last entry, where
     * parseGroups starts.
     */
    private static int parseSceneHeader() {
        int offset = 0;
        meh = readByte(resd, offset);
        ++offset;
        sceneBytes = new byte[meh];
        for (int i = 0; i < meh; ++i) {
            sceneBytes[i] = readByte(resd, offset);
            ++offset;
        }
        sceneShortCount = readUnsigned(resd, offset, 2);
        offset += 2;
        sceneShorts = new short[sceneShortCount];
        int ta = 0;
        while (ta < sceneShortCount) {
            sceneShorts[ta] = (short) readUnsigned(resd, offset, 2);

            ++ta;
            offset += 2;
        }
        sceneEntryCount = readUnsigned(resd, offset, 2);
        offset += 2;
        sceneEntryOffsets = new int[sceneEntryCount];
        entryBounds = new short[4 * sceneEntryCount];
        entryAltBounds = new short[4 * sceneEntryCount];
        int k = 0;
        while (k < sceneEntryCount) {
            sceneEntryOffsets[k] = offset;
            // Each entry starts with a u16 length L and spans 14 + L bytes, so an entry with L =
            // 20 is 34 bytes long. Bounds come from bytes 14..21 of the entry and alternate bounds
            // from 22..29. Values of 32768 and above turn negative in the short cast.
            entryBounds[4 * k] = (short) readUnsigned(resd, offset + 10 + 3 + 1, 2);
            entryBounds[4 * k + 1] = (short) readUnsigned(resd, offset + 12 + 3 + 1, 2);
            entryBounds[4 * k + 2] = (short) readUnsigned(resd, offset + 14 + 3 + 1, 2);
            entryBounds[4 * k + 3] = (short) readUnsigned(resd, offset + 16 + 3 + 1, 2);
            entryAltBounds[4 * k] = (short) readUnsigned(resd, offset + 18 + 3 + 1, 2);
            entryAltBounds[4 * k + 1] = (short) readUnsigned(resd, offset + 20 + 3 + 1, 2);
            entryAltBounds[4 * k + 2] = (short) readUnsigned(resd, offset + 22 + 3 + 1, 2);
            entryAltBounds[4 * k + 3] = (short) readUnsigned(resd, offset + 24 + 3 + 1, 2);
            k++;
            offset += 10 + 4 + readUnsigned(resd, offset, 2);
        }

        indexer = sceneEntryCount;
        return offset;
    }

    private static void clearSceneHeader() {
        meh = 0;
        sceneBytes = null;
        sceneEntryCount = 0;
        sceneShortCount = 0;
        sceneShorts = null;
        sceneEntryOffsets = null;
        entryBounds = null;
    }

    private static void clearGroups() {
        groupCount = 0;
        groupIds = null;
        groupSizes = null;
        groupMemberIds = (short[][]) null;
        animations = (byte[][][]) null;
    }

    /**
     * Reads from j: a group count, then for each group a two-byte id and a member count. Each
     * member then has a two-byte id, a frame count and 10 bytes per frame, so a member with 3
     * frames takes 33 bytes.
     */
    private static int parseGroups(int j) {
        int offset = j;
        // Counts are signed bytes, so 128 or more reads negative and the array allocation throws.
        groupCount = readByte(resd, offset);
        // With zero groups, the group arrays keep whatever they held before.
        if (groupCount == 0) {
            return offset + 1;
        }
        ++offset;
        groupIds = new short[groupCount];
        groupSizes = new short[groupCount];
        groupMemberIds = new short[groupCount][];
        animations = new byte[groupCount][][];
        int k = 0;
        while (k < groupCount) {
            groupIds[k] = readShort2(resd, offset);
            offset += 2;
            byte count = readByte(resd, offset);
            ++offset;
            groupSizes[k] = (short) count;
            groupMemberIds[k] = new short[count];
            animations[k] = new byte[count][];
            byte ta = 0;
            while (ta < count) {
                groupMemberIds[k][ta] = readShort2(resd, offset);
                offset += 2;
                short anim = readByte(resd, offset);
                ++offset;
                animations[k][ta] = new byte[anim * 10];
                copyBytes(resd, offset, animations[k][ta]);
                offset += animations[k][ta].length;
                ++ta;
            }

            ++k;
        }

        return offset;
    }

    public static void clearAnimations() {
        flash = null;
        animationCache = null;
        animationCount = 0;
        housesLinks = null;
    }


    /**
     * Loads entry id from /a.bin once and caches it; housesLinks[id] gets the sheet's version.
     */
    public static SpriteSheet getAnimation(int id) {
        DataInputStream dd = null;
        if (animationCache == null) {
            try {
                dd = openResource("/a.bin");
                animationCount = dd.readShort();
                animationCache = new SpriteSheet[animationCount];
                housesLinks = new int[animationCount];
            } catch (Exception ignored) {
                // the lookup below reports the failure
            } finally {
                if (dd != null) {
                    try {
                        dd.close();
                        // Nulling dd keeps the second finally from closing the header stream
                        // again.
                        dd = null;
                        indexes = null;
                        System.gc();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        try {
            if (animationCache[id] == null) {
                dd = openAnimStream("/a.bin", id);
                // entry length
                dd.readUnsignedShort();
                SpriteSheet k = new SpriteSheet();
                k.load(dd);
                animationCache[id] = k;
                housesLinks[id] = k.version;
            }
        } catch (Exception ex2) {
            logMessage("anim");
        } finally {
            if (dd != null) {
                try {
                    dd.close();
                    indexes = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
        return animationCache[id];
    }


    /**
     * Sorts s in place, so the caller's array ends up ascending. s must not be empty.
     */
    private static SpriteSheet[] loadAnimations2(short[] s) {

        DataInputStream dd = null;
        int ss = s.length - 1;
        // This loop's r hides the static Random r.
        for (int r = 0; r < s.length - 1; r++) {
            for (int u = 0; u < ss - r; u++) {
                if (s[u] > s[u + 1]) {
                    short tmp = s[u];
                    s[u] = s[u + 1];
                    s[u + 1] = tmp;
                }
            }
        }

        // number of entries to skip before each requested animation
        int[] seq = new int[s.length];
        // After an entry is loaded the stream sits at the next one, hence the -1. For example, s
        // {2, 5, 6} gives {2, 2, 0}. A repeated id gives -1 and is skipped.
        seq[0] = s[0];
        for (int i = 0; i < seq.length - 1; i++) {
            seq[i + 1] = s[i + 1] - s[i] - 1;
        }
        try {
            dd = openResource("/a.bin");
            if (animationCache == null) {
                animationCount = dd.readShort();
                animationCache = new SpriteSheet[animationCount];
                housesLinks = new int[animationCount];
                indexCount = animationCount;
                indexes = new byte[indexCount * 6];
                dd.readFully(indexes, 0, indexCount * 6);
            }

            for (int m = 0; m < seq.length; ++m) {
                if (seq[m] == 0) {
                    if (animationCache[s[m]] == null) {
                        dd.readUnsignedShort();
                        SpriteSheet anim = new SpriteSheet();
                        anim.load(dd);
                        animationCache[s[m]] = anim;
                        housesLinks[s[m]] = anim.version;
                    }
                } else if (seq[m] > 0) {
                    for (int k = 0; k < seq[m]; k++) {
                        // Each entry begins with its u16 length, so reading it and skipping that
                        // many bytes passes one entry.
                        dd.skip(dd.readUnsignedShort());
                    }
                    dd.readUnsignedShort();
                    SpriteSheet anim = new SpriteSheet();
                    anim.load(dd);
                    animationCache[s[m]] = anim;
                    housesLinks[s[m]] = anim.version;
                }
            }
        } catch (Exception ex1) {
            logMessage(new StringBuffer().append(ex1.toString()).append("anim").toString());
        } finally {
            if (dd != null) {
                try {
                    dd.close();
                    indexes = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
        return animationCache;
    }

    /**
     * Concatenates the codes of every sheet in s with an even version, in the order of s; odd
     * versions add nothing. Sheets of 3 and 4 codes give 7 entries. Every id in s must already be
     * cached.
     */
    private static void buildFrameIndex(short[] s) {
        int i;
        int j2 = 0;
        for (i = 0; i < s.length; i++) {
            SpriteSheet anim = animationCache[s[i]];
            if ((anim.version & 1) == 0) {
                j2 += anim.codes.length;
            }
        }
        frameIndex = new short[j2];

        int jt = -1;
        for (i = 0; i < s.length; i++) {
            SpriteSheet anim = animationCache[s[i]];
            if ((anim.version & 1) == 0) {
                for (j2 = 0; j2 < anim.codes.length; j2++) {
                    jt++;
                    frameIndex[jt] = (short) anim.codes[j2];
                }
            }
        }

    }


}
