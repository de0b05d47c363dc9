/* TestDisk's native read and write tests. Each goes over a file of the given size at the given
 * path in buffer-sized reads or writes, again and again for `secs` seconds (at least once), and
 * returns bytes per second, or one of the error codes below, which TestDisk maps to its results. */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <time.h>
#include <unistd.h>

enum { E_ARGS = 1, E_MEMORY = 2, E_OPEN = 3, E_SHORT = 4, E_READ = 8, E_WRITE = 9 };

#define FN(name) JNICALL Java_com_evterix_pt_1mobile_TestDisk_##name

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

/* Opens without the page cache (O_DIRECT, buffers aligned to the block size) where the file
 * system allows it; *direct says which. */
static int openFile(const char *path, int flags, int *direct)
{
	int fd = open(path, flags | O_DIRECT, 0600);
	*direct = fd >= 0;
	return fd >= 0 ? fd : open(path, flags, 0600);
}

/* Writes the file once; E_WRITE if a write or the flush to the device fails. */
static int writeFile(const char *path, const char *buf, int bufSize, int fileSize)
{
	int direct, fd = openFile(path, O_WRONLY | O_CREAT | O_TRUNC, &direct), err = 0;
	if (fd < 0)
		return E_OPEN;
	for (int done = 0; done < fileSize && !err; done += bufSize)
		err = write(fd, buf, bufSize) != bufSize;
	err |= fsync(fd) != 0;
	close(fd);
	return err ? E_WRITE : 0;
}

/* Reads the file once, first dropping it from the page cache; says whether much of it stayed
 * cached all the same (mincore). */
static int readFile(const char *path, char *buf, int bufSize, int fileSize, int *cached)
{
	int direct, fd = openFile(path, O_RDONLY, &direct);
	long got = 0, n;
	if (fd < 0)
		return E_OPEN;
	if (!direct) {
		long page = sysconf(_SC_PAGESIZE), pages = (fileSize + page - 1) / page, in = 0;
		unsigned char *vec = malloc(pages);
		void *map;
		posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
		map = mmap(NULL, fileSize, PROT_READ, MAP_SHARED, fd, 0);
		if (vec != NULL && map != MAP_FAILED && mincore(map, fileSize, vec) == 0)
			for (long i = 0; i < pages; i++)
				in += vec[i] & 1;
		if (map != MAP_FAILED)
			munmap(map, fileSize);
		free(vec);
		*cached |= in > pages / 10;
	}
	while ((n = read(fd, buf, bufSize)) > 0)
		got += n;
	close(fd);
	return n < 0 ? E_READ : got < fileSize ? E_SHORT : 0;
}

static double run(JNIEnv *env, jobject obj, double secs, int bufSize, int fileSize, jstring jpath, int blockSize, int reading)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID progress = (*env)->GetMethodID(env, cls, "updateProgress", "(I)V");
	jmethodID cacheInUse = (*env)->GetMethodID(env, cls, "cacheInUse", "(Z)V");
	const char *path;
	char *buf;
	double t0, t, bytes = 0;
	int err = 0, cached = 0, sent = 0;
	uint32_t s = 777;
	if (progress == NULL || cacheInUse == NULL)
		return E_ARGS;
	if (bufSize <= 0 || fileSize < bufSize || fileSize % bufSize != 0)
		return E_ARGS;
	if (posix_memalign((void **)&buf, blockSize, bufSize) != 0)
		return E_MEMORY;
	for (int i = 0; i < bufSize; i++) {
		s ^= s << 13; s ^= s >> 17; s ^= s << 5;
		buf[i] = (char)s;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (reading)
		err = writeFile(path, buf, bufSize, fileSize);
	t0 = now();
	do {
		int p;
		if (!err)
			err = reading ? readFile(path, buf, bufSize, fileSize, &cached) : writeFile(path, buf, bufSize, fileSize);
		bytes += fileSize;
		t = now() - t0;
		p = t >= secs ? 100 : (int)(t / secs * 10) * 10;
		if (p > sent && !err)
			(*env)->CallVoidMethod(env, obj, progress, sent = p);
	} while (!err && t < secs);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	free(buf);
	(*env)->CallVoidMethod(env, obj, cacheInUse, (jboolean)(cached != 0));
	return err ? err : bytes / t;
}

JNIEXPORT jdouble FN(StandardReadNative)(JNIEnv *env, jobject obj, jdouble secs, jint bufSize, jint fileSize, jstring path, jint blockSize)
{
	return run(env, obj, secs, bufSize, fileSize, path, blockSize, 1);
}

JNIEXPORT jdouble FN(StandardWriteNative)(JNIEnv *env, jobject obj, jdouble secs, jint bufSize, jint fileSize, jstring path, jint blockSize)
{
	return run(env, obj, secs, bufSize, fileSize, path, blockSize, 0);
}
