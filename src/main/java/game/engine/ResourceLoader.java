/*
 * Shared static helpers for the game: a reader that returns a whole MIDlet resource as bytes, one
 * Random for all picks, and a digit picker for the stage number.
 */
package game.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

/** Reads the MIDlet's resources and holds the small helpers the game shares. */
public class ResourceLoader {
    private static final Random random = new Random();

    /** The bytes of a resource of the MIDlet, or null when it is not there or cannot be read. */
    public static byte[] load(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            // A missing resource gives null rather than an exception.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks until read reports no more bytes.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** A number from 0 to n-1. */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /** The digit of the stage number that the intro shows: frame 0 the tens, frame 1 the units. */
    public static int spriteIndexFor(int stage, int frame) {
        // Example: stage 37, frame 0 gives 37 / 10 % 10 = 3; frame 1 gives 37 % 10 = 7.
        return (frame == 0 ? stage / 10 : stage) % 10;
    }
}
