/* TestCPU's native tests. Each times itself for the seconds it is given and returns its rate in
 * the unit Global.getUnitLabel names for the test (primes, strings and bytes as plain counts). */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef uint32_t u32;
typedef uint64_t u64;
/* Makes the compiler keep the work that wrote p. */
#define KEEP(p) __asm__ __volatile__("" : : "r"(p) : "memory")
#define ROR(x, n) ((x) >> (n) | (x) << (32 - (n)))
#define FN(name) JNICALL Java_com_evterix_pt_1mobile_TestCPU_##name

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

/* xorshift32; seeded with 777 like the Java tests so every run works on the same data */
static u32 rnd(u32 *s)
{
	*s ^= *s << 13; *s ^= *s >> 17; *s ^= *s << 5;
	return *s;
}

#define N 4096

/* 32- and 64-bit add, subtract, multiply and divide on random data: 16 operations a step */
JNIEXPORT jdouble FN(IntegerMathTestNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	u32 a[N], s = 777, x = 0;
	u64 b[N], y = 0, ops = 0;
	double t0 = now(), t;
	for (int i = 0; i < N; i++) {
		a[i] = rnd(&s) | 1;
		b[i] = (u64)rnd(&s) << 32 | rnd(&s) | 1;
	}
	do {
		for (int i = 0; i < N - 1; i++) {
			u32 p = a[i], q = a[i + 1];
			u64 r = b[i], u = b[i + 1];
			x += p + q; x ^= p - q; x += p * q; x += p / q;
			y += r + u; y ^= r - u; y += r * u; y += r / u;
		}
		ops += (N - 1) * 16;
	} while ((t = now() - t0) < secs);
	KEEP(x + y);
	return ops / 1e6 / t;
}

static double floatMath(double secs)
{
	float f[N], fs = 0;
	double d[N], ds = 0, t0 = now(), t;
	u32 s = 777;
	u64 ops = 0;
	for (int i = 0; i < N; i++) {
		f[i] = 0.5f + (rnd(&s) & 0xffff) / 65536.0f;
		d[i] = 0.5 + rnd(&s) / 4294967296.0;
	}
	do {
		for (int i = 0; i < N - 1; i++) {
			fs = (fs + f[i] * f[i + 1]) * 0.5f + f[i] / f[i + 1] - f[i + 1];
			ds = (ds + d[i] * d[i + 1]) * 0.5 + d[i] / d[i + 1] - d[i + 1];
		}
		ops += (N - 1) * 12;
	} while ((t = now() - t0) < secs);
	KEEP(fs + ds);
	return ops / 1e6 / t;
}

JNIEXPORT jdouble FN(FloatingPointMathTestNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return floatMath(secs);
}

/* Trial division of the odd numbers up to 150000 by odd divisors, over again; primes per second */
JNIEXPORT jdouble FN(FindPrimesNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	u64 count = 0;
	double t0 = now(), t;
	do {
		count++; /* 2 */
		for (u32 n = 3; n < 150000; n += 2) {
			u32 d = 3;
			while (d * d <= n && n % d)
				d += 2;
			count += d * d > n;
		}
	} while ((t = now() - t0) < secs);
	return count / t;
}

