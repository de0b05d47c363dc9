package com.evterix.pt_mobile;

public final class CounterUtil {

    /**
     * Arrays have fixed sizes, 256 and 258 entries. bitsToGo cycles from 8 down to 1.
     */
    public static final class CounterState {
        public final int[] charToIndex = new int[256];
        public final int[] indexToChar = new int[258];
        public final int[] cumFreq = new int[258];
        public final int[] freq = new int[258];
        public int bitsToGo;
        public long low;
        public long high;
        public long bitsToFollow;
    }

    /**
     * Outputs the bit, then its opposite once per unit of bitsToFollow. That makes bitsToFollow + 1
     * outputs, e.g. bitsToFollow 3 gives 4 outputs, and bitsToFollow ends at 0.
     */
    public static void outputBitPlusFollow(CounterState state, int bit) {
        outputBit(state, bit);
        while (state.bitsToFollow > 0L) {
            if (bit > 0) {
                outputBit(state, 0);
            } else {
                outputBit(state, 1);
            }
            state.bitsToFollow -= 1L;
        }
    }

    public static void outputBit(CounterState state, int bit) {
        // From 1 bitsToGo drops to 0 and wraps to 8, so 8, 7, …, 1, 8.
        state.bitsToGo--;
        if (state.bitsToGo == 0) {
            state.bitsToGo = 8;
        }
    }
}
