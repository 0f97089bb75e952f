/*
 * Stand-in for rbjni, the RB1 recorder's USB driver (not the real one): the natives of
 * com.quabevik.jni.Quabevik, answering its 27-byte command blocks as the recorder does.
 * The recorder's memory is the image file named by the environment variable QUABEVIK_RB1_IMAGE,
 * in 512-byte sectors: firmware at 0, ident block at 32, state at 128, log at 160, flash clusters
 * (32 sectors) below 2048, the MMC from cluster 2048 (library first, recordings after it).
 * com.quabevik.stub.RB1Recorder (stubs/java) lays out such an image with recordings.
 * The Maven build compiles it into target/bin.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CLUSTER 16384
#define STATE (128 * 512L)
#define MMC 2048

static int op, libwritten;
static long sector, length;
static unsigned char tag[4];

static long be32(unsigned char *b) { return (long) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }
static void set32(unsigned char *b, long v) { b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v; }
static unsigned char bcd(int v) { return v / 10 << 4 | v % 10; }

static int blank(int fd, long cluster)
{
	unsigned char sig[2] = { 0, 0 };
	pread(fd, sig, 2, cluster * CLUSTER);
	return sig[0] != 0x0C || sig[1] != 0xDB;
}

/* recordings start at FirstRecMMC (FirstRecFlash without a card) and end before NextFree */
static long firstrec(unsigned char *s) { return be32(s + (s[3] & 0x08 ? 66 : 62)); }

/* once every recorded cluster is erased, the recording space is free again */
static void tidy(int fd)
{
	unsigned char s[512];
	long c;
	pread(fd, s, 512, STATE);
	for (c = firstrec(s) / 32; c <= (be32(s + 58) - 1) / 32; c++)
		if (!blank(fd, c)) return;
	set32(s + 58, firstrec(s));
	pwrite(fd, s, 512, STATE);
}

static void command(int fd, unsigned char *b)
{
	unsigned char s[512], ff[CLUSTER];
	long c;
	op = b[15];
	length = be32(b + 8);
	sector = be32(b + 17);
	memcpy(tag, b + 4, 4);
	memset(ff, 0xFF, CLUSTER);
	pread(fd, s, 512, STATE);
	if (op == 0xEA) {			/* SETRTC: the clock, and the last sync */
		memcpy(s + 76, b + 17, 7);
		memcpy(s + 88, b + 17, 7);
		s[3] |= 0x04;
		pwrite(fd, s, 512, STATE);
	} else if (op == 0x29) {		/* ERASE a flash cluster */
		pwrite(fd, ff, CLUSTER, sector * 512);
		tidy(fd);
	} else if (op == 0xCA) {		/* CLEAR the flash below the card, all but the private clusters */
		for (c = 6; c < MMC; c++) pwrite(fd, ff, CLUSTER, c * CLUSTER);
		tidy(fd);
	} else if (op == 0xDA && libwritten) {	/* RESET after a new library: recordings go after it */
		for (c = MMC; !blank(fd, c); c++);
		set32(s + 66, c * 32);
		set32(s + 58, c * 32);
		pwrite(fd, s, 512, STATE);
		libwritten = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_com_quabevik_jni_Quabevik_present(JNIEnv *env, jclass cls)
{
	char *image = getenv("QUABEVIK_RB1_IMAGE");
	return image != NULL && access(image, R_OK | W_OK) == 0;
}

JNIEXPORT jint JNICALL Java_com_quabevik_jni_Quabevik_nopen(JNIEnv *env, jobject obj)
{
	char *image = getenv("QUABEVIK_RB1_IMAGE");
	int fd = image == NULL ? -1 : open(image, O_RDWR);
	if (fd < 0) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "no RB1 connected");
	return fd;
}

JNIEXPORT jint JNICALL Java_com_quabevik_jni_Quabevik_nwrite(JNIEnv *env, jobject obj, jint fd, jbyteArray buffer)
{
	jsize n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (n == 27 && memcmp(b, "USBC", 4) == 0) command(fd, (unsigned char *) b);
	else if (op == 0x2A || op == 0xBA) {	/* WRITE, WRITEPRIV */
		pwrite(fd, b, n, sector * 512);
		if (op == 0x2A && sector >= MMC * 32 && length > 0) libwritten = 1;	/* not the erase of a recording */
		tidy(fd);
	} else if (op == 0xFA)			/* DOWNLOAD the firmware */
		pwrite(fd, b, n, 0);
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_com_quabevik_jni_Quabevik_nread(JNIEnv *env, jobject obj, jint fd, jbyteArray buffer)
{
	jsize n = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	time_t now = time(NULL);
	struct tm t;
	ssize_t got = 0;
	memset(b, 0, n);
	if (op == 0x28 || op == 0x38) {		/* READ, READSTATE */
		got = pread(fd, b, n, op == 0x28 ? sector * 512 : STATE);
		memset(b + (got < 0 ? 0 : got), 0xFF, n - (got < 0 ? 0 : got));
	} else {				/* the status of the command */
		memcpy(b, "USBS", 4);
		memcpy(b + 4, tag, 4);
	}
	if (op == 0x38) {			/* the running clock */
		gmtime_r(&now, &t);
		b[76] = bcd(t.tm_sec); b[77] = bcd(t.tm_min); b[78] = bcd(t.tm_hour); b[79] = 0;
		b[80] = bcd(t.tm_mday); b[81] = bcd(t.tm_mon + 1); b[82] = bcd(t.tm_year - 100);
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
	return n;
}

JNIEXPORT void JNICALL Java_com_quabevik_jni_Quabevik_nclose(JNIEnv *env, jobject obj, jint fd)
{
	close(fd);
}