static int cmpStr(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

/* 20000 strings of 24 letters sorted from their first order each pass; strings per second */
static double sortStrings(double secs)
{
	enum { COUNT = 20000, LEN = 25 };
	char *data = malloc(COUNT * LEN), **p = malloc(COUNT * sizeof *p);
	u32 s = 777;
	u64 n = 0;
	double t0 = now(), t;
	for (int i = 0; i < COUNT * LEN; i++)
		data[i] = i % LEN == LEN - 1 ? 0 : 'A' - 2 + rnd(&s) % 5;
	do {
		for (int i = 0; i < COUNT; i++)
			p[i] = data + i * LEN;
		qsort(p, COUNT, sizeof *p, cmpStr);
		n += COUNT;
	} while ((t = now() - t0) < secs);
	free(data);
	free(p);
	return n / t;
}

JNIEXPORT jdouble FN(SortStringsNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return sortStrings(secs);
}

/* Adaptive arithmetic coder (15-bit) over random 16 KB blocks, as TestCPU.runCompressionTest */
typedef struct { uint8_t out[4096]; u32 n, acc, bits; long pending; } BitOut;

static void put(BitOut *w, int b)
{
	w->acc = w->acc << 1 | b;
	if (++w->bits == 8) {
		w->out[w->n++ & 4095] = (uint8_t)w->acc;
		w->bits = 0;
	}
}

static void emit(BitOut *w, int b)
{
	put(w, b);
	for (; w->pending > 0; w->pending--)
		put(w, !b);
}

static double compress(double secs)
{
	int sort[256], sym[258], count[258], cumul[258];
	uint8_t in[16384];
	BitOut w = {{0}, 0, 0, 0, 0};
	long low = 0, high = (1 << 15) - 1, half = 1 << 14, quarter = 1 << 13, bytes = 0;
	u32 s = 777;
	double t0 = now(), t;
	for (int i = 0; i < 256; i++) {
		sort[i] = i + 1;
		sym[i + 1] = i;
	}
	for (int i = 0; i <= 257; i++) {
		count[i] = 1;
		cumul[i] = 257 - i;
	}
	count[0] = 0;
	do {
		for (int j = 0; j < 5; j++, bytes += sizeof in) {
			for (int l = 0; l < (int)sizeof in; l++)
				in[l] = (uint8_t)rnd(&s);
			for (int l = 0; l < (int)sizeof in; l++) {
				int c = sort[in[l]], i;
				long range = high - low + 1;
				high = low + range * cumul[c - 1] / cumul[0] - 1;
				low = low + range * cumul[c] / cumul[0];
				for (;;) {
					if (high < half)
						emit(&w, 0);
					else if (low >= half) {
						emit(&w, 1);
						low -= half; high -= half;
					} else if (low >= quarter && high < half + quarter) {
						w.pending++;
						low -= quarter; high -= quarter;
					} else
						break;
					low += low;
					high += high + 1;
				}
				if (cumul[0] == (1 << 14) - 1)
					for (int n = 257, cume = 0; n >= 0; n--) {
						count[n] = (count[n] + 1) >> 1;
						cumul[n] = cume;
						cume += count[n];
					}
				for (i = c; count[i] == count[i - 1]; i--)
					;
				if (i < c) {
					int ci = sym[i], cc = sym[c];
					sym[i] = cc; sym[c] = ci;
					sort[ci] = c; sort[cc] = i;
				}
				count[i]++;
				while (i > 0)
					cumul[--i]++;
			}
		}
	} while ((t = now() - t0) < secs);
	KEEP(w.n);
	return bytes / t;
}

JNIEXPORT jdouble FN(CompressDataNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return compress(secs);
}

/* SHA-256 (FIPS 180-4) */
static const u32 K[64] = {
	0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
	0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
	0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
	0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
	0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
	0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
	0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
	0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

static void shaBlock(u32 *h, const uint8_t *p)
{
	u32 w[64], a[8];
	for (int i = 0; i < 64; i++)
		w[i] = i < 16 ? (u32)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3]
			: w[i - 16] + w[i - 7] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ w[i - 15] >> 3)
			+ (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ w[i - 2] >> 10);
	memcpy(a, h, sizeof a);
	for (int i = 0; i < 64; i++) {
		u32 t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
		u32 t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
		memmove(a + 1, a, 7 * sizeof *a);
		a[4] += t1;
		a[0] = t1 + t2;
	}
	for (int i = 0; i < 8; i++)
		h[i] += a[i];
}

static void sha256(const uint8_t *m, size_t n, uint8_t *out)
{
	u32 h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
	uint8_t b[128] = {0};
	size_t full = n & ~(size_t)63, r = n - full, e = r < 56 ? 64 : 128;
	for (size_t o = 0; o < full; o += 64)
		shaBlock(h, m + o);
	memcpy(b, m + full, r);
	b[r] = 0x80;
	for (int k = 0; k < 8; k++)
		b[e - 1 - k] = (uint8_t)((u64)n * 8 >> 8 * k);
	shaBlock(h, b);
	if (e == 128)
		shaBlock(h, b + 64);
	for (int k = 0; k < 32; k++)
		out[k] = (uint8_t)(h[k / 4] >> (24 - 8 * (k % 4)));
}

/* AES-128 (FIPS 197), encryption only; the S-box is built from the GF(2^8) inverses */
typedef struct { uint8_t s[256], rk[176]; } Aes;

