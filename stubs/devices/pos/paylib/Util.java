// Stand-in for the Ciontek PayLib byte/BCD helpers (pos.paylib, a vendor jar with no public coordinates).
package pos.paylib;

public class Util {
    /** Packed BCD bytes as their digits, two per byte. */
    public static String Bcd2String(byte[] bcd) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bcd) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    /** Digits packed two per byte (BCD); an odd count is padded with a trailing F. */
    public static byte[] string2ByteArray(String digits) {
        String s = digits.length() % 2 == 0 ? digits : digits + "F";
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
        }
        return out;
    }
}
