package bytes;

import java.nio.charset.Charset;

final class Bytes2 {
    public final static Charset UTF_8 = Charset.forName("UTF-8");

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // (offset | count) is negative if either value is negative. Comparing arrayLength - offset
        // < count instead of offset + count > arrayLength avoids overflow. For example, size=10,
        // offset=4, count=7 throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    public static short reverseShort(short s) {
        // Masking to 0xFFFF drops sign extension, so >>> 8 yields only the high byte; 0x1234
        // becomes 0x3412.
        int i = s & 0xFFFF;
        return (short) (((i & 0xFF00) >>> 8) | ((i & 0x00FF) << 8));
    }

    public static int reverseInt(int i) {
        return ((i & 0xFF000000) >>> 24) | ((i & 0x00FF0000) >>> 8) | ((i & 0x0000FF00) << 8)
                | ((i & 0x000000FF) << 24);
    }

    // 不声明受检异常而直接重新抛出任意异常
    public static void sneakyRethrow(Throwable t) {
        Bytes2.<Error>throwUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    public static boolean rangeEquals(byte[] segmentBytes, int segmentPos, byte[] bytesBytes,
            int bytesOffset, int bytesLimit) {
        // Bounds are not checked; both arrays must hold bytesLimit bytes from their start
        // positions.
        for (int i = 0; i < bytesLimit; i++) {
            if (segmentBytes[i + segmentPos] != bytesBytes[i + bytesOffset])
                return false;
        }
        return true;
    }
}
