/* Stand-in for libmain.so, the app's native library: the game engine and its Steam client, which
 * are not rebuilt here. It does their work on the real files it is given: the game check, the
 * saved login, the engine's main (which only reports what it was handed), and Steam sessions that
 * sign in and download.
 * Steam's sign-in and content servers, the e-mail and the phone's Steam app can't be had either:
 * a session plays them from the folder that the environment variable STEAM_STANDIN names:
 *   accounts           "name password guard e-mail" a line; guard none, email or app
 *   depot/             the files a download writes into the game folder
 *   outbox/<account>   the Steam Guard code that was mailed, or that the Steam app shows
 *   approve            the phone's answer, used once: "<account>" confirms a password sign-in,
 *                      "<account> <challenge URL>" approves a QR code sign-in */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <qrencode.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define MESSAGE (PATH_MAX + 128)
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

/* ---- Steam sessions ---- */

typedef struct {
    pthread_mutex_t mu;
    pthread_t worker;
    int working;   /* the download thread runs or is still to be joined */
    int stop;      /* cancelled or destroyed: the download stops at its next chunk */
    char game[PATH_MAX], login[PATH_MAX];
    char phase[32], qr[64], code[16], hint[128], message[MESSAGE], account[128];
    char guard_code[8];
    int seq, files, wrong, allow_code;
    long long done, total;
} Session;

static void changed(Session *s) { s->seq++; }

static void set_phase(Session *s, const char *phase) {
    snprintf(s->phase, sizeof s->phase, "%s", phase);
    changed(s);
}

static void fail(Session *s, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(s->message, sizeof s->message, fmt, ap);
    va_end(ap);
    set_phase(s, "failed");
}

/* A path in the stand-in folder; 0, with the session failed, when STEAM_STANDIN is not set. */
static int standin(Session *s, char *out, size_t n, const char *name) {
    const char *dir = getenv("STEAM_STANDIN");
    if (!dir || !*dir) {
        fail(s, "no Steam here: STEAM_STANDIN does not name the Steam stand-in's folder");
        return 0;
    }
    snprintf(out, n, "%s/%s", dir, name);
    return 1;
}

/* Looks the account up in the stand-in's accounts file: 1 found, 0 not, -1 with the session failed. */
static int find_account(Session *s, const char *name, char *pass, char *guard, char *mail) {
    char path[PATH_MAX], line[1024], n[128];
    FILE *f;
    int found = 0;
    if (!standin(s, path, sizeof path, "accounts")) return -1;
    if (!(f = fopen(path, "r"))) { fail(s, "cannot read %s: %s", path, strerror(errno)); return -1; }
    while (!found && fgets(line, sizeof line, f))
        found = line[0] != '#' && sscanf(line, "%127s %127s %15s %255s", n, pass, guard, mail) == 4
                && strcmp(n, name) == 0;
    fclose(f);
    return found;
}

static void random_text(char *out, int n, const char *alphabet) {
    unsigned char r[64];
    FILE *f = fopen("/dev/urandom", "r");
    if (!f || fread(r, 1, n, f) != (size_t) n) abort();
    fclose(f);
    for (int i = 0; i < n; i++) out[i] = alphabet[r[i] % strlen(alphabet)];
    out[n] = 0;
}

static int mkdirs(char *path) {
    for (char *p = path + 1; *p; p++)
        if (*p == '/') {
            *p = 0;
            int r = mkdir(path, 0755);
            *p = '/';
            if (r != 0 && errno != EEXIST) return -1;
        }
    return mkdir(path, 0755) != 0 && errno != EEXIST ? -1 : 0;
}

static void measure(const char *dir, long long *total) {
    DIR *d = opendir(dir);
    struct dirent *e;
    struct stat st;
    char path[PATH_MAX];
    while (d && (e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) measure(path, total);
        else *total += st.st_size;
    }
    if (d) closedir(d);
}

static int io_error(char *bad, const char *path) {
    snprintf(bad, MESSAGE, "%s: %s", path, strerror(errno));
    return -1;
}

/* Copies one file a chunk at a time: 0, -1 with the reason in bad, or 1 when stopped. */
static int copy_file(Session *s, const char *from, const char *to, char *bad) {
    char buf[65536];
    size_t n;
    int r = 0;
    FILE *in = fopen(from, "rb"), *out;
    if (!in) return io_error(bad, from);
    if (!(out = fopen(to, "wb"))) { r = io_error(bad, to); fclose(in); return r; }
    while (r == 0 && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) { r = io_error(bad, to); break; }
        pthread_mutex_lock(&s->mu);
        if (s->stop) r = 1;
        else { s->done += n; changed(s); }
        pthread_mutex_unlock(&s->mu);
    }
    if (r == 0 && ferror(in)) r = io_error(bad, from);
    fclose(in);
    if (fclose(out) != 0 && r == 0) r = io_error(bad, to);
    if (r == 0) {
        pthread_mutex_lock(&s->mu);
        s->files++;
        changed(s);
        pthread_mutex_unlock(&s->mu);
    }
    return r;
}