static uint8_t xt(uint8_t x)
{
	return (uint8_t)(x << 1 ^ (x & 0x80 ? 0x1b : 0));
}

static void aesInit(Aes *a, const uint8_t *key)
{
	uint8_t p = 1, q = 1, rc = 1;
	do {
		p ^= xt(p);
		q ^= q << 1; q ^= q << 2; q ^= q << 4;
		if (q & 0x80)
			q ^= 0x09;
		a->s[p] = (uint8_t)(q ^ (q << 1 | q >> 7) ^ (q << 2 | q >> 6) ^ (q << 3 | q >> 5) ^ (q << 4 | q >> 4) ^ 0x63);
	} while (p != 1);
	a->s[0] = 0x63;
	memcpy(a->rk, key, 16);
	for (int i = 16; i < 176; i += 4) {
		uint8_t t[4], u;
		memcpy(t, a->rk + i - 4, 4);
		if (i % 16 == 0) {
			u = t[0];
			t[0] = a->s[t[1]] ^ rc; t[1] = a->s[t[2]]; t[2] = a->s[t[3]]; t[3] = a->s[u];
			rc = xt(rc);
		}
		for (int j = 0; j < 4; j++)
			a->rk[i + j] = a->rk[i + j - 16] ^ t[j];
	}
}

static void aesBlock(const Aes *a, uint8_t *b)
{
	for (int r = 0;; r++) {
		uint8_t t[16];
		for (int i = 0; i < 16; i++)
			b[i] ^= a->rk[16 * r + i];
		if (r == 10)
			break;
		for (int i = 0; i < 16; i++) /* SubBytes and ShiftRows */
			t[i] = a->s[b[(i + 4 * (i % 4)) % 16]];
		if (r == 9)
			memcpy(b, t, 16);
		else
			for (int c = 0; c < 16; c += 4) { /* MixColumns */
				uint8_t x = t[c] ^ t[c + 1] ^ t[c + 2] ^ t[c + 3];
				for (int j = 0; j < 4; j++)
					b[c + j] = t[c + j] ^ x ^ xt(t[c + j] ^ t[c + (j + 1) % 4]);
			}
	}
}

/* ECDSA signing on P-256: 256-bit numbers in 8 32-bit limbs, low limb first, Montgomery products */
typedef struct { u32 m[8], inv, r2[8], one[8]; } Mod;
typedef struct { u32 x[8], y[8], z[8]; } Pt;

static u32 add8(u32 *r, const u32 *a, const u32 *b)
{
	u64 c = 0;
	for (int i = 0; i < 8; i++, c >>= 32)
		r[i] = (u32)(c += (u64)a[i] + b[i]);
	return (u32)c;
}

static u32 sub8(u32 *r, const u32 *a, const u32 *b)
{
	u64 c = 0;
	for (int i = 0; i < 8; i++, c >>= 63)
		r[i] = (u32)(c = (u64)a[i] - b[i] - c);
	return (u32)c;
}

static void addm(const Mod *M, u32 *r, const u32 *a, const u32 *b)
{
	u32 t[8], c = add8(r, a, b);
	if (c | !sub8(t, r, M->m))
		memcpy(r, t, sizeof t);
}

static void subm(const Mod *M, u32 *r, const u32 *a, const u32 *b)
{
	if (sub8(r, a, b))
		add8(r, r, M->m);
}

/* r = a * b / 2^256 mod m */
static void mulm(const Mod *M, u32 *r, const u32 *a, const u32 *b)
{
	u32 t[10] = {0}, s[8], q;
	for (int i = 0; i < 8; i++) {
		u64 c = 0;
		for (int j = 0; j < 8; j++, c >>= 32)
			t[j] = (u32)(c += (u64)a[j] * b[i] + t[j]);
		c += t[8]; t[8] = (u32)c; t[9] = (u32)(c >> 32);
		q = t[0] * M->inv;
		c = ((u64)q * M->m[0] + t[0]) >> 32;
		for (int j = 1; j < 8; j++, c >>= 32)
			t[j - 1] = (u32)(c += (u64)q * M->m[j] + t[j]);
		c += t[8]; t[7] = (u32)c; t[8] = t[9] + (u32)(c >> 32);
	}
	memcpy(r, t[8] | !sub8(s, t, M->m) ? s : t, sizeof s);
}

