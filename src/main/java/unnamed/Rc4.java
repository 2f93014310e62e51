/*
 * Implements the RC4 stream cipher. The constructor runs the key schedule once into state. Each
 * encrypt or decrypt call copies that state and starts the keystream from the beginning, so the
 * two methods match and no call depends on an earlier one.
 */
package unnamed;

public final class Rc4 {
    private byte[] state;

    public Rc4(String key) {
        // Key bytes come from the platform default encoding; the key needs at least one byte,
        // because passwd[0] is read on the first step.
        byte passwd[] = key.getBytes();
        int i, j, t;

        state = new byte[256];
        for (i = 0; i < 256; i++)
            state[i] = (byte) i;

        j = 0;
        int k = 0;
        for (i = 0; i < 256; i++) {
            // Masking with 0xFF makes the signed byte sum an index mod 256: j = 0, state[i] = -1
            // (255) and key byte 2 give 1.
            j = (j + state[i] + passwd[k]) & 0xFF;
            t = state[i];
            state[i] = state[j];
            state[j] = (byte) t;
            k = (k + 1) % passwd.length;
        }
    }

    public final byte[] encrypt(byte[] data) {
        byte s[] = new byte[256];
        byte out[] = new byte[data.length];
        int i = 0, j = 0;
        System.arraycopy(state, 0, s, 0, s.length);
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            byte temp = s[i];
            s[i] = s[j];
            s[j] = temp;
            int t = (s[i] + s[j]) & 0xFF;
            out[k] = (byte) (data[k] ^ s[t]);
        }
        return out;
    }

    public final byte[] decrypt(byte[] data) {
        byte s[] = new byte[256];
        byte out[] = new byte[data.length];
        int i = 0, j = 0;
        System.arraycopy(state, 0, s, 0, s.length);
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            byte temp = s[i];
            s[i] = s[j];
            s[j] = temp;
            int t = (s[i] + s[j]) & 0xFF;
            out[k] = (byte) (data[k] ^ s[t]);
        }
        return out;
    }
}