static int copy_tree(Session *s, const char *src, char *dst, char *bad) {
    char from[PATH_MAX], to[PATH_MAX];
    struct dirent *e;
    struct stat st;
    int r = 0;
    if (mkdirs(dst) != 0) return io_error(bad, dst);
    DIR *d = opendir(src);
    if (!d) return io_error(bad, src);
    while (r == 0 && (e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        snprintf(from, sizeof from, "%s/%s", src, e->d_name);
        snprintf(to, sizeof to, "%s/%s", dst, e->d_name);
        if (stat(from, &st) != 0) r = io_error(bad, from);
        else if (S_ISDIR(st.st_mode)) r = copy_tree(s, from, to, bad);
        else r = copy_file(s, from, to, bad);
    }
    closedir(d);
    return r;
}

static void *download(void *arg) {
    Session *s = arg;
    char depot[PATH_MAX], bad[MESSAGE], game[PATH_MAX];
    long long total = 0;
    pthread_mutex_lock(&s->mu);
    int ok = standin(s, depot, sizeof depot, "depot");
    snprintf(game, sizeof game, "%s", s->game);
    pthread_mutex_unlock(&s->mu);
    if (!ok) return NULL;
    measure(depot, &total);
    pthread_mutex_lock(&s->mu);
    s->total = total;
    changed(s);
    pthread_mutex_unlock(&s->mu);
    int r = copy_tree(s, depot, game, bad);
    pthread_mutex_lock(&s->mu);
    if (!s->stop) {
        if (r < 0) fail(s, "%s", bad);
        else set_phase(s, "done");
    }
    pthread_mutex_unlock(&s->mu);
    return NULL;
}

/* Writes a small file whole; 0, or -1 with errno set. The file is closed on every path. */
static int write_file(const char *path, const char *text) {
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    int bad = fputs(text, f) < 0;
    return fclose(f) != 0 || bad ? -1 : 0;
}

/* Signed in (with the lock held): saves a fresh login token, never the password, and downloads. */
static void sign_in(Session *s, const char *account) {
    char token[33], login[sizeof s->account + sizeof token];
    if (account != s->account) snprintf(s->account, sizeof s->account, "%s", account);
    random_text(token, 32, "0123456789abcdef");
    snprintf(login, sizeof login, "%s\n%s", s->account, token);
    if (write_file(s->login, login) != 0) {
        fail(s, "cannot save the login to %s: %s", s->login, strerror(errno));
        return;
    }
    s->wrong = 0;
    s->message[0] = 0;
    set_phase(s, "downloading");
    s->working = pthread_create(&s->worker, NULL, download, s) == 0;
    if (!s->working) fail(s, "cannot start the download");
}

/* Steam sends a Steam Guard code: to the outbox, as the mail or the Steam app would show it. */
static int send_code(Session *s) {
    char path[PATH_MAX];
    if (!standin(s, path, sizeof path, "outbox")) return 0;
    random_text(s->guard_code, 5, "ABCDEFGHJKLMNPQRSTVWXYZ23456789");
    mkdirs(path);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/%s", s->account);
    char text[sizeof s->guard_code + 1];
    snprintf(text, sizeof text, "%s\n", s->guard_code);
    if (write_file(path, text) != 0) {
        fail(s, "cannot send the code to %s: %s", path, strerror(errno));
        return 0;
    }
    return 1;
}

/* The phone's answer, while a session waits for one: used once, then removed. */
static void check_approval(Session *s) {
    char path[PATH_MAX], line[1024], who[128], what[sizeof s->qr], pass[128], guard[16], mail[256];
    int qr = strcmp(s->phase, "show_qr") == 0, found = 0;
    if (!qr && strcmp(s->phase, "confirm_in_app") != 0) return;
    if (!standin(s, path, sizeof path, "approve")) return;
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (!found && fgets(line, sizeof line, f)) {
        what[0] = 0;
        if (sscanf(line, "%127s %63s", who, what) < 1) continue;
        found = qr ? strcmp(what, s->qr) == 0 : strcmp(who, s->account) == 0;
    }
    fclose(f);
    if (!found) return;
    unlink(path);
    if (!qr) sign_in(s, s->account);
    else if ((found = find_account(s, who, pass, guard, mail)) > 0) sign_in(s, who);
    else if (found == 0) fail(s, "no Steam account is named %s", who);
}

#define SESSION ((Session *) (intptr_t) h)

JNIEXPORT jlong JNICALL JNI(SteamBridge, nCreate)(JNIEnv *env, jclass c, jstring game, jstring login) {
    Session *s = calloc(1, sizeof *s);
    pthread_mutex_init(&s->mu, NULL);
    jcopy(env, game, s->game, sizeof s->game);
    jcopy(env, login, s->login, sizeof s->login);
    set_phase(s, "idle");
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL JNI(SteamBridge, nDestroy)(JNIEnv *env, jclass c, jlong h) {
    Session *s = SESSION;
    pthread_mutex_lock(&s->mu);
    s->stop = 1;
    pthread_mutex_unlock(&s->mu);
    if (s->working) pthread_join(s->worker, NULL);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

JNIEXPORT void JNICALL JNI(SteamBridge, nStartPassword)(JNIEnv *env, jclass c, jlong h, jstring user,
                                                        jstring password) {
    Session *s = SESSION;
    char name[128], given[128], pass[128], guard[16], mail[256];
    jcopy(env, user, name, sizeof name);
    jcopy(env, password, given, sizeof given);
    pthread_mutex_lock(&s->mu);
    int known = find_account(s, name, pass, guard, mail);
    if (known == 0) {
        fail(s, "no Steam account is named %s", name);
    } else if (known > 0 && strcmp(pass, given) != 0) {
        fail(s, "wrong password for %s", name);
    } else if (known > 0 && strcmp(guard, "none") == 0) {
        sign_in(s, name);
    } else if (known > 0) {
        snprintf(s->account, sizeof s->account, "%s", name);
        if (send_code(s)) {
            int mailed = strcmp(guard, "email") == 0;
            snprintf(s->code, sizeof s->code, "%s", mailed ? "email" : "app");
            const char *at = strchr(mail, '@');
            snprintf(s->hint, sizeof s->hint, "%s", mailed && at ? at + 1 : "");
            s->allow_code = !mailed;
            set_phase(s, mailed ? "need_code" : "confirm_in_app");
        }
    }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void JNICALL JNI(SteamBridge, nStartQr)(JNIEnv *env, jclass c, jlong h) {
    Session *s = SESSION;
    char id[21], path[PATH_MAX];
    pthread_mutex_lock(&s->mu);
    /* The phone's approval will come through the stand-in's folder, so it must be there. */
    if (standin(s, path, sizeof path, "approve")) {
        random_text(id, 20, "0123456789");
        snprintf(s->qr, sizeof s->qr, "https://s.team/q/1/%s", id);
        set_phase(s, "show_qr");
    }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT jboolean JNICALL JNI(SteamBridge, nStartSaved)(JNIEnv *env, jclass c, jlong h) {
    Session *s = SESSION;
    char account[128], pass[128], guard[16], mail[256];
    pthread_mutex_lock(&s->mu);
    int known = read_login(s->login, account, sizeof account) ? find_account(s, account, pass, guard, mail) : 0;
    if (known > 0) sign_in(s, account);
    pthread_mutex_unlock(&s->mu);
    /* A session that failed to look the account up is started: it shows why. */
    return known != 0;
}

JNIEXPORT void JNICALL JNI(SteamBridge, nSubmitCode)(JNIEnv *env, jclass c, jlong h, jstring code) {
    Session *s = SESSION;
    char given[64];
    jcopy(env, code, given, sizeof given);
    pthread_mutex_lock(&s->mu);
    if (strcmp(s->phase, "need_code") == 0 || (strcmp(s->phase, "confirm_in_app") == 0 && s->allow_code)) {
        if (strcasecmp(given, s->guard_code) == 0) sign_in(s, s->account);
        else { s->wrong = 1; changed(s); }
    }
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT void JNICALL JNI(SteamBridge, nCancel)(JNIEnv *env, jclass c, jlong h) {
    Session *s = SESSION;
    pthread_mutex_lock(&s->mu);
    s->stop = 1;
    set_phase(s, "cancelled");
    pthread_mutex_unlock(&s->mu);
}

JNIEXPORT jstring JNICALL JNI(SteamBridge, nStatus)(JNIEnv *env, jclass c, jlong h) {
    Session *s = SESSION;
    char out[MESSAGE + 1024];
    pthread_mutex_lock(&s->mu);
    check_approval(s);
    snprintf(out, sizeof out, "phase=%s\nqr=%s\ncode=%s\nhint=%s\nmessage=%s\naccount=%s\nseq=%d\n"
             "done=%lld\ntotal=%lld\nfiles=%d\nwrong=%d\nallowCode=%d\n", s->phase, s->qr, s->code,
             s->hint, s->message, s->account, s->seq, s->done, s->total, s->files, s->wrong,
             s->allow_code);
    pthread_mutex_unlock(&s->mu);
    return (*env)->NewStringUTF(env, out);
}

/* The QR code of url as width x width bytes, nonzero for a dark module. */
JNIEXPORT jbyteArray JNICALL JNI(SteamBridge, nQr)(JNIEnv *env, jclass c, jstring url) {
    char u[1024];
    jcopy(env, url, u, sizeof u);
    QRcode *q = QRcode_encodeString(u, 0, QR_ECLEVEL_M, QR_MODE_8, 1);
    if (!q) return NULL;
    int n = q->width * q->width;
    jbyteArray a = (*env)->NewByteArray(env, n);
    jbyte *b = malloc(n);
    for (int i = 0; i < n; i++) b[i] = q->data[i] & 1;
    (*env)->SetByteArrayRegion(env, a, 0, n, b);
    free(b);
    QRcode_free(q);
    return a;
}
