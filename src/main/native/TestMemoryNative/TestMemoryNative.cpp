// TestMemory's native tests. Each runs for the seconds it is given, reports progress through
// TestMemory.updateProgress(int) and returns bytes per second, except the container test
// (thousands of operations per second) and the latency test (nanoseconds per read).
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <map>
#include <vector>

// Makes the compiler keep the work that wrote or read p.
#define KEEP(p) __asm__ __volatile__("" : : "r"(p) : "memory")
#define FN(name) JNICALL Java_com_evterix_pt_1mobile_TestMemory_##name

static const size_t MB = 1024 * 1024;

static double now()
{
	timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static uint32_t rnd(uint32_t &s)
{
	s ^= s << 13; s ^= s >> 17; s ^= s << 5;
	return s;
}

// Elapsed time of a test, sending each further tenth of it to TestMemory.updateProgress.
struct Clock {
	JNIEnv *env;
	jobject obj;
	jmethodID progress;
	double t0, secs;
	int sent;
	Clock(JNIEnv *e, jobject o, double s) : env(e), obj(o), t0(now()), secs(s), sent(0)
	{
		progress = env->GetMethodID(env->GetObjectClass(obj), "updateProgress", "(I)V");
	}
	// seconds so far; false once the time is up
	bool running(double &t)
	{
		t = now() - t0;
		int p = t >= secs ? 100 : (int)(t / secs * 10) * 10;
		if (p > sent && progress != NULL)
			env->CallVoidMethod(obj, progress, sent = p);
		return t < secs;
	}
};

static uint64_t readBlock(const uint64_t *p, size_t bytes)
{
	uint64_t s[4] = {0, 0, 0, 0};
	for (size_t i = 0; i < bytes / 8; i += 4)
		for (int j = 0; j < 4; j++)
			s[j] += p[i + j];
	return s[0] + s[1] + s[2] + s[3];
}

// Reads one block over and over: 64 KB stays in the caches, 64 MB does not.
static double readTest(JNIEnv *env, jobject obj, double secs, size_t bytes)
{
	uint64_t *p = (uint64_t *)malloc(bytes), sum = 0;
	double total = 0, t;
	if (p == NULL)
		return -1;
	memset(p, 0x5a, bytes);
	for (Clock c(env, obj, secs); c.running(t); total += bytes) {
		KEEP(p);
		sum += readBlock(p, bytes);
	}
	KEEP(sum);
	free(p);
	return total / t;
}

extern "C" JNIEXPORT jdouble FN(ReadCNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return readTest(env, obj, secs, 64 * 1024);
}

extern "C" JNIEXPORT jdouble FN(ReadLNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return readTest(env, obj, secs, 64 * MB);
}

extern "C" JNIEXPORT jdouble FN(WriteNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	size_t bytes = 64 * MB;
	uint64_t *p = (uint64_t *)malloc(bytes), v = 0;
	double total = 0, t;
	if (p == NULL)
		return -1;
	for (Clock c(env, obj, secs); c.running(t); total += bytes, v++) {
		for (size_t i = 0; i < bytes / 8; i++)
			p[i] = v;
		KEEP(p);
	}
	free(p);
	return total / t;
}

// Database-like work on the standard containers: records appended to a table, indexed by a
// random key in a map, looked up by key and deleted; thousands of operations per second.
extern "C" JNIEXPORT jdouble FN(STLContainersNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	struct Record { uint32_t key, value[7]; };
	const int COUNT = 10000;
	uint32_t s = 777, sum = 0;
	double ops = 0, t;
	for (Clock c(env, obj, secs); c.running(t); ops += 4.0 * COUNT) {
		std::vector<Record> table;
		std::map<uint32_t, size_t> index;
		for (int i = 0; i < COUNT; i++) {
			Record r = {rnd(s), {(uint32_t)i}};
			table.push_back(r);
		}
		for (size_t i = 0; i < table.size(); i++)
			index[table[i].key] = i;
		for (size_t i = 0; i < table.size(); i++) {
			std::map<uint32_t, size_t>::iterator it = index.find(table[i].key);
			sum += table[it->second].value[0];
		}
		for (size_t i = 0; i < table.size(); i++)
			index.erase(table[i].key);
	}
	KEEP(sum);
	return ops / 1000 / t;
}

// Copies between the halves of a block a quarter of the available RAM in size (16 to 256 MB).
extern "C" JNIEXPORT jdouble FN(LargeNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	uint64_t quarter = (uint64_t)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE) / 4 / MB * MB;
	size_t bytes = quarter < 16 * MB ? 16 * MB : quarter > 256 * MB ? 256 * MB : (size_t)quarter;
	char *p = (char *)malloc(bytes);
	double total = 0, t;
	if (p == NULL)
		return -1;
	memset(p, 0x5a, bytes);
	for (Clock c(env, obj, secs); c.running(t); total += bytes / 2) {
		memcpy(p + bytes / 2, p, bytes / 2);
		KEEP(p);
	}
	free(p);
	return total / t;
}