static void modInit(Mod *M, const u32 *m)
{
	u32 x = 1, one[8] = {1};
	memcpy(M->m, m, sizeof M->m);
	for (int i = 0; i < 5; i++)
		x *= 2 - m[0] * x;
	M->inv = -x;
	memcpy(M->r2, one, sizeof one);
	for (int i = 0; i < 512; i++)
		addm(M, M->r2, M->r2, M->r2);
	mulm(M, M->one, one, M->r2);
}

/* a^(m-2), the inverse in Montgomery form */
static void invm(const Mod *M, u32 *r, const u32 *a)
{
	u32 e[8], two[8] = {2}, x[8];
	sub8(e, M->m, two);
	memcpy(x, M->one, sizeof x);
	for (int i = 255; i >= 0; i--) {
		mulm(M, x, x, x);
		if (e[i / 32] >> i % 32 & 1)
			mulm(M, x, x, a);
	}
	memcpy(r, x, sizeof x);
}

/* Jacobian doubling for a = -3 */
static void pdbl(const Mod *P, Pt *r)
{
	u32 d[8], g[8], b[8], al[8], t[8];
	mulm(P, d, r->z, r->z); mulm(P, g, r->y, r->y); mulm(P, b, r->x, g);
	subm(P, t, r->x, d); addm(P, al, r->x, d); mulm(P, al, al, t);
	addm(P, t, al, al); addm(P, al, al, t);
	addm(P, r->z, r->y, r->z); mulm(P, r->z, r->z, r->z); subm(P, r->z, r->z, g); subm(P, r->z, r->z, d);
	addm(P, b, b, b); addm(P, b, b, b);
	mulm(P, r->x, al, al); subm(P, r->x, r->x, b); subm(P, r->x, r->x, b);
	subm(P, b, b, r->x); mulm(P, b, al, b);
	mulm(P, g, g, g); addm(P, g, g, g); addm(P, g, g, g); addm(P, g, g, g);
	subm(P, r->y, b, g);
}

/* r += q, q affine (z = 1) */
static void padd(const Mod *P, Pt *r, const Pt *q)
{
	u32 zz[8], u[8], s[8], h[8], hh[8], i4[8], j[8], rr[8], v[8];
	mulm(P, zz, r->z, r->z); mulm(P, u, q->x, zz); mulm(P, s, q->y, r->z); mulm(P, s, s, zz);
	subm(P, h, u, r->x); mulm(P, hh, h, h); addm(P, i4, hh, hh); addm(P, i4, i4, i4);
	mulm(P, j, h, i4); subm(P, rr, s, r->y); addm(P, rr, rr, rr); mulm(P, v, r->x, i4);
	mulm(P, r->x, rr, rr); subm(P, r->x, r->x, j); subm(P, r->x, r->x, v); subm(P, r->x, r->x, v);
	mulm(P, j, r->y, j); addm(P, j, j, j);
	subm(P, v, v, r->x); mulm(P, r->y, rr, v); subm(P, r->y, r->y, j);
	addm(P, r->z, r->z, h); mulm(P, r->z, r->z, r->z); subm(P, r->z, r->z, zz); subm(P, r->z, r->z, hh);
}

typedef struct { Mod p, n; Pt g; } Curve;

static void curveInit(Curve *c)
{
	static const u32 p[8] = {0xffffffff, 0xffffffff, 0xffffffff, 0, 0, 0, 1, 0xffffffff},
		n[8] = {0xfc632551, 0xf3b9cac2, 0xa7179e84, 0xbce6faad, 0xffffffff, 0xffffffff, 0, 0xffffffff},
		gx[8] = {0xd898c296, 0xf4a13945, 0x2deb33a0, 0x77037d81, 0x63a440f2, 0xf8bce6e5, 0xe12c4247, 0x6b17d1f2},
		gy[8] = {0x37bf51f5, 0xcbb64068, 0x6b315ece, 0x2bce3357, 0x7c0f9e16, 0x8ee7eb4a, 0xfe1a7f9b, 0x4fe342e2};
	modInit(&c->p, p);
	modInit(&c->n, n);
	mulm(&c->p, c->g.x, gx, c->p.r2);
	mulm(&c->p, c->g.y, gy, c->p.r2);
	memcpy(c->g.z, c->p.one, sizeof c->g.z);
}

