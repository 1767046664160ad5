/*
 * libbdpty: the native half of PtyNative. createSubprocess opens a pseudo-terminal pair, sets its
 * window size and forks a child that starts a new session with the slave side as its controlling
 * terminal and standard streams, changes to cwd and executes cmd with argv and env; it returns the
 * master descriptor and the child's pid. setWinSize resizes the terminal (the kernel signals
 * SIGWINCH to its foreground group), waitFor reaps the child and returns its exit code (128 plus
 * the signal number when a signal ended it), and hangup sends SIGHUP to the child's process group.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

/* Copies a Java String[] into a NULL-terminated C array. */
static char **to_array(JNIEnv *env, jobjectArray array) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    char **out = calloc((size_t) n + 1, sizeof(char *));
    if (!out) return NULL;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_array(char **array) {
    if (!array) return;
    for (char **p = array; *p; p++) free(*p);
    free(array);
}

JNIEXPORT jintArray JNICALL Java_com_elvinor_braindesktop_terminal_PtyNative_createSubprocess(
        JNIEnv *env, jclass clazz, jstring cmd, jstring cwd, jobjectArray argv, jobjectArray envp,
        jint cols, jint rows) {
    int master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (master < 0) return NULL;
    char slave_name[64];
    if (grantpt(master) || unlockpt(master) || ptsname_r(master, slave_name, sizeof slave_name)) {
        close(master);
        return NULL;
    }
    struct termios tios;
    if (tcgetattr(master, &tios) == 0) {
        tios.c_iflag |= IUTF8;
        tcsetattr(master, TCSANOW, &tios);
    }
    struct winsize size = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    ioctl(master, TIOCSWINSZ, &size);

    const char *cmd_chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    const char *cwd_chars = (*env)->GetStringUTFChars(env, cwd, NULL);
    char *path = strdup(cmd_chars);
    char *dir = strdup(cwd_chars);
    (*env)->ReleaseStringUTFChars(env, cmd, cmd_chars);
    (*env)->ReleaseStringUTFChars(env, cwd, cwd_chars);
    char **args = to_array(env, argv);
    char **vars = to_array(env, envp);

    pid_t pid = fork();
    if (pid == 0) {
        /* Only async-signal-safe calls from here to exec. */
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (int sig = 1; sig < NSIG; sig++) signal(sig, SIG_DFL);
        setsid();
        int slave = open(slave_name, O_RDWR);
        if (slave < 0) _exit(127);
        ioctl(slave, TIOCSCTTY, 0);
        dup2(slave, 0);
        dup2(slave, 1);
        dup2(slave, 2);
#ifdef SYS_close_range
        if (syscall(SYS_close_range, 3, ~0U, 0) != 0)
#endif
            for (int fd = 3; fd < 65536; fd++) close(fd);
        if (chdir(dir) != 0) chdir("/");
        execve(path, args, vars);
        static const char message[] = "exec failed\r\n";
        write(2, message, sizeof message - 1);
        _exit(127);
    }
    free(path);
    free(dir);
    free_array(args);
    free_array(vars);
    if (pid < 0) {
        close(master);
        return NULL;
    }
    /* The Java side owns the master from here; O_CLOEXEC keeps it out of later children. */
    jintArray result = (*env)->NewIntArray(env, 2);
    if (!result) {
        close(master);
        return NULL;
    }
    jint values[2] = { master, (jint) pid };
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT void JNICALL Java_com_elvinor_braindesktop_terminal_PtyNative_setWinSize(
        JNIEnv *env, jclass clazz, jint fd, jint cols, jint rows) {
    struct winsize size = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    ioctl(fd, TIOCSWINSZ, &size);
}

JNIEXPORT jint JNICALL Java_com_elvinor_braindesktop_terminal_PtyNative_waitFor(
        JNIEnv *env, jclass clazz, jint pid) {
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elvinor_braindesktop_terminal_PtyNative_hangup(
        JNIEnv *env, jclass clazz, jint pid) {
    /* The child leads its own session and group, so the whole job gets the hangup. */
    kill(-pid, SIGHUP);
}
