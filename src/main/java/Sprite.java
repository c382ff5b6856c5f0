/*
 * Reads animated sprites from one packed resource and draws them frame by frame. init must run
 * first: it loads an offset table and the data bytes into static state, which create then reads
 * through a shared static cursor. Each frame is a list of drawing sections (clipped image pieces,
 * plain images, and filled, outlined or gradient rectangles) with its own duration. create also
 * loads the PNGs those sections name into a static cache that all sprites share. update advances
 * frames from elapsed time under status bits kept in flags, and paint or paintClip draws the
 * current frame at the sprite's position.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    private static final int DISPLAY_X = 0;
    private static final int DISPLAY_Y = 0;
    /**
     * Full-screen clip size that paint restores after an unclipped image section has narrowed the
     * clip.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 205;

    /**
     * Resource bytes after the offset table; offsets index into this array, not into the file.
     */
    private static byte[] data;
    /**
     * Start of each sprite's record in data, indexed by the id given to create.
     */
    private static short[] offsets;
    private static Image[] images;
    /**
     * Shared cursor advanced by the read methods; seek positions it before each parse.
     */
    private static int readPos;
    
    private byte frame;
    /**
     * For each frame, a list of sections; element 0 of a section is its type (2, 8, 4, 1 or 0) and
     * the rest are that type's fields.
     */
    private short[][][] frames;
    private short[] frameDurations;
    private short posX;
    private short posY;
    /**
     * Time spent in the current frame, compared against frameDurations.
     */
    private short frameTime;
    /**
     * Bits 16, 32 and 64 hold play-once, looping and stopped status, and 128 marks a paintClip in
     * progress; readFrames also leaves the last section type in the low bits.
     */
    private short flags;
    /**
     * The caller's clip, saved by paintClip so image sections can restore it.
     */
    private short clipX;
    private short clipY;
    private short clipW;
    private short clipH;
    
    /**
     * Unsigned, so a stored 0xFF reads as 255, not -1.
     */
    public final static int readByte() {
        return data[readPos++] & 0xFF;
    }
    public final static short readShort() {
        return (short)readUShort();
    }
    /**
     * Big-endian: the bytes 0x01, 0x2C give 300.
     */
    public final static int readUShort() {
        return (readByte() << 8) + readByte();
    }
    public final static void seek(final int pos) {
        readPos = pos;
    }
    
    public final static void init() {
    	DataInputStream dis = null;
        try {
        	dis = new DataInputStream(Class.forName("M").getResourceAsStream("/res"));
            // The first byte is the sprite count, followed by one signed big-endian short per
            // sprite.
            final int total = dis.read();
            // A new load drops every cached image.
            clearCache();
            offsets = new short[total];
            for (int i = 0; i < total; i++) {
                offsets[i] = dis.readShort();
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            // Copies the rest of the stream byte by byte into data.
            for (b = dis.read(); b != -1; b = dis.read()) {
                baos.write(b);
            }
            data = baos.toByteArray();
            baos.close();
            dis.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
    }
    
    private final static void loadImages(final Sprite sp) {
        for (int i = 0; i < sp.frames.length; i++) {
            final short[][] frame = sp.frames[i];
            for (int j = 0; j < frame.length; j++) {
                if (frame[j][0] == 2 || frame[j][0] == 0) {
                    final short id = frame[j][1];
                    if (images[id] == null) {
                        try {
                            images[id] = Image.createImage("/" + id + ".png");
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    public final static void clearCache() {
        // 39 slots indexed by image id; an emptied entry is loaded again only by a later create.
        images = new Image[39];
    }
    
    public final static Sprite create(final int id) {
        final Sprite sp = new Sprite();
        // The sprite's record starts at its offset, and readFrames consumes it from there.
        seek(offsets[id]);
        sp.readFrames();
        loadImages(sp);
        return sp;
    }
    
    private final void readFrames() {
        int frameAmount = readByte();
        frames = new short[frameAmount][][];
        frameDurations = new short[frameAmount];
        for (int i = 0; i < frameAmount; i++) {
            // The stored value is multiplied by 10, so a stored 5 becomes a duration of 50.
            frameDurations[i] = (short)(10 * readShort());
            int sectionAmount = readUShort();
            frames[i] = new short[sectionAmount][];
            for (int j = 0; j < sectionAmount; j++) {
                // top 4 bits: section type, low 12 bits: image id
                int bitmask = readUShort();
                // The type bits are tested in the order 2, 8, 4, 1, so a mask with several bits
                // set takes the first match; with none set the section is a plain image.
                flags = (byte) (bitmask >>> 12);
                if((flags & 2) != 0) {
                	// image
                	frames[i][j] = new short[8];
                	frames[i][j][0] = 2;
                	frames[i][j][1] = (short) (bitmask & 0x0FFF);	// id
                	frames[i][j][2] = readShort();	// screenX
                	frames[i][j][3] = readShort();	// screenY
                	frames[i][j][4] = readShort();	// srcX
                	frames[i][j][5] = readShort();	// srcY
                	frames[i][j][6] = readShort();	// width
                	frames[i][j][7] = readShort();	// height
                } else if((flags & 8) != 0) {
                	// filled rect
                	frames[i][j] = new short[7];
                	frames[i][j][0] = 8;
                	frames[i][j][1] = readShort();	// screenX
                	frames[i][j][2] = readShort();	// screenY
                	frames[i][j][3] = readShort();	// screenW
                	frames[i][j][4] = readShort();	// screenH
                	// Colors arrive as two signed shorts, and paint rebuilds the RGB value from
                	// them.
                	frames[i][j][5] = readShort();	// color high
                	frames[i][j][6] = readShort();	// color low
                } else if((flags & 4) != 0) {
                	// outlined rect
                	frames[i][j] = new short[7];
                	frames[i][j][0] = 4;
                	frames[i][j][1] = readShort();	// screenX
                	frames[i][j][2] = readShort();	// screenY
                	frames[i][j][3] = readShort();	// screenW
                	frames[i][j][4] = readShort();	// screenH
                	frames[i][j][5] = readShort();	// color high
                	frames[i][j][6] = readShort();	// color low
                } else if((flags & 1) != 0) {
                	// gradient rect
                	frames[i][j] = new short[9];
                	frames[i][j][0] = 1;
                	frames[i][j][1] = readShort();	// screenX
                	frames[i][j][2] = readShort();	// screenY
                	frames[i][j][3] = readShort();	// screenW
                	frames[i][j][4] = readShort();	// screenH
                	frames[i][j][5] = readShort();	// color1 high
                	frames[i][j][6] = readShort();	// color1 low
                	frames[i][j][7] = readShort();	// color2 high
                	frames[i][j][8] = readShort();	// color2 low
                } else {
                	// default image
                	frames[i][j] = new short[4];
                	frames[i][j][0] = 0;
                	frames[i][j][1] = (short) (bitmask & 0x0FFF);	// id
                	frames[i][j][2] = readShort();	// screenX
                	frames[i][j][3] = readShort();	// screenY
                }
                // A parsed sprite is therefore left stopped (status 64) until start or restart,
                // with the last section's type bits still in the low bits.
                flags |= 64;
            }
        }
    }
    
    public final int getAnimation() {
        return frame;
    }
    public final void prepare() {
        frame = 0;
        frameTime = 0;
    }
    public final short getStatus() {
        // Masks to the three status bits, hiding the type and clip bits.
        return (short)(flags & 0x70);
    }
    public final void nextAnimation() {
        if (++frame >= frames.length) {
            frame = 0;
        }
        frameTime = 0;
    }
    public final void restart() {
        // Looping: clears the status and sets 32, which update never stops on.
        flags &= ~0x70;
        flags |= 32;
    }
    public final void start() {
        flags &= ~0x70;
        // Play once: bit 16 makes update stop the sprite when the last frame wraps to the first.
        flags |= 16;
    }
    public final void stop() {
        flags &= ~0x70;
        flags |= 64;
        frameTime = 0;
    }
    public final void setAnimation(final int fr) {
        frame = (byte)fr;
        frameTime = 0;
    }
    public final void setPosition(final int x, final int y) {
        posX = (short)x;
        posY = (short)y;
    }
    /**
     * Advances at most one frame per call. With a duration of 50, frameTime 40 and 30 elapsed, the
     * sum 70 exceeds 50, leaving 20 on the next frame; a sum equal to the duration does not
     * advance.
     */
    public final void update(final long elapsedTime) {
        if ((flags & 0x40) == 0x0) {
        	// The compound assignment narrows the long sum to short.
        	frameTime += elapsedTime;
        	if(frameTime > frameDurations[frame]) {
        		frameTime -= frameDurations[frame];
        		if (++frame >= frames.length) {
        			frame = 0;
        			if ((flags & 16) != 0x0) {
        				// A play-once sprite ends showing frame 0.
        				stop();
        			}
        		}
        	}
        }
    }
    
    public final void paint(final Graphics graphics) {
    	final short[][] frame = frames[this.frame];
    	boolean dirtyClip = false;
    	for (int i = 0; i < frame.length; i++) {
    		final short[] section;
    		if(dirtyClip) {
    			graphics.setClip(0, 0, WIDTH, HEIGHT);
    			dirtyClip = false;
    		}
    		// Clipped image: the section's screen rectangle is the visible window and the image is
    		// shifted back by the source offset. Screen 10,20 with source 30,40 draws the image at
    		// posX-20, posY-20 and shows its pixels from 30,40 onward.
    		if(((section = frame[i])[0] & 2) != 0) {
    			// image
    			if((flags & 128) != 0) {
    				graphics.clipRect(DISPLAY_X + posX + section[2], DISPLAY_Y + posY + section[3], section[6], section[7]);
    				graphics.drawImage(images[section[1] & 0xFF], DISPLAY_X + posX + section[2] - section[4], DISPLAY_Y + posY + section[3] - section[5], Graphics.LEFT | Graphics.TOP);
    				graphics.setClip(clipX, clipY, clipW, clipH);
    			} else {
    				graphics.setClip(DISPLAY_X + posX + section[2], DISPLAY_Y + posY + section[3], section[6], section[7]);
    				graphics.drawImage(images[section[1] & 0xFF], DISPLAY_X + posX + section[2] - section[4], DISPLAY_Y + posY + section[3] - section[5], Graphics.LEFT | Graphics.TOP);
    				dirtyClip = true;
    			}
    		} else if((section[0] & 8) != 0) {
    			// filled rect
				graphics.setColor((section[5] << 16) + (section[6] & 0xFFFF));
    			// The color set above is rebuilt from the two shorts: high 0x00FF and low 0x8000
    			// (read as -32768) give 0xFF8000, and the mask keeps the negative low half from
    			// lowering the high half.
    			graphics.fillRect(DISPLAY_X + posX + section[1], DISPLAY_Y + posY + section[2], section[3], section[4]);
    		} else if((section[0] & 4) != 0) {
    			// outlined rect
				graphics.setColor((section[5] << 16) + (section[6] & 0xFFFF));
    			graphics.drawRect(DISPLAY_X + posX + section[1], DISPLAY_Y + posY + section[2], section[3], section[4]);
    		} else if((section[0] & 1) != 0) {
    			// gradient rect
    			drawGradient(graphics, DISPLAY_X + posX + section[1], DISPLAY_Y + posY + section[2], section[3], section[4],
    					(section[5] << 16) + (section[6] & 0xFFFF), (section[7] << 16) + (section[8] & 0xFFFF));
    		} else {
    			// default image
        		graphics.drawImage(images[section[1] & 0xFF], DISPLAY_X + posX + section[2], DISPLAY_Y + posY + section[3], Graphics.LEFT | Graphics.TOP);
    		}
    	}
    }
    
    private final void drawGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int color1, final int color2) {
    	final int r1 = (color1 >> 16) & 0xFF;
    	final int g1 = (color1 >> 8) & 0xFF;
    	final int b1 = color1 & 0xFF;
    	final int r2 = (color2 >> 16) & 0xFF;
    	final int g2 = (color2 >> 8) & 0xFF;
    	final int b2 = color2 & 0xFF;
    	for(int i = 0; i < height; i++) {
    		// The row ratio runs from 0 to 100 percent: height 3 gives 0, 50 and 100, so the first
    		// row is color1 and the last color2; height 1 uses color1 alone.
    		final int ratio = height > 1 ? i * 100 / (height - 1) : 0;
    		graphics.setColor((r1 * (100 - ratio) + r2 * ratio) / 100,
    			(g1 * (100 - ratio) + g2 *  ratio) / 100,
    			(b1 * (100 - ratio) + b2 * ratio) / 100);
    		graphics.drawLine(x, y + i, x + width, y + i);
    	}
    }
    
    public final void paintClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
    	// Bit 128 tells paint to intersect with this clip and restore it, rather than reset to
    	// full screen.
    	flags |= 128;
    	clipX = (short) x;
    	clipY = (short) y;
    	clipW = (short) width;
    	clipH = (short) height;
    	graphics.setClip(x, y, width, height);
    	paint(graphics);
    	// Cleared so that a later plain paint resets clips itself.
    	flags &= ~128;
    }
    
    /**
     * Empties the cache slots this sprite's image sections name; the cache is static, so those
     * images are gone for every sprite until a later create loads them.
     */
    public final void release() {
                for (int i = 0; i < frames.length; i++) {
            final short[][] frame = frames[i];
            for (int j = 0; j < frame.length; j++) {
                if (frame[j][0] == 2 || frame[j][0] == 0) {
                    final short id = frame[j][1];
                    if (images[id] != null) {
                        images[id] = null;
                    }
                }
            }
        }
    }
}