/* x of k*G, plain */
static void mulG(const Curve *c, u32 *x, const u32 *k)
{
	Pt r = c->g;
	u32 zi[8], one[8] = {1};
	int i = 255;
	while (!(k[i / 32] >> i % 32 & 1))
		i--;
	while (--i >= 0) {
		pdbl(&c->p, &r);
		if (k[i / 32] >> i % 32 & 1)
			padd(&c->p, &r, &c->g);
	}
	invm(&c->p, zi, r.z);
	mulm(&c->p, zi, zi, zi);
	mulm(&c->p, x, r.x, zi);
	mulm(&c->p, x, x, one);
}

/* (r, s) for SHA-256(msg) with private key d and nonce k, both in 1..n-1 */
static void sign(const Curve *c, const u32 *d, const u32 *k, const uint8_t *msg, size_t len, u32 *r, u32 *s)
{
	const Mod *n = &c->n;
	uint8_t h[32];
	u32 z[8], t[8], ki[8];
	sha256(msg, len, h);
	for (int i = 0; i < 8; i++)
		z[i] = (u32)h[28 - 4 * i] << 24 | h[29 - 4 * i] << 16 | h[30 - 4 * i] << 8 | h[31 - 4 * i];
	if (!sub8(t, z, n->m))
		memcpy(z, t, sizeof t);
	mulG(c, r, k);
	if (!sub8(t, r, n->m))
		memcpy(r, t, sizeof t);
	mulm(n, t, r, n->r2);
	mulm(n, t, t, d);
	addm(n, t, t, z);
	mulm(n, ki, k, n->r2);
	invm(n, ki, ki);
	mulm(n, s, ki, t);
}

/* A third of the time each for SHA-256, AES-128 (ECB, as the Java test) and ECDSA signing of a
 * 4 KB buffer; the three rates in bytes per second go to res, their mean is returned. */
JNIEXPORT jdouble FN(EncryptDataNative2)(JNIEnv *env, jobject obj, jdouble secs, jint threads, jfloatArray res)
{
	static const uint8_t key[16] = "KEY_PLACEHOLDER_";
	uint8_t buf[4096];
	float rate[3];
	u32 s = 777, d[8], k[8], r[8], sg[8];
	Aes aes;
	Curve c;
	for (int i = 0; i < (int)sizeof buf; i++)
		buf[i] = (uint8_t)rnd(&s);
	aesInit(&aes, key);
	curveInit(&c);
	for (int part = 0; part < 3; part++) {
		u64 bytes = 0;
		double t0 = now(), t;
		do {
			if (part == 0)
				sha256(buf, sizeof buf, buf);
			else if (part == 1)
				for (int i = 0; i < (int)sizeof buf; i += 16)
					aesBlock(&aes, buf + i);
			else {
				for (int i = 0; i < 8; i++) {
					d[i] = rnd(&s);
					k[i] = rnd(&s);
				}
				d[7] >>= 1; k[7] >>= 1; /* below n */
				sign(&c, d, k, buf, sizeof buf, r, sg);
				memcpy(buf, sg, sizeof sg);
			}
			bytes += sizeof buf;
		} while ((t = now() - t0) < secs / 3);
		rate[part] = (float)(bytes / t);
	}
	KEEP(buf);
	if (res != NULL)
		(*env)->SetFloatArrayRegion(env, res, 0, 3, rate);
	return ((double)rate[0] + rate[1] + rate[2]) / 3;
}

/* 2D balls under gravity in a unit box, elastic collisions, each thread moving its share of them;
 * every frame is 1/60 s of simulated time; frames per second */
#define BALLS 400
#define RAD 0.012f
#define DT (1 / 60.0f)

typedef struct {
	float p[BALLS][2], v[BALLS][2], nv[BALLS][2];
	pthread_barrier_t bar;
	int threads;
	volatile int stop;
	long frames;
	double t0, secs;
} World;

typedef struct { World *w; int id; } Part;

