package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that keeps the game's shared state in static fields: cached images, animation frames,
 * pooled actors, MIDI players and key state. Only the key callbacks use the instance, because
 * getGameAction needs one.
 */
public final class GameEngine extends Canvas implements Runnable {

    
		public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
		public static Font font;
		public static final int screenWidth;
		public static final int screenHeight;
		public Main game;   
		public static boolean soundEnabled, musicEnabled;
    
    	public boolean dirty;
     
        public static Vector itemList, cacheList;   
        public static int selectedIndex, frameCounter, altMark;
      
        public static int[] expTable, menuY;       
        public static Image backBuffer;               
        public static Graphics backGfx;               
        public static int difficulty;               
        public static int[] iconIds;
        public static int[][] iconSizes;
        public static int dialogIndex, mapHeight;   
        public static String[] dialogTexts;              
        public static final short[] animTable;                                                 
        public static boolean bossFight, hasIntro;                                            
        public static int loadSize;
        public static Image[] animImages;         
        public static SpriteSheet[] animDefs;
        /**
         * Indexed by ImagePaths index and filled lazily by getImage. A null slot means not yet
         * loaded, a failed load, or cleared.
         */
        public static final Object[] imageCache;     
        public static Actor[] allyList, activeSprites;
        public static int activeCount, activeCount2;                                                                              
        public static int maxExp, freeStart, deathCount;
        /**
         * Index table of the last packed file opened by openAnimStream. Each call replaces it, and
         * the loaders set it back to null after closing the stream. It is only valid between
         * opening and closing that stream.
         */
        public static byte[] indexData;               
        public static int indexCount;                  
        public static Player[] audioPlayers;                                                               
        public static boolean audioReady;
        public static int cursorX3, cursorY4;
        public static long gameTime;                     
        public static int keysDown, keysPressed, keysReleased, keyRepeatFlags, keyHoldCandidate, keyHoldFrames;                                                            
        /**
         * Raw bit mask of keys currently held, written by the key event callbacks. updateKeyState
         * turns it into edges once per frame.
         */
        public static int pressY;                                                                         
        public static int[] damageNumbers;
          
