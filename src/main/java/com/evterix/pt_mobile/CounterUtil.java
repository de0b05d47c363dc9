package com.evterix.pt_mobile;

public final class CounterUtil {

    /**
     * Arrays have fixed sizes, 256 and 258 entries. Phase cycles from 8 down to 1.
     */
    public static final class CounterState {
        public final int[] symbols = new int[256];
        public final int[] buffer = new int[258];
        public final int[] lengths = new int[258];
        public final int[] codes = new int[258];
        public int phase;
        public long offset;
        public long total;
        public long remaining;
    }

    /**
     * Steps once, then once more per unit of remaining. That makes remaining + 1 steps, e.g.
     * remaining 3 gives 4 steps, and remaining ends at 0.
     */
    public static void advance(CounterState state, int signal) {
        stepCounter(state, signal);
        while (state.remaining > 0L) {
            if (signal > 0) {
                stepCounter(state, 0);
            } else {
                stepCounter(state, 1);
            }
            state.remaining -= 1L;
        }
    }

    public static void stepCounter(CounterState state, int signal) {
        // From 1 the phase drops to 0 and wraps to 8, so 8, 7, …, 1, 8.
        state.phase--;
        if (state.phase == 0) {
            state.phase = 8;
        }
    }
}