static void *physics(void *arg)
{
	Part *part = arg;
	World *w = part->w;
	int a = BALLS * part->id / w->threads, b = BALLS * (part->id + 1) / w->threads;
	for (;;) {
		for (int i = a; i < b; i++) {
			float vx = w->v[i][0], vy = w->v[i][1] - 9.81f * DT;
			for (int k = 0; k < BALLS; k++) {
				float dx = w->p[k][0] - w->p[i][0], dy = w->p[k][1] - w->p[i][1], d2 = dx * dx + dy * dy, d, rel;
				if (d2 == 0 || d2 >= 4 * RAD * RAD)
					continue;
				d = sqrtf(d2);
				rel = ((w->v[i][0] - w->v[k][0]) * dx + (w->v[i][1] - w->v[k][1]) * dy) / d;
				if (rel > 0) { /* approaching: swap the velocity parts along the line of centres */
					vx -= rel * dx / d;
					vy -= rel * dy / d;
				}
			}
			if ((w->p[i][0] < RAD && vx < 0) || (w->p[i][0] > 1 - RAD && vx > 0))
				vx = -0.9f * vx;
			if ((w->p[i][1] < RAD && vy < 0) || (w->p[i][1] > 1 - RAD && vy > 0))
				vy = -0.9f * vy;
			w->nv[i][0] = vx;
			w->nv[i][1] = vy;
		}
		pthread_barrier_wait(&w->bar);
		for (int i = a; i < b; i++)
			for (int j = 0; j < 2; j++)
				w->p[i][j] += (w->v[i][j] = w->nv[i][j]) * DT;
		if (part->id == 0) {
			w->frames++;
			w->stop = now() - w->t0 >= w->secs;
		}
		pthread_barrier_wait(&w->bar);
		if (w->stop)
			return NULL;
	}
}

JNIEXPORT jdouble FN(PhysicsNative)(JNIEnv *env, jobject obj, jdouble secs, jint threads)
{
	World *w = calloc(1, sizeof *w);
	Part parts[64];
	pthread_t tid[64];
	u32 s = 777;
	double fps;
	if (threads < 1)
		threads = 1;
	if (threads > 64)
		threads = 64;
	for (int i = 0; i < BALLS; i++) {
		w->p[i][0] = 0.05f + 0.9f * (i % 20) / 20;
		w->p[i][1] = 0.05f + 0.9f * (i / 20) / 20;
		w->v[i][0] = (rnd(&s) % 200 - 100) / 100.0f;
		w->v[i][1] = (rnd(&s) % 200 - 100) / 100.0f;
	}
	w->threads = threads;
	w->secs = secs;
	pthread_barrier_init(&w->bar, NULL, threads);
	w->t0 = now();
	for (int i = 0; i < threads; i++) {
		parts[i].w = w;
		parts[i].id = i;
		if (i > 0)
			pthread_create(&tid[i], NULL, physics, &parts[i]);
	}
	physics(&parts[0]);
	for (int i = 1; i < threads; i++)
		pthread_join(tid[i], NULL);
	fps = w->frames / (now() - w->t0);
	pthread_barrier_destroy(&w->bar);
	free(w);
	return fps;
}

/* 4x4 float matrix products in 4-wide vectors (SSE, NEON: whatever the target has); millions
 * of matrices per second */
typedef float v4 __attribute__((vector_size(16)));

JNIEXPORT jdouble FN(ExtendedInstructionsTest)(JNIEnv *env, jobject obj, jdouble secs)
{
	enum { M = 64 };
	v4 a[M][4], b[M][4], c[M][4];
	u32 s = 777, k = 0;
	u64 n = 0;
	double t0 = now(), t;
	for (int m = 0; m < M; m++)
		for (int r = 0; r < 4; r++)
			for (int j = 0; j < 4; j++) {
				a[m][r][j] = (rnd(&s) & 0xffff) / 65536.0f;
				b[m][r][j] = (rnd(&s) & 0xffff) / 65536.0f;
			}
	do {
		for (int rep = 0; rep < 256; rep++, k++) {
			for (int m = 0; m < M; m++) {
				const v4 *x = a[m], *y = b[(m + k) % M];
				for (int r = 0; r < 4; r++)
					c[m][r] = x[r][0] * y[0] + x[r][1] * y[1] + x[r][2] * y[2] + x[r][3] * y[3];
			}
			KEEP(c);
		}
		n += 256 * M;
	} while ((t = now() - t0) < secs);
	return n / 1e6 / t;
}

/* The Java single-thread mix: a third of the time each, weighted as TestCPU weighs them */
JNIEXPORT jdouble FN(SingleThreadNative)(JNIEnv *env, jobject obj, jdouble secs)
{
	return 0.56 * floatMath(secs / 3) + 0.34 * sortStrings(secs / 3) + 0.19 * (compress(secs / 3) / 1024.0);
}