// Follows a random cycle through 64 MB, one cache line per step; nanoseconds per step.
extern "C" JNIEXPORT jdouble FN(LatencyNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	const uint32_t LINES = 64 * MB / 64, STEPS = 1 << 18;
	uint32_t *next = (uint32_t *)malloc(64 * MB), *order = (uint32_t *)malloc(LINES * sizeof *order);
	uint32_t s = 777, at = 0;
	double steps = 0, t;
	if (next == NULL || order == NULL)
		return -1;
	for (uint32_t i = 0; i < LINES; i++)
		order[i] = i;
	for (uint32_t i = LINES - 1; i > 0; i--) { // Sattolo: one cycle through every line
		uint32_t j = rnd(s) % i, k = order[i];
		order[i] = order[j];
		order[j] = k;
	}
	for (uint32_t i = 0; i < LINES; i++)
		next[order[i] * 16] = order[(i + 1) % LINES] * 16;
	free(order);
	for (Clock c(env, obj, secs); c.running(t); steps += STEPS)
		for (uint32_t i = 0; i < STEPS; i++)
			at = next[at];
	KEEP(at);
	free(next);
	return t / steps * 1e9;
}

struct Reader {
	const uint64_t *p;
	size_t bytes;
	volatile int *stop;
	double total;
	uint64_t sum;
};

static void *readUntilStop(void *arg)
{
	Reader *r = (Reader *)arg;
	while (!*r->stop) {
		r->sum += readBlock(r->p, r->bytes);
		r->total += r->bytes;
	}
	return NULL;
}

// Each thread reads its own share of a block of the given size; bytes per second of all threads.
extern "C" JNIEXPORT jdouble FN(ThreadedNative)(JNIEnv *env, jobject obj, jdouble secs, jint threads, jlong size)
{
	Reader r[64];
	pthread_t tid[64];
	volatile int stop = 0;
	double total = 0, t;
	if (threads < 1)
		threads = 1;
	if (threads > 64)
		threads = 64;
	size_t share = (size_t)size / threads / 64 * 64;
	uint64_t *p = share ? (uint64_t *)malloc(share * threads) : NULL;
	if (p == NULL)
		return -1;
	memset(p, 0x5a, share * threads);
	Clock c(env, obj, secs);
	for (int i = 0; i < threads; i++) {
		Reader one = {p + share / 8 * i, share, &stop, 0, 0};
		r[i] = one;
		pthread_create(&tid[i], NULL, readUntilStop, &r[i]);
	}
	while (c.running(t))
		usleep(10000);
	stop = 1;
	for (int i = 0; i < threads; i++) {
		pthread_join(tid[i], NULL);
		total += r[i].total;
		KEEP(r[i].sum);
	}
	t = now() - c.t0;
	free(p);
	return total / t;
}
