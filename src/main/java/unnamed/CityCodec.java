/*
 * Encodes three bytes at a time into four alphabet characters and pads the last group with '='.
 * Decoding reverses this and checks three things: the length is a multiple of 4, each character is
 * in the alphabet, and '=' appears only as trailing padding.
 */
package unnamed;

/*
  A reversible text codec: Base64 of the UTF-8 bytes. Text that is not Base64 throws.
*/
public final class CityCodec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(String text) {
        byte[] b = Util.stringToBytes(text);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < b.length; i += 3) {
            // "Ma" gives the bytes 0x4D 0x61 and n = 0x4D6100, whose 6-bit groups 19, 22 and 4
            // give "TWE"; the fourth position is past the end, so the result is "TWE=".
            int n = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0)
                | (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
            for (int j = 0; j < 4; j++)
                out.append(i + j - 1 < b.length ? ALPHABET.charAt((n >> (18 - 6 * j)) & 63) : '=');
        }
        return out.toString();
    }

    public static String decode(String text) {
        if (text.length() % 4 != 0)
            throw new IllegalArgumentException(text);
        // "TWE=" has one pad, so 4 / 4 * 3 - 1 = 2 bytes are allocated.
        int pad = text.endsWith("==") ? 2 : text.endsWith("=") ? 1 : 0;
        byte[] b = new byte[text.length() / 4 * 3 - pad];
        for (int i = 0; i < text.length(); i += 4) {
            int n = 0;
            for (int j = 0; j < 4; j++) {
                int k = ALPHABET.indexOf(text.charAt(i + j));
                // '=' passes only in the last pad positions, where it counts as 0 bits; anywhere
                // else, or any other unknown character, throws.
                if (k < 0 && !(text.charAt(i + j) == '=' && i + j >= text.length() - pad))
                    throw new IllegalArgumentException(text);
                n = n << 6 | Math.max(k, 0);
            }
            // The bound on b.length drops the padding bytes of the last group.
            for (int j = 0; j < 3 && i / 4 * 3 + j < b.length; j++)
                b[i / 4 * 3 + j] = (byte)(n >> (16 - 8 * j));
        }
        return Util.bytesToString(b, 0, b.length);
    }
}