        /**
         * Loads several packed images from /ai.bin in one forward pass. The caller's array is
         * sorted in place. It must hold at least one entry, because indices[0] is read outside the
         * try.
         */
        public static void loadAnimations(short[] indices) {
            if(animImages == null) {
                animImages = new Image[ResourceTable.names.length];
            }  
            for(int i = 0; i < indices.length - 1; i++) {
                for(int l = 0; l < (indices.length - 1) - i; l++) {
                    if(indices[l] > indices[l + 1]) {
                        
                        short tmp = indices[l];
                        indices[l] = indices[l + 1];
                        indices[l + 1] = (short)tmp;
                    }
                }
            }
            // number of packed images to skip before each wanted one
            int gaps[];
            (gaps = new int[indices.length])[0] = indices[0];
            // Example: sorted indices {2, 3, 7} give gaps {2, 0, 3}. Skip two records and read
            // one, read the next, then skip three and read one. A duplicate index gives -1 and is
            // passed over.
            for(int n = 0; n < gaps.length - 1; n++) {
                gaps[n + 1] = (indices[n + 1] - indices[n]) - 1;
            }
            try {
            	DataInputStream dataInputStream;
                indexCount = (dataInputStream = openResource("/ai.bin")).readUnsignedShort();
                indexData = new byte[indexCount * 6];
                dataInputStream.readFully(indexData, 0, indexCount * 6);
                for(int n = 0; n < gaps.length; n++) {
                
                    if(gaps[n] == 0) {
                        if(animImages[indices[n]] == null) {
                            byte[] data;
                            int len;
                            // Each packed record is a 2-byte unsigned length followed by that many
                            // bytes of image data.
                            data = new byte[len = dataInputStream.readUnsignedShort()];
                            dataInputStream.read(data);
                            animImages[indices[n]] = Image.createImage(data, 0, len);
                        }
                    } else if(gaps[n] > 0) {
                        for(int s = 0; s < gaps[n]; s++) {
                            dataInputStream.skip(dataInputStream.readUnsignedShort());
                        }
                        byte[] data;
                        int len;
                        data = new byte[len = dataInputStream.readUnsignedShort()];
                        dataInputStream.read(data);
                        animImages[indices[n]] = Image.createImage(data, 0, len);
                    }
                }
            }
            catch(Exception exception) {
                logMessage("   error animation image"); 

            }
        }
        /**
         * Loads the images named by one SpriteSheet's codes, but only when bit 0 of its version is
         * clear. Afterwards it rebinds frameImages of every active actor that uses this animation.
         */
        private static void loadAnimation(int index, boolean packed) {
            
        	if(animImages == null) {
        		animImages = new Image[ResourceTable.names.length];
        	}
        	SpriteSheet frame;
        	if((((frame = animDefs[index]).version & 1) == 0))
            {
                for(int i = 0; i < frame.codes.length; i++) {
                                
                	final int code = frame.codes[i];
                    if(animImages[code] == null) {
                            
                    	if(packed) {
                            DataInputStream dataInputStream = null;
	                        try {
	                        	byte[] buffer;
	                        	int len;
	                            // Each packed image reopens /ai.bin and rereads its index, because
	                            // the finally block drops indexData after every image.
	                            buffer = new byte[len = (dataInputStream = openAnimStream("/ai.bin", code)).readUnsignedShort()];
	                            dataInputStream.read(buffer);
	                            animImages[code] = Image.createImage(buffer, 0, len);
                                
                           } catch(Exception exception) {
                                	
                           } finally {
	                               if(dataInputStream != null) {
	                            	   
	                            	   try {
		                               
	                            		   dataInputStream.close();
		                               indexData = null;
		                               System.gc();
		                           } catch(IOException ioexception) {
		                        	   
		                        	   }
		                       }
	                       }

                        
                       } else {
	                            try {
	                                animImages[code] = Image.createImage((new StringBuffer()).append("/").append(ResourceTable.names[code]).toString());
	                            } catch(Exception exception1) {
	                                    
	                                logMessage("   error animation image"); 
	                            }
                       }
                            
                    }
                }

                // Actors created before these images existed hold stale or null frame arrays.
                // Fresh arrays are built here, in the same order as frame.codes.
                for(int j = 0; j < activeCount2; j++) {
                        
                	if (allyList[j] != null && allyList[j].spriteSheet != null) {
                        
	                    if(allyList[j].animIndex == index) {
                        
	                        allyList[j].frameImages = new Image[frame.codes.length];
	                            
	                        for(int k = 0; k < frame.codes.length; k++) {
                            
	                            allyList[j].frameImages[k] = animImages[frame.codes[k]];

	                        }

                        }
                    }
                }

            }
        }
        /**
         * Loads on first use. After an IOException it logs the path and returns null, and the load
         * is tried again on the next call.
         */
        public static Image getImage(int index) {
        	if(imageCache[index] == null) {
        		try {
        			imageCache[index] = Image.createImage(ImagePaths.paths[index]);
        		} catch(IOException ioexception) {
        			logMessage((new StringBuffer()).append("!!! ").append(ImagePaths.paths[index]).toString()); 
        			}
        		}
        	return (Image)imageCache[index];
        }
        /**
         * Only the first matching cache slot is cleared.
         */
        private static void evictImage(Image image) {
        	if(image != null) {
            	for(int i = 0; i < imageCache.length; i++) {
	                if(image.equals(imageCache[i]))	 {
	                	imageCache[i] = null;
	                	return;
	                }
	            }
            }
        }
        public static void clearImage(int index) {
        	imageCache[index] = null;
        }   
        private static void resetSprites() { 
        	activeCount = 0;
        	activeCount2 = 0;
        	
        	for(int i = 0; i < maxExp; i++) {
	    		allyList[i].reset();
	    		allyList[i].frameImages = null;
	    		allyList[i].slot = -1; 
    		}
        }    
        private static void allocateSprites() {
        	activeCount = 0;
        	activeCount2 = 0;
        	allyList = new Actor[maxExp];
        	activeSprites = new Actor[maxExp];
        	
	        for(int i = 0; i < maxExp; i++) {
	        	allyList[i] = new Actor();
	            allyList[i].slot = -1;
	        }
	    	
	        // Pooled actors are handed out from the top of allyList down. freeStart counts how
	        // many remain.
	        freeStart = maxExp;
	    	deathCount = 0; 
        }   
        /**
         * With reuse, this takes the next pooled actor. At most maxExp such calls fit between
         * allocateSprites calls, because freeStart goes down by one each time. Without reuse, the
         * new actor is returned but not stored in allyList.
         */
        private static Actor createSprite(int animIndex, int dirIndex, boolean reuse)
        {
        	getAnimation(animIndex);
            loadAnimation(animIndex, true);
            Actor sprite;
            if(reuse) {
                
            	freeStart--;
                sprite = allyList[freeStart].init(freeStart, animIndex, dirIndex);
                allyList[freeStart].prepare();
                deathCount++;
                        
            } else {
            			
            	(sprite = new Actor()).init(freeStart, animIndex, dirIndex);
            	sprite.prepare();
                        
            }

            return sprite;
                    
        }
        private static void swapSprites(Actor[] sprites, int i, int j) {
    		Actor temp = sprites[j];
    		sprites[j] = sprites[i];
    		sprites[i] = temp;
    	}
        private static void removeSprite(int index) {
        	
        	// Entries below loadSize keep their slot and are reset and set to sequence 28 in
        	// place. Later entries are removed from the active range.
        	if(index < loadSize) {
                
        		int j = index;
                allyList[index].reset();
                allyList[index].slot = j;
                allyList[index].setSequence(28, true);
                
            } else {
                
            	// Swaps the removed entry one place up on each step, pulling later actors down and
            	// lowering their slot numbers to match.
            	for(int k = index; k < activeCount2 && index < activeCount2; k++) {
            		
                    if(allyList[k].slot > -1) {
                        
                    	allyList[k + 1].slot--;
                        allyList[k].slot = -1;
                        allyList[k].reset();
                        swapSprites(allyList, k + 1, k);
                        
                    }
                }

                activeCount2--;
            }
            updateVisibleSprites();
        }
        public static Actor getSprite(int index)
        {
            return allyList[index];
        }   
        private static void addVisibleSprite(int i)
        {

            Actor animation;

            // An actor is drawn only if it holds a slot, does not have flag 80, and has a sheet
            // with bit 0 of its version clear.
            if((animation = allyList[i]).slot > -1 && !animation.hasFlag(80) && animation.spriteSheet != null&&(animation.spriteSheet.version & 1) == 0) {
                
            	activeSprites[activeCount] = animation;
                activeCount++;
                
            }
        }
        /**
         * Rebuilds activeSprites from scratch. Call it after any change to allyList or
         * activeCount2.
         */
        public static void updateVisibleSprites() {
            activeCount = 0;
            for(int i = 0; i < activeCount2; i++) {
            	addVisibleSprite(i);
            }
        }        	   
        private static void logMessage(String message) {
            System.out.println(message);
        }
        private static DataInputStream openResource(String path) {
        	return new DataInputStream(path.getClass().getResourceAsStream(path));
        }
        private static DataInputStream openAnimStream(String path, int index) throws Exception {
        	int pos;
        	DataInputStream dataInputStream;
        	indexCount = (dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path))).readUnsignedShort();
        	indexData = new byte[indexCount * 6];
        	dataInputStream.readFully(indexData, 0, indexCount * 6);
        	short link;

            // each 6-byte entry holds a 4-byte end offset and a 2-byte link to a shared entry (-1 for none);
            // the data starts at the end of the nearest earlier entry whose offset is set
            if((link = (short) readInt(indexData, index * 6 + 4, 2)) == -1)
            {
                // Example: when the end offset of entry 4 is -1 and entry 3 ends at 900, the data
                // for entry 5 starts 900 bytes after the table.
                pos = index > 0 ? readInt(indexData, (index - 1) * 6, 4) : 0;
                for(int i = index - 1; pos == -1; i--)
                    pos = readInt(indexData, i * 6, 4);

            } else
            {
            	 pos = link > 0 ? readInt(indexData, (link - 1) * 6, 4) : 0;
                for(int j = link - 1; pos == -1; j--)
                    pos = readInt(indexData, j * 6, 4);

            }
          // Offsets count from the first byte after the index table, which is where the stream
          // stands now.
          dataInputStream.skip(pos);
          return dataInputStream;
        }
        /**
         * Size of an entry is its end offset minus the previous end. For example, ends of 300 and
         * 480 give 180 bytes. It needs indexData from the last openAnimStream, so call it before
         * that stream is closed.
         */
        private static int getFrameSize(int index)
        {
            int j = 0;
            if(index > 0)
                j = readInt(indexData, (index - 1) * 6, 4);
            int k = readInt(indexData, index * 6, 4);
            return k - j;
        }
        /**
         * Big-endian unsigned read of up to 4 bytes. For example, 0x01 0x2C gives 300. With 4
         * bytes of 0xFF it gives -1, which the index uses as "no offset".
         */
        public static final int readInt(byte[] data, int offset, int length) {
            int v = 0;
            for(int n = 0; n < length; n++) {
                v = v << 8 | (data[offset + n] & 0xff);
            }
            return v;
        }
        /**
         * Signed big-endian 16-bit read. For example, 0xFF 0xFE gives -2.
         */
        public static short readShort2(byte[] data, int offset)
        {
            return (short)((data[offset] << 8) + (0xff & data[offset + 1]));
        }
        public static byte readByte(byte[] data, int offset)
        {
            return data[offset];
        }
        private static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
        	System.arraycopy(src, offset, dest, 0, dest.length);
        	return dest;
        }
        /**
         * Creates and realizes the player for an entry of /sd.bin once, then keeps it in
         * audioPlayers. The volume is difficulty times 20, so 5 gives the VolumeControl maximum of
         * 100.
         */
        private static void loadMidi(int index) {
        	if(audioPlayers[index] == null) {
        		DataInputStream dataInputStream = null;
	            InputStream byteArrayInputStream;
	            try {
	            	dataInputStream = openAnimStream("/sd.bin", index);
	                byte[] buffer = new byte[getFrameSize(index)];
	                dataInputStream.readFully(buffer);
	                byteArrayInputStream=new ByteArrayInputStream(buffer);
	                audioPlayers[index] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
	                audioPlayers[index].realize();
	                VolumeControl volumeControl = (VolumeControl)((Controllable) audioPlayers[index]).getControl("VolumeControl");
	                volumeControl.setLevel(difficulty * 20);
	                byteArrayInputStream.close();
	            } catch(Exception exception) { 
	            	exception.printStackTrace(); 
	            } finally {
	            	if(dataInputStream != null) {
	            		try {
	            			dataInputStream.close();
	            			indexData = null;
	            			System.gc();
	            		}catch (IOException ioexception) { }
	            	}
	            }
	            // Marks the moment of loading, so playSound waits before starting a player that
	            // was just created.
	            gameTime = System.currentTimeMillis();
            }
        }
        /**
         * The requested sound and loop count are recorded even when audio is off or a boss fight
         * is on.
         */
        private static void playSound(int soundId, int loops) {
        	if(soundId < 0) {
        		return;
        	}
        	cursorX3 = soundId;
        	cursorY4 = loops;
        	
        	if(audioReady && !bossFight) {
        		
	            if(audioPlayers == null) {	               
	            	
	            	try {                
	            		// Opening entry 0 only reads the header of /sd.bin, so the player array
	            		// can be sized to its entry count.
	            		openAnimStream("/sd.bin", 0).close();
	            		Object dataInputStream = null;

	            		audioPlayers = new Player[indexCount];
	            	} catch(Exception exception) { exception.printStackTrace(); }
	            }
	            loadMidi(soundId);
	            // State 400 is Player.STARTED. cursorX3 already holds soundId here, so a sound
	            // that is already playing is stopped and then restarted below.
	            if ((audioPlayers[soundId] == null)||(audioPlayers[soundId].getState() == 400)) {
            		stopCurrentSound();
            	}
            	try {
            		// Waits 100 ms when a player was loaded or stopped less than 100 ms ago.
            		if(System.currentTimeMillis() - gameTime < 100L) {
            			Thread.sleep(100L);
            		}
            		cursorY4 = loops;
                	cursorX3 = soundId;
            		audioPlayers[soundId].setLoopCount(loops);
            		VolumeControl volumeControl= (VolumeControl)((Controllable) audioPlayers[soundId]).getControl("VolumeControl");
            		volumeControl.setLevel(difficulty * 20);
            		audioPlayers[soundId].start();
    	            
            	} catch(Exception exception) { logMessage("pSd"); }    
        	}
        }
        private static void stopSound(int index, boolean flag) {
        	if((index >= 0)&&(audioPlayers != null)&&(audioPlayers[index] != null)) {

	            try {       
	            	audioPlayers[index].stop();
	            	audioPlayers[index].deallocate();
	            	// Close also forgets the current sound. A player that is only deallocated can
	            	// be started again.
	            	if(flag) {
		                audioPlayers[index].close();
		                cursorX3 = -1;
		                cursorY4 = -1;
		                System.gc();
	            	}
	            	gameTime = System.currentTimeMillis();
	            } catch(Exception exception) { logMessage("sSd"); }
	
        	}
        }
        private static void stopCurrentSound() {
            stopSound(cursorX3, false);
        }
        /**
         * Reports every just-pressed key as released once, then forgets all key state, including
         * keys still physically held. damageNumbers must hold at least 32 entries.
         */
        public static void clearInput()
        {
            keysReleased |= keysPressed;
            keyHoldCandidate = keyRepeatFlags = keysPressed = keysDown = keyHoldFrames = pressY = 0;
            for(int i = 0; i < 32; i++) {
                damageNumbers[i] = 0;
            }

        }
        private static  int getRawKeys()
        {
            return pressY;
        }
        private static  void updateKeyState()
        {
            int i = getRawKeys();
            // Edges from the previous frame. For example, held 4 and raw 6 give pressed 2 and
            // released 0.
            keysPressed = ~keysDown & i;
            keysReleased = keysDown & ~i;
            keysDown = i;
                
            // Counts frames since the last press that was not a repeat.
            keyHoldFrames = keyHoldFrames + 1;
            if(keysPressed != 0) {
                // the same keys pressed again within a few frames count as a repeat
                if(keyHoldCandidate != 0 && keyHoldFrames < 4 && keyHoldCandidate == keysPressed) {
                    keyRepeatFlags = keysPressed;
                    keyHoldCandidate = 0;
                    } else {
                        keyHoldFrames = 0;
                        keyRepeatFlags = 0;
                        keyHoldCandidate = keysPressed;
                    }
                } else
                    if(keyRepeatFlags != 0) {
                        keyRepeatFlags = 0;
                    }
        }
        public static boolean isKeyDown(int key) {
        	if(((keysDown & key) != 0)) {
                    return true;
        	}
        	return false;
        }
        public static boolean isKeyPressed(int key) {
        	if(((keysPressed & key) != 0)) {
                return true;
            }
        	return false;
        }
        public final void keyPressed(int keyCode) {
        	pressKeys(keyToAction(keyCode));
        }
        public final void keyReleased(int keyCode) {
        	releaseKeys(keyToAction(keyCode));
    	}
        private static void pressKeys(int action) {
        	pressY |= action;
        }
        private static void releaseKeys(int action) {
            pressY &= ~action;
    	}
        // maps a key code to the game's key bit mask
        private int keyToAction(int keyCode)
        {
        // Digit, star and hash codes are matched before getGameAction. So 2, 4, 6 and 8 give their
        // digit bits, not the direction bits 4, 1, 2 and 8. A return of 0 leaves the key state
        // unchanged.
        switch(keyCode)
        {
            case 48: // '0'
                return 65536;

            case 49: // '1'
                return 4096;

            case 50: // '2'
                return 256;

            case 51: // '3'
                return 8192;

            case 52: // '4'
                return 512;

            case 53: // '5'
                return 128;

            case 54: // '6'
                return 1024;

            case 55: // '7'
                return 16384;

            case 56: // '8'
                return 2048;

            case 57: // '9'
                return 32768;

            case 42: // '*'
                return 524288;

            case 35: // '#'
                return 1048576;
            
            default:
            	try {
	        		int keyActionCode = getGameAction(keyCode);
	                
	                switch(keyActionCode)
	                {
	                    
	                case Canvas.UP:
	                    return 4;
	                
	                case Canvas.LEFT:
	                    return 1;
	        
	                case Canvas.RIGHT:
	                    return 2;
	        
	                case Canvas.DOWN:
	                    return 8;
	
	                default:
	                    break;
	        
	                }
        		} catch(Exception exception) {
        			
        		}
                // soft keys
                switch(Math.abs(keyCode))
                {
                
                case 5:
                case 20:
                    return 16;
        
                case 6:
                case 21:
                    return 32;
        
                case 7:
                case 22:
                    return 64;
        
                default:
                    return 0;
                }
            }
        }
        /**
         * The anchor offset is subtracted from the target point. With screenRender, the point is
         * shifted so that worldX lands at the horizontal centre and worldY at the bottom edge of
         * backBuffer.
         */
        public static void drawSprite(Graphics graphics, Image image, int fromX, int fromY, int width, int height, int rotation, int toX, int toY, int position, boolean screenRender, int worldX, int worldY) {
        	int x = (toX - ((short)((position = computeAnchor(position, rotation, width, height)) >> 16) & 0xffff));
        	int y = (toY - (short)(position & 0xffff));
        	if(screenRender) {
        		backGfx.drawRegion(image, fromX, fromY, width, height, rotation, 
        				(x - worldX + backBuffer.getWidth() / 2), 
        				(y - worldY + backBuffer.getHeight()), 20);
        		return;
        	}
        	graphics.drawRegion(image, fromX, fromY, width, height, rotation, x, y, 20);
        }
        public static void drawFrame(Graphics graphics, int frame, Image image, int toX, int toY, int rotation, int position, int width, int height) {
        	if(frame == -1) {
        		return;
        	}
        	// Frames are laid out row-major in cells of width by height. For example, an 84-wide
        	// image with 21-wide cells has 4 per row, so frame 5 is cut at (21, 21). Frame -1
        	// draws nothing.
        	int frameWidth = image.getWidth()/width;
        	drawSprite(graphics, image, frame%frameWidth*width, frame/frameWidth*height, width, height, rotation, toX, toY, position, false, toX, toY);
        	}
        /**
         * The text is left-padded with '0' to integerLength, so "7" with 3 becomes "007".
         * Characters missing from characters still take their cell width. The anchoring width adds
         * colSpacing only once.
         */
        public static void drawText(Graphics graphics,Image image,String text,String characters,int toX,int toY,int width,int height, int position,int colSpacing,int integerLength) {
        	StringBuffer buffer;
        	(buffer = new StringBuffer()).append(text);
        	for(int i = buffer.length(); i < integerLength; i++) {
        		buffer.insert(0, "0");
        	}
            text = buffer.toString();
        	integerLength = text.length();
        	int x = (toX - (((position = computeAnchor(position, 0,integerLength*width+colSpacing, height)) & 0xffff0000) >> 16)), y = (toY - (position & 0xffff));
        	for(int i = 0; i < integerLength; i++) {
        		int index;
	        	if((index = characters.indexOf(text.charAt(i))) != -1) {
	        		drawSprite(graphics, image, index*width, 0, width, height, 0, x, y, 0, false, 0, 0);
	        	}
	        	x+=width+colSpacing;
        	}
        }
        public static void fillScreen(Graphics graphics, int color) {
        	graphics.setColor(color);
    		// The fill always covers a fixed 240 by 320 area, whatever the canvas size.
    		graphics.fillRect(0, 0, 240, 320);
        }
        // returns the anchor offset packed as x << 16 | y
        private static int computeAnchor(int anchor, int transform, int width, int height) {
    		int x = 0;
    		int y = 0;
    		if((transform & 4) != 0)
    		{
    			int tmp = width;
    			width = height;
    			height = tmp;
    		}
    		if((anchor & 0x40) != 0)
    			throw new IllegalArgumentException();
    		if((anchor & 1) != 0)
    			x = width >> 1;
    		else
    			if((anchor & 8) != 0)
    				x = width;
    			if((anchor & 2) != 0)
    				y = height >> 1;
    			else
    				if((anchor & 0x20) != 0)
    					y = height;
    			return x << 16 | y;
    		}
    	
        /**
         * A trailing breakChar is appended so that the last line is always emitted. Each breakChar
         * ends a line and is dropped. A line that would exceed maxWidth ends before the character
         * that overflows, and the next line starts with that character. After an exception, the
         * lines found so far are returned.
         */
        private static String[] wrapText(String text, Font font, int maxWidth, char breakChar) {
        	Vector vector = new Vector();
        try
        {
            text = (new StringBuffer()).append(text).append(breakChar).toString();
            int breakPos = 0;
            int start = 0;
            for(int pos = 0; pos < text.length();)
            {
                char ch;
                boolean isBreak = (ch = text.charAt(pos)) == breakChar;
                if((ch == ' ' || ch == ',') && isAsciiChar(ch) || isBreak || !isAsciiChar(ch))
                    breakPos = pos;
                boolean tooWide;
                if((tooWide = font.stringWidth(text.substring(start, pos + 1)) > maxWidth) || isBreak)
                {
                    if(tooWide)
                    {
                        breakPos = pos;
                    }
                    vector.addElement(text.substring(start, breakPos));
                    if(isBreak)
                    {
                        start = breakPos + 1;
                    } else
                    {
                        start = breakPos;
                    }
                }
                pos++;
            }
            
        }
        catch(Exception exception){
        	logMessage("subS");
        }

        String lines[] = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
      }
      private static boolean isAsciiChar(char c)
      {
          return ((short)c < 0xff);
      }
      private static String[] readLines(String path)
      {
        DataInputStream dataInputStream = null;
        char c;
        StringBuffer stringBuffer = new StringBuffer();
        Vector vector = new Vector();
        try {
        	
        	dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        	// Skips the 2-byte byte-order mark. readChar then reads big-endian UTF-16 units.
        	dataInputStream.skip(2L);
        	// A char is never -1, so the loop ends only through the caught EOFException.
        	while ((c = dataInputStream.readChar()) != -1){
        		if(c != '\n') {
        			stringBuffer.append(c);
        		}else {
        			// Expects every line to end in \r\n. The character before each \n is dropped.
        			// A bare \n at the start of a line would throw.
        			stringBuffer.deleteCharAt(stringBuffer.length()-1);
        			vector.addElement(stringBuffer.toString());
        			stringBuffer.delete(0, stringBuffer.length());
        		}
        	}
        	dataInputStream.close();
        } catch(EOFException eofexception) {
        }
        catch(IOException ioexception) {
        	logMessage(path);
        }
        	
        // The last line is kept even without a final newline.
        if(stringBuffer.length() > 0) {
        	vector.addElement(stringBuffer.toString());
        }
        String[] buffer = new String[vector.size()];
        vector.copyInto(buffer);
        return buffer;
      }        
      /**
       * Icons are 21 by 21 frames of image 48, drawn with their bottom edge at toY. The Two and
       * Four variants also put their right edge at toX.
       */
      public static void drawIconOne(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 1, getImage(48), toX, toY-21, 0, 20, 21, 21);
      }
      private static void drawIconTwo(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 2, getImage(48), toX-21, toY-21, 0, 20, 21, 21);
      }
      private static void drawIconThree(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 3, getImage(48), toX, toY-21, 0, 20, 21, 21);
      }
      public static void drawIconFour(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 4, getImage(48), toX-21, toY-21, 0, 20, 21, 21);
      }
      private static void drawSoundPrompt(Graphics graphics)
      {
          // Anchor 3 centres the icon on the 240 by 320 screen, and the prompt text is centred
          // horizontally under it.
          drawFrame(graphics, 5, getImage(48), 120, 160, 0, 3, 21, 21);
          graphics.setColor(16777215);
          graphics.drawString("\u662f\u5426\u5F00\u542F\u58F0\u97F3\uFF1F", 120 - (font.stringWidth("\u662f\u5426\u5F00\u542F\u58F0\u97F3\uFF1F") >> 1), 180, 0);
      }
      private void sortSprites(Actor[] sprites, int count) {
    	      if(count > 1){
    	      	  Actor[] left = new Actor[count >> 1];
    	          Actor[] right = new Actor[count - (count >> 1)];
    	      
    	          for (int n = 0; n < (count >> 1); n++) {
    	        	  left[n] = sprites[n];
    	          }
    	          for (int n = (count >> 1); n < count; n++) {
    	        	  right[(n - (count >> 1))] = sprites[n];
    	          }
    	          sortSprites(left, count >> 1);
    	          sortSprites(right, count - (count >> 1));
    	          // In this mode every pair is compared on the boxes given by isoKey, with x in
    	          // the low and y in the high 16 bits, extended by bounds[3] and bounds[2]. The
    	          // pair swaps when the second box starts before the first ends on both axes, but
    	          // not the other way round.
    	          if(hasIntro) {
    		          for (int first = 0; first < count; first++) {
    		              for (int second = first + 1; second < count; second++) {
    		            	  
    		            	  int ax = isoKey(sprites[first].posX, sprites[first].posY * sprites[first].scaleY);
    		            	  short x1 = (short) (ax & 0xffff);
    		            	  short y1 = (short) ((ax >> 16) & 0xffff);
    		            	  int y1_max = y1 + sprites[first].bounds[2];
    		            	  int x1_max = x1 + sprites[first].bounds[3];
    		            	  int bx = isoKey(sprites[second].posX, sprites[second].posY * sprites[second].scaleY);
    		            	  short x2 = (short)(bx & 0xffff);
    		            	  short y2 = (short)((bx >> 16) & 0xffff);
    		            	  int y2_max = (y2 + sprites[second].bounds[2]);
    		            	  int x2_max = x2 + sprites[second].bounds[3];
    		            	  boolean flag1 = (x1 < x2_max);
    		                  boolean flag2 = (y1 < y2_max);
    		                  boolean flag3 = (x2 < x1_max);
    		                  boolean flag4 = (y2 < y1_max);
    		            	  if (flag3 && flag4 && (!flag1 || !flag2)) { 
        		            	  
        		            	swapSprites(sprites, second, first);
    		            	  }	
    		              }
    		            																		
    		          }
    	          }else { 
    	          mergeSprites(sprites, left, right, count >> 1, count - (count >> 1));
    	          }
    	      }
      }
      /**
       * Takes from the left when compareItems(left, right) is true, else from the right. Once one
       * side runs out, the other is copied.
       */
      private static void mergeSprites(Actor[] sprites, Actor[] spriteLeft, Actor[] spriteRight, int countLeft, int countRight) {
    	  for (int i = 0, j = 0, k = 0; k < countLeft + countRight; k++)
	          if ((i < countLeft) && (j < countRight) && compareItems(spriteLeft[i], spriteRight[j]))
	        	  sprites[k] = spriteLeft[(i++)];
	          else {
	        	  if ((i < countLeft) && (j < countRight) && !compareItems(spriteLeft[i], spriteRight[j]))
	        		  sprites[k] = spriteRight[(j++)];
	        	  else if (i >= countLeft)
	        		  sprites[k] = spriteRight[(j++)];
	        	  else if (j >= countRight)
	        		  sprites[k] = spriteLeft[(i++)];
	          }
      }
      /**
       * Returns ARGB pixels row by row, w * h entries.
       */
      private static int[] getPixels(Image image) {
    	  int w = image.getWidth(), h = image.getHeight();
    	  int pixels[] = new int[w * h];
    	  image.getRGB(pixels, 0, w, 0,0,w,h);
    	  return pixels;
      }
      private static Image createImageFromRgb(final int pixels[], final int w, final int h) {
    	  // Alpha is kept, so transparent pixels from getPixels stay transparent.
    	  return Image.createRGBImage(pixels, w, h, true);
      }
}
