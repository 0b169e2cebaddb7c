package ru.alrotia.SharedLibrary;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int android_build = 0x7f0f0000;

        public static final int config = 0x7f0f0001;

        public static final int digests32 = 0x7f0f0003;

        public static final int digests64 = 0x7f0f0004;

        public static final int digestsx86 = 0x7f0f0005;

        public static final int digestsx86_64 = 0x7f0f0006;

        public static final int license = 0x7f0f0009;

        public static final int root = 0x7f0f000a;

        private raw() {
        }
    }
}
