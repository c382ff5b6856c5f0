/*
 * Checks sprite playback and painting by writing a layout byte by byte into a shared buffer. For
 * one loop callback, reflection puts that layout in place of Sprite's static data, offsets and
 * images, and the game's own values are put back afterwards. Each test resets the buffer, writes
 * its layout, then checks status and animation values or the pixels painted onto a black image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sprites read from a layout written here, swapped in for the game's own between two ticks. */
class SpriteTest {
    /**
     * One buffer is shared by all tests. Each test resets it before writing, and withLayout takes
     * a copy of its bytes inside the callback.
     */
    private static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private static final DataOutputStream out = new DataOutputStream(bytes);

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    static void shorts(int... values) throws Exception {
        for (int value : values) {
            // writeShort writes the low 16 bits big-endian, so values such as 0x8000 and 0xFFFF
            // fit in two bytes.
            out.writeShort(value);
        }
    }

    static void set(String name, Object value) throws Exception {
        // Uses a null target because these fields are static, and setAccessible lets private
        // fields be written.
        Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the check with the layout written so far as the sprite table, then puts the game's back. */
    static void withLayout(short[] offsets, Image[] images, Game.Check check) throws Exception {
        // The game's values are read before the swap so that the finally block can restore them,
        // even after a failed assertion.
        Object data = Game.get(Sprite.class, "data");
        Object gameOffsets = Game.get(Sprite.class, "offsets");
        Object gameImages = Game.get(Sprite.class, "images");
        Game.onLoop(() -> {
            try {
                set("data", bytes.toByteArray());
                set("offsets", offsets);
                set("images", images);
                check.run();
            } finally {
                set("data", data);
                set("offsets", gameOffsets);
                set("images", gameImages);
            }
            return null;
        });
    }

    @Test
    void startPlaysOnceThenStopsWhileRestartKeepsCycling() throws Exception {
        bytes.reset();
        out.writeByte(2);
        for (int frame = 0; frame < 2; frame++) {
            shorts(1, 1, 0x8000, 0, 0, 1, 1, 0, frame);
        }
        // Offset 0 points sprite 0 at the start of the buffer. The image array has 39 slots, all
        // null, because this layout paints nothing.
        withLayout(new short[] {0}, new Image[39], () -> {
            Sprite sprite = Sprite.create(0);
            // A new sprite reports status 64. After start, it steps to animation 1 and back to 0
            // with status 64, then stays on 0. After restart, it keeps cycling: it stays on 0 with
            // status 32 for two updates and reaches 1 on the third.
            assertEquals(64, sprite.getStatus());
            sprite.start();
            sprite.update(11);
            assertEquals(1, sprite.getAnimation());
            sprite.update(11);
            assertEquals(0, sprite.getAnimation());
            assertEquals(64, sprite.getStatus());
            sprite.update(11);
            assertEquals(0, sprite.getAnimation());
            sprite.restart();
            sprite.update(11);
            sprite.update(11);
            assertEquals(0, sprite.getAnimation());
            assertEquals(32, sprite.getStatus());
            sprite.update(11);
            assertEquals(1, sprite.getAnimation());
        });
    }

    /**
     * Paints each one-pixel column in its own colour for the full height, so columns needs at
     * least width entries.
     */
    static Image filled(int width, int height, int... columns) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        for (int x = 0; x < width; x++) {
            graphics.setColor(columns[x]);
            graphics.fillRect(x, 0, 1, height);
        }
        return image;
    }

    @Test
    void readsAndPaintsEachSectionType() throws Exception {
        bytes.reset();
        out.writeByte(1);
        shorts(1, 6);
        shorts(0x8000, 0, 0, 2, 2, 0x00FF, 0x0000);
        shorts(0x4000, 4, 0, 3, 3, 0x0000, 0x7F00);
        shorts(0x1000, 0, 4, 4, 3, 0x0000, 0x00FF, 0x00FF, 0x0000);
        shorts(0x0002, 14, 0);
        shorts(0x2001, 10, 0, 2, 0, 2, 2);
        shorts(0x4000, 16, 2, 2, 2, 0x00FF, 0xFFFF);
        // Only images 1 and 2 are set. Image 1 is white, white, blue, blue across its four
        // columns, and image 2 is all cyan.
        Image[] images = new Image[39];
        images[1] = filled(4, 2, 0xFFFFFF, 0xFFFFFF, 0x0000FF, 0x0000FF);
        images[2] = filled(2, 2, 0x00FFFF, 0x00FFFF);
        int[] pixels = new int[20 * 8];
        withLayout(new short[] {0}, images, () -> {
            Image target = Image.createImage(20, 8);
            Graphics graphics = target.getGraphics();
            // Black fill, so a pixel that nothing paints reads 0.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 20, 8);
            Sprite.create(0).paint(graphics);
            target.getRGB(pixels, 0, 20, 0, 0, 20, 8);
        });
        // Each row holds x, y and the expected RGB value. The pixel is found at y * 20 + x, and
        // masking with 0xFFFFFF drops the alpha byte.
        int[][] expected = {
            {1, 1, 0xFF0000}, {4, 0, 0x007F00}, {5, 1, 0}, {0, 4, 0x0000FF}, {0, 6, 0xFF0000},
            {14, 0, 0x00FFFF}, {10, 0, 0x0000FF}, {12, 0, 0}, {16, 2, 0xFFFFFF}
        };
        for (int[] pixel : expected) {
            assertEquals(pixel[2], pixels[pixel[1] * 20 + pixel[0]] & 0xFFFFFF, "pixel " + pixel[0] + "," + pixel[1]);
        }
    }
}
