/*
 * Declares the Java side of native Steam login calls, whose library loads when the class first
 * initialises. Most calls take the long handle returned by nCreate, built from a game directory
 * and a login file path. nStatus returns a "key=value" text block, and Status.parse turns it into
 * typed fields.
 */
package io.github.solmenex.opencim;

// JNI bridge to the native Steam login in libmain.so.
final class SteamBridge {
    static { System.loadLibrary("main"); }

    private SteamBridge() { }

    // Status snapshot parsed from the native "key=value\n" block.
    static final class Status {
        String phase = "idle";
        String qr = "";
        String code = "";
        String message = "";
        String hint = "";
        String account = "";
        /**
         * -1 means no seq key was reported.
         */
        int seq = -1;
        long done, total;
        int files;
        boolean wrong, allowCode;

        /**
         * A null input, missing keys or unknown keys all leave the defaults in place. Lines are
         * split at the first '=', so a value may itself contain '='. A flag is true only when its
         * value is exactly "1".
         */
        static Status parse(String s) {
            Status st = new Status();
            if (s == null) return st;
            for (String line : s.split("\n")) {
                int q = line.indexOf('=');
                if (q < 0) continue;
                String k = line.substring(0, q), v = line.substring(q + 1);
                switch (k) {
                    case "phase": st.phase = v; break;
                    case "qr": st.qr = v; break;
                    case "code": st.code = v; break;
                    case "message": st.message = v; break;
                    case "hint": st.hint = v; break;
                    case "account": st.account = v; break;
                    // seq and files are cast from long to int, so values outside the int range are
                    // truncated.
                    case "seq": st.seq = (int) parseLong(v); break;
                    case "done": st.done = parseLong(v); break;
                    case "total": st.total = parseLong(v); break;
                    case "files": st.files = (int) parseLong(v); break;
                    case "wrong": st.wrong = v.equals("1"); break;
                    case "allowCode": st.allowCode = v.equals("1"); break;
                }
            }
            return st;
        }

        /**
         * A malformed number becomes 0, so "seq=x" yields 0 rather than the -1 default.
         */
        private static long parseLong(String v) {
            try { return Long.parseLong(v); } catch (NumberFormatException e) { return 0; }
        }
    }

    // --- native ---
    static native String nSavedAccount(String loginFile);
    static native long nCreate(String gameDir, String loginFile);
    static native void nDestroy(long h);
    static native boolean nStartSaved(long h);
    static native void nStartQr(long h);
    static native void nStartPassword(long h, String user, String pass);
    static native void nSubmitCode(long h, String code);
    static native String nStatus(long h);
    static native byte[] nQr(String url);
    static native void nCancel(long h);
    static native void nForgetLogin(String loginFile);
    static native String nCheckGame(String gameDir);
}
