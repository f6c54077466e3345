/* Stand-in for libmain.so, the app's native library: the game engine and its Steam client, which
 * are not rebuilt here. It does their work on the real files it is given: the game check, the
 * saved login and the engine's main, which only reports what it was handed. */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define JNI(cls, name) Java_io_github_solmenex_opencim_##cls##_##name

/* The files of a complete game: the same as the stand-in depot, stubs/steam/depot/. */
static const char *GAME_FILES[] = { "data/objects.pak", "maps/city.map", NULL };

static void jcopy(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* "" when the game folder holds every game file, else "missing X" for the first one it lacks. */
static void check_game(const char *dir, char *why, size_t n) {
    struct stat st;
    char path[PATH_MAX];
    why[0] = 0;
    for (const char **f = GAME_FILES; *f; f++) {
        snprintf(path, sizeof path, "%s/%s", dir, *f);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
            snprintf(why, n, "missing %s", *f);
            return;
        }
    }
}

/* The saved login is "account\ntoken"; 1 when it names an account. */
static int read_login(const char *file, char *account, size_t n) {
    char buf[512];
    FILE *f = fopen(file, "r");
    if (!f) return 0;
    int ok = fgets(buf, sizeof buf, f) != NULL;
    fclose(f);
    if (!ok) return 0;
    buf[strcspn(buf, "\r\n")] = 0;
    snprintf(account, n, "%s", buf);
    return account[0] != 0;
}

JNIEXPORT jstring JNICALL JNI(SteamBridge, nCheckGame)(JNIEnv *env, jclass c, jstring game) {
    char dir[PATH_MAX], why[PATH_MAX + 16];
    jcopy(env, game, dir, sizeof dir);
    check_game(dir, why, sizeof why);
    return (*env)->NewStringUTF(env, why);
}

JNIEXPORT jstring JNICALL JNI(SteamBridge, nSavedAccount)(JNIEnv *env, jclass c, jstring login) {
    char file[PATH_MAX], account[256];
    jcopy(env, login, file, sizeof file);
    return read_login(file, account, sizeof account) ? (*env)->NewStringUTF(env, account) : NULL;
}

JNIEXPORT void JNICALL JNI(SteamBridge, nForgetLogin)(JNIEnv *env, jclass c, jstring login) {
    char file[PATH_MAX];
    jcopy(env, login, file, sizeof file);
    unlink(file);
}

/* The engine: it reports the folders it was handed and whether the game there is complete. */
JNIEXPORT jint JNICALL JNI(GameActivity, nMain)(JNIEnv *env, jclass c, jstring game, jstring data,
                                                jstring documents) {
    char g[PATH_MAX], d[PATH_MAX], o[PATH_MAX], why[PATH_MAX + 16];
    jcopy(env, game, g, sizeof g);
    jcopy(env, data, d, sizeof d);
    jcopy(env, documents, o, sizeof o);
    check_game(g, why, sizeof why);
    printf("libmain stand-in: game %s, data %s, documents %s: %s\n", g, d, o,
           why[0] ? why : "game complete");
    fflush(stdout);
    return why[0] ? 1 : 0;
}
