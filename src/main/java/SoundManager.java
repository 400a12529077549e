/*
 * Loads nine sounds from the resource /t.dat once and plays them by index. Each entry is a UTF
 * string turned into bytes by decodeSound before being wrapped in a Sound. If reading fails, the
 * error is printed and the remaining entries stay null.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundManager {
    public static Sound[] sounds;
    private static int currentSound;

    public static void loadSounds() {
        readSounds();
    }

    private static void readSounds() {
        Object obj = new Object();
        sounds = new Sound[9];

        try {
            InputStream in = obj.getClass().getResourceAsStream("/t.dat");
            DataInputStream dataInputStream = new DataInputStream(in);

            for (int i = 0; i < 9; i++) {
                String encodedData = dataInputStream.readUTF();
                sounds[i] = decodeSound(encodedData);
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static Sound decodeSound(String encodedData) {
        int dataLength = encodedData.length() / 2;
        byte[] decodedData = new byte[dataLength];
        int j = 0;

        for (int i = 0; i < dataLength; i++) {
            // Two characters per byte, each minus 'A' giving a nibble, high first; e.g. "BC" is (1
            // << 4) + 2 = 18.
            decodedData[i] = (byte) (((encodedData.charAt(j++) - 65) << 4) + (encodedData.charAt(j++) - 65));
        }

        return new Sound(decodedData, 1);
    }

    public static void playSound(int index) {
        sounds[index].play(1);
        currentSound = index;
    }
}
