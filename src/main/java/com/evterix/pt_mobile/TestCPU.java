/*
 * Runs CPU benchmark tests, each either in Java or through the native library, on worker threads,
 * and records a throughput score per test. runTest posts a start message to the handler and builds
 * one TestWorker per thread, each writing its score into its own slot of a shared results array.
 * It then polls until every thread ends, sums the slots into devInfo.memoryScores and posts
 * progress and completion messages. Java workers share the instance's seeded data arrays, which
 * are filled on first use as tracked by the ready flags. Each test loops until its duration has
 * passed and divides the work done by the measured time.
 */
package com.evterix.pt_mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TestCPU {

	/**
	 * The thread count is clamped to at least one; the native library is loaded only when isNative
	 * is set, and run() calls the native methods only in that case.
	 */
	public TestCPU(TestListFragment.TestMessageHandler messageHandler, int numThreads, boolean isNative)
	{
		if(numThreads < 1)
			numThreads = 1;
		
		this.numThreads = numThreads;
		mainMsgHandler = messageHandler;
		useNativeCode = isNative;
		
		if(useNativeCode == true)
			System.loadLibrary("TestCPUNative");

		Global.writeDebugLog("Starting CPU Tests...");
		Global.writeDebugLog("Num threads: " + numThreads);
		Global.writeDebugLog("Test Duration: " + durationInSecs + " seconds");
	}
	
	/**
	 * Sorts arr[left..right] in place by Hoare-style partitioning, comparing rows as strings ended
	 * by a '\0' char. The left scan passes rows greater than the pivot and the right scan passes
	 * smaller ones, so larger strings end up first: the order is descending.
	 */
	public static void QuickSort(char[][] arr, int left, int right) {

	 	if (right<=left) return; // do nothing for arrays of zero or one elements
	    
	    // The pivot is a reference to a row, and swaps move references, so its contents stay fixed
	    // even if its slot changes.
	    char pivot[] = arr[(left + right) / 2];
	    int i = left;
	    int j = right;
	    while (i <= j) {
	    	// Both scans are bounded by right and left, so they stop at the range edge even when
	    	// no row meets the stop test.
	    	for (; i < right; i++) {
	    		char arr2[] = arr[i];
	    		int diff;
				// Compares char by char and stops at the first difference or at arr2's terminator;
				// for equal strings diff is 0 there. Each row must hold a '\0', or the index runs
				// past the row.
				for (int i1 = 0;true;i1++)
				{
					// diff is >0 if character in arr2 is lower than char in pivot
					diff = pivot[i1] - arr2[i1];
					if (diff != 0 || arr2[i1] == '\0')
						break;
				}
				
				if(diff >= 0)
					break;
	    	}
	    	
	    	for (; j > left; j--) {
	    		char arr2[] = arr[j];
	    		int diff;
	    		for (int i2 = 0;true;i2++)
	    		{
	    			diff = pivot[i2] - arr2[i2];
	    			if (diff != 0 || arr2[i2] == '\0')
	    				break;
	    		}
	    		
	    		if(diff <= 0)
	    			break;
	    	}
	    	
	    	// After a swap both indexes move inward; once they cross, [left..j] and [i..right] are
	    	// sorted recursively.
	    	if (i <= j) {
	    		char swap[] = arr[i]; 
		        arr[i] = arr[j];
		        arr[j] = swap;
		        i++;
		        j--;
	    	}
	    }
	    
	    if (left < j)
	    	QuickSort(arr, left, j);
	    if (i < right)
	    	QuickSort(arr, i, right);
	}
	
	/**
	 * Runs one test on one thread and stores its score in results[workerIdx]; each worker has its
	 * own slot.
	 */
	public final class TestWorker implements Runnable {
		public final int 			testnum;
		public final double[]		results;
		public final int 			workerIdx;
		public final float[]		encryptionResults;

		public TestWorker(int testnum, double[] results, int workerIdx, float[] encryptionResults) { 
			this.testnum = testnum;
			this.results = results;
			this.workerIdx = workerIdx;
			
			// A null row is replaced by a private three-element array, so the native encryption
			// test always gets a writable buffer.
			this.encryptionResults = (encryptionResults != null) ? encryptionResults : new float[3];
			
		}

		public final void run() {
			
			// In native mode every test goes to a native method and the Java code below is
			// skipped; an unknown test number leaves the slot unchanged.
			if(useNativeCode == true)
			{
				switch(testnum)
				{
					case 0:
						results[workerIdx] = IntegerMathTestNative(durationInSecs);
						break;
					case 1:
						results[workerIdx] = FloatingPointMathTestNative(durationInSecs);
						break;
					case 2:
						results[workerIdx] = FindPrimesNative(durationInSecs);
						break;
					case 3:
						results[workerIdx] = SortStringsNative(durationInSecs);
						break;
					case 4:
						// Only the encryption and physics natives receive numThreads; the
						// encryption native also gets this worker's three-element row.
						results[workerIdx] = EncryptDataNative2(durationInSecs, numThreads, encryptionResults);
						break;
					case 5:
						results[workerIdx] = CompressDataNative(durationInSecs);
						break;
					case 6:
						results[workerIdx] = PhysicsNative(durationInSecs, numThreads);
						break;
					case 7:
						results[workerIdx] = ExtendedInstructionsTest(durationInSecs);
						break;
					
					case 8:
						results[workerIdx] = SingleThreadNative(durationInSecs);
						break;
						
					default: ;
						
				}
			
				return;
			}

			switch(testnum)
			{
				case 0:
				{
					long runEndTime;
			        int loopcnt = 0, loopEnd = 300, myIntTmp;
			        int myIntVar1, myIntVar2;
			        long myLongVar1, myLongVar2;
			        // The duration in nanoseconds: 6.0 s gives 6,000,000,000.
			        long endTime = (long)(durationInSecs * 1E9);
			        
			        // The data come from seed 777, so every run divides the same numbers; zero int
			        // divisors are replaced by 1.
			        if(intDataReady == false)
			        {
			        	Random myRandom = new Random(777);
			        	for(int i = 0; i<intData.length; i++)
			        	{
			        		intData[i] = myRandom.nextInt();
				        	if(intData[i] == 0)
				        		intData[i] = 1;
			        	}

			        	Random myRandom2 = new Random(777);
			        	for(int i = 0; i<longData.length; i++)
			        	{
			        		longData[i] = myRandom2.nextLong();
				        	if(longData[i] == 0)
				        		longData[i] = 0;
			        	}
			        	
			        	intDataReady = true;
			        }
			        
			        long begin = System.nanoTime();  
			        long lLoopCnt = 0;
			        int idx = 0;
			        while(true)
			        {
			        	// Each iteration reads two ints and two longs and does one division of
			        	// each; idx advances by two.
			        	loopcnt++;
						myIntVar1 	= intData[idx++];
						myLongVar1	= longData[idx - 1];
						myIntVar2	= intData[idx++];
						myLongVar2	= longData[idx - 1];
						myIntTmp	= myIntVar1 / myIntVar2;
						myLongVar1	= myLongVar1 / myLongVar2;
			        	
			        	// The clock is read only every 300 iterations, and each batch is credited
			        	// 300 × 40 = 12,000 operations.
			        	if(loopcnt == loopEnd)
			        	{
			        		lLoopCnt += loopEnd * 40;
			        		loopcnt = 0;
			        		runEndTime = System.nanoTime() - begin;
			        		if(runEndTime > endTime)
			        			break;
			        	}
			        	
			        	// Resetting before idx reaches 19998 keeps idx and idx + 1 inside the
			        	// 20000-element arrays.
			        	if(idx >= intData.length - 2)// just in case
			        		idx = 0;
			        }
			        
			        double millionMathOps = lLoopCnt;
			        millionMathOps = millionMathOps / 1E06;

			        double runTimeInSeconds = runEndTime;
			        runTimeInSeconds = runTimeInSeconds / 1E9;
			        // Example: 1,000 batches give 12,000,000 operations, which is 12 MOps; over 6
			        // s that is 2 MOps per second.
			        double mopsPerSec = millionMathOps / runTimeInSeconds;
			    	results[workerIdx] = mopsPerSec;
					Global.writeDebugLog("Integer Math Test: " + mopsPerSec + " MOps / Sec");
					
					break;
				}
				case 1:
					results[workerIdx] = TestCPU.this.RunFloatingPointTests(durationInSecs);
					break;
				case 2:
				{
			        long runLength = (long)(durationInSecs * 1E9);
			    	// count starts at 1 to include the prime 2, since only odd candidates from 3
			    	// upward are tested.
			    	long	count = 1;
			    	double  start = 3L;
			        double  limit = (long) Math.sqrt(start);
			        
			        long	elapsedTime;

			        long begin = System.nanoTime();  
			        long	num2 = 3;
			        
			        while (true)
					{
						// Odd candidates meet (num2 - 1) % 15000 == 0 at 15001, 30001 and so on,
						// so the clock is read once per 7,500 candidates.
						if(((num2 - 1) % 15000) == 0)
						{
							elapsedTime = System.nanoTime() - begin;
							if(elapsedTime > runLength)
							{
								double primes = count;
								double primesPerSec = primes / (elapsedTime / 1E9);
								Global.writeDebugLog("Find Prime Numbers: " + primesPerSec + " Primes / Second");
								results[workerIdx] = primesPerSec;
								break;
							}
							
							// At 150001 the search restarts from 3; count gains 1 for the prime 2
							// again, and limit is reset to floor(sqrt(3)) = 1. The score counts
							// primes found over all passes.
							if(num2 >= 150000) // restart the search from 3
							{
								count = count + 1;
								limit = (long) Math.sqrt(start);
								num2 = 3;
							}
						}
						
						// limit tracks floor(sqrt(num2)) step by step; for example, at num2 = 25
						// it moves from 4 to 5, so 5 is tried as a divisor.
						while ((limit + 1) * (limit + 1) <= num2)
						{
							limit = limit + 1;
						}
				        
						boolean  flag = true;
			            long	  num = 3;
			            
			            // Trial division uses odd divisors from 3 up to limit; the candidates are
			            // odd, so 2 need not be tried.
			            while (num <= limit)
			         	{
			            	if ((num2 % num) == 0L)
			                {
			                	flag = false;
			                	break;
			                }
			        		num += 2L;
			         	}

			        	if(flag == true)
							count = count + 1;
						
						num2 += 2;
					}			        
					break;
				}
					
				case 3:
					results[workerIdx] = TestCPU.this.RunStringSortTests(durationInSecs);
					break;
					
				case 4:
				{
			        // The key bytes come from a fixed string; if AES rejects their length, init
			        // throws InvalidKeyException and the slot gets -13.
			        byte key[] = "KEY_PLACEHOLDER_".getBytes();
			        byte buffer[] = new byte[4096];
			        SecretKeySpec skeyspec;

			        long	ec, runEndTime, time;
			        Cipher	cipher;

			        skeyspec = new SecretKeySpec(key, "AES");
			        
			        Random myRandom = new Random(777);
			        long endTime = (long)(durationInSecs * 1E9);
					myRandom.nextBytes(buffer);
					
					try {
				        // ECB with no padding needs whole 16-byte blocks; 4096 bytes is 256
				        // blocks, so doFinal returns a buffer of the same size. Each failure
				        // leaves its own negative score from -11 to -15.
				        cipher = Cipher.getInstance("AES/ECB/NoPadding");
						
						cipher.init (Cipher.ENCRYPT_MODE, skeyspec);
					}
					catch (NoSuchAlgorithmException e)
					{
						results[workerIdx] = -11;
						e.printStackTrace();
						break;
					}
					catch (NoSuchPaddingException e)
					{
						results[workerIdx] = -12;
						e.printStackTrace();
						break;
					}
					catch (InvalidKeyException e)
					{
						results[workerIdx] = -13;
						e.printStackTrace();
						break;
					}

					time = System.nanoTime();
					ec = 0;
					while (true)
					{
						try {
							// Each pass encrypts the previous pass's ciphertext in place of the
							// buffer.
							buffer = cipher.doFinal(buffer);
						} catch (IllegalBlockSizeException e) {
							results[workerIdx] = -14;
							e.printStackTrace();
							break;
						} catch (BadPaddingException e) {
							results[workerIdx] = -15;
							e.printStackTrace();
							break;
						}
					
						ec += 1;
						
						// The clock is read every 100 buffers. For example, 100,000 buffers in 6 s
						// give 409,600,000 / 6 ≈ 68.3 million bytes per second.
						if ((ec % 100) == 0)
						{
							runEndTime = System.nanoTime() - time;
							if (runEndTime > endTime)
							{
								double answer = (ec * 4096.0) / (runEndTime / 1E9);
								results[workerIdx] = answer;
								Global.writeDebugLog("Data Encryption: " + answer + " bytes/sec Block Size: " + buffer.length + " Bytes");

								break;
							}
						}
					}
					
					break;
				}
					
				case 5:
					results[workerIdx] = runCompressionTest(durationInSecs);
					break;
				// Tests 6 and 7 have no Java version and score 0.0.
				case 6:
					results[workerIdx] = 0.0;
					break;
				case 7:
					results[workerIdx] = 0.0;
					break;
				case 8:
		    		// Each of the three parts runs a third of the duration (2 s of 6), and their
		    		// results are weighted and added; the compression rate is divided by 1024
		    		// first.
		    		results[workerIdx] = 	0.56 * RunFloatingPointTests(durationInSecs / 3) +
		    								0.34 * RunStringSortTests(durationInSecs / 3) +
		    								0.19 * (runCompressionTest(durationInSecs / 3) / 1024.0);
		    		break;
		    	default:;
					
			}
			
		}
	}

	/**
	 * Implemented in the TestCPUNative library; each takes the duration in seconds and returns the
	 * test's score.
	 */
	public native double IntegerMathTestNative(double testTimeInsSecs);
	public native double FloatingPointMathTestNative(double testTimeInsSecs);
	public native double ExtendedInstructionsTest(double testTimeInsSecs);
	
	public native double FindPrimesNative(double testTimeInsSecs);
	public native double SortStringsNative(double testTimeInsSecs);
	public native double CompressDataNative(double testTimeInsSecs);
	public native double EncryptDataNative2(double testTimeInsSecs, int numthreads, float[] encryptionResults);
	
	public native double PhysicsNative(double testTimeInsSecs, int numthreads);
	public native double SingleThreadNative(double testTimeInsSecs);
	
	public final Handler					mainMsgHandler;
	public final boolean					useNativeCode;
	public final int						numThreads;
	
	/**
	 * Each flag is set after a worker fills the matching shared arrays; volatile makes the write
	 * visible to other threads.
	 */
	public volatile boolean 				intDataReady = false;
	public volatile boolean 				stringDataReady = false;
	public volatile boolean 				floatDataReady = false;
	
	public final int[] intData = new int[20000];
	public final long[] longData = new long[20000];
	public final float[] floatData = new float[20000];
	public final double[] doubleData = new double[20000];
	/**
	 * 20000 strings, each of 24 letters plus a terminating 0 char.
	 */
	public final char[][] stringData = new char[20000][25];
	
	public final double durationInSecs = 6.0;

	/**
	 * Returns false for numbers outside 0..9, or when Global.isRunning is off, in which case the
	 * test's score becomes -1.0. Otherwise it stores the score and returns true.
	 */
	public final boolean runTest(int testNbr, DeviceInfo devInfo) {
		if (testNbr < 0 || testNbr >= 10)
			return false;

		// test 9 runs those of the first four tests that have no score yet
		if(testNbr == 9) {
			// Runs the unscored tests among 0 to 3 in order; the result is true only if every test
			// it runs returns true.
			boolean res = true;
			if(devInfo.memoryScores[0] < 0.0)
				res &= runTest(0, devInfo);
			
			if(devInfo.memoryScores[1] < 0.0)
				res &= runTest(1, devInfo);
			
			if(devInfo.memoryScores[2] < 0.0)
				res &= runTest(2, devInfo);
			
			if(devInfo.memoryScores[3] < 0.0)
				res &= runTest(3, devInfo);
			
			return res;
		}
		
		
		if(Global.isRunning == false) {
			devInfo.memoryScores[testNbr] = -1.0;
			return false;
		}		
		
		// A message with arg1 0 announces the test by its name in Global.cpuTestNames; arg1 1
		// reports a progress percent in arg2, and arg1 2 reports completion.
		Bundle msgBundle = new Bundle();
		Message msg = new Message();
		msgBundle.putString("Test Name", Global.cpuTestNames[testNbr]);
		msg.arg1 = 0;
		msg.setData(msgBundle);
		mainMsgHandler.sendMessage(msg);
		
		final double[] summaryResults = new double[1];
		double[] encryptionTotals = null;
		final float[][] encryptionPartResults;
		// Test 4 gives each thread its own row of three encryption rates; rows are read only after
		// all threads end.
		if(testNbr==4) {
			encryptionTotals = new double[3];
			encryptionPartResults = new float[numThreads][3];
		}
		else 
			encryptionPartResults = null;
		
	    for (int loop = 1; loop <= 1; loop++) {

			if(Global.isRunning == false)
			{
		            devInfo.memoryScores[testNbr] = -1.0;
		            return false;
			}

	    	int workerCount = numThreads;
	        
	    	// the single-thread and physics tests run on one worker
	    	if(testNbr == 8 || testNbr == 6) {
	    		workerCount = 1;
	    	}

	    	Global.writeDebugLog("Loop "+loop+" of 1");
	    	
	    	// Slots start at 0.0, so a worker that writes nothing adds nothing to the sum.
	    	double[] resultValues = new double[workerCount];
			
	    	Thread[] workerThreads = new Thread[workerCount];
	    	
	    	for (int thr = 0; thr < workerThreads.length; thr++)
	    	{
	    		float[] workerEncryptionResults = null;
	    		
	    		if(encryptionPartResults != null) {
	    			workerEncryptionResults = encryptionPartResults[thr];
	    		}
	    		
				TestWorker tw = new TestWorker(testNbr, resultValues, thr, workerEncryptionResults);
		        workerThreads[thr] = new Thread(tw);
	    	}
			
	        for (int thr = 0; thr < workerThreads.length; thr++)
	    	{
	            workerThreads[thr].start();
	    	}

	        boolean allThreadsStopped = true;
			
			// Polls every 20 ms until no worker is alive; an interruption only prints its trace,
			// and polling goes on.
			while(true)
			{
				try {Thread.sleep(20);}
				catch (InterruptedException e) {e.printStackTrace();}

				//check if all threads stopped
				for (int thr = 0; thr < workerThreads.length; thr++)
		    	{
		    		// The first thread sets the flag and later threads AND into it, so it is true
		    		// only when every thread has ended.
		    		if(thr == 0)
		    			allThreadsStopped = workerThreads[thr].isAlive() == false;
		    		else
		    			allThreadsStopped &= workerThreads[thr].isAlive() == false;
		    	}
				
				if(allThreadsStopped == true) // all threads in this loop have terminated
					break;
				
			}

			for (int thr = 0; thr < workerThreads.length; thr++)
	    	{
		        // The scores of all threads are added, so a multi-thread result is total
		        // throughput, not a per-thread mean.
		        summaryResults[0] = summaryResults[0] + resultValues[thr];
		        
		        // accumulating the encryption results, averaging and scoring will be done after the threads terminate
		        if(testNbr==4 && encryptionTotals != null) {
			        for(int i=0; i<3; i++) {
						// In the Java path these rows stay zero, since only the native encryption
						// test receives them.
						encryptionTotals[i] += encryptionPartResults[thr][i];
		        	}
		    	}
	    	}
	        
	    	msg = new Message();
			msg.arg1 = 1;
			float ts = loop;
			float tsm = 1;
			// With one loop, arg2 is (1 / 1) × 100 = 100 percent.
			msg.arg2 = (int) ((ts / tsm) * 100.0);
			mainMsgHandler.sendMessage(msg);
	    }

	    double avg = summaryResults[0] + 0;
    	avg = avg / 1;
    	
    	devInfo.memoryScores[testNbr] = avg;
    	
    	// average and score the encryption results, if any
        if(testNbr==4 && encryptionTotals != null) {
	        for(int i=0; i<3; i++) {
	        	double avgValue = (encryptionTotals[i] + 0);
	        	avgValue = avgValue / 1;

	        	// The three summed encryption rates go to batteryScores[0..2].
	        	devInfo.batteryScores[i] = avgValue;
	        }
    	}
        
		Message completeMsg = new Message();
		completeMsg.arg1 = 2;
		// Packs a 1 in bit 8 and the test number in the low byte; for example, test 4 gives 256 |
		// 4 = 260.
		completeMsg.arg2 = (short) ((0b1 << 8) | (byte) testNbr);
		mainMsgHandler.sendMessage(completeMsg);
		
		return true;
	}
	
	/**
	 * Measures the throughput of an adaptive arithmetic coder over random bytes. Each byte is
	 * mapped to a symbol index, the code interval is narrowed by that index's cumulative
	 * frequency, settled bits are shifted out, and the model is updated. Returns bytes coded per
	 * second.
	 */
	public static double runCompressionTest(double durationInSecs)
	{
        int[] buffer, count, sort, cumul;
        byte[] buffer2;

		buffer2 = new byte[16 * 1024];
		
		long endTime = (long)(durationInSecs * 1E9);
		
		Random rand = new Random(777);
		
		CounterUtil.CounterState coder = new CounterUtil.CounterState();
	
		// sort maps a symbol to its index and buffer maps it back; cumul[i] is the sum of the
		// counts above index i, so cumul[0] is the total (257 at start).
		sort = coder.charToIndex;
		buffer = coder.indexToChar;
		cumul = coder.cumFreq;
		count = coder.freq;
		
		for(int i = 0; i < 256; i++)
		{
			sort[i] = i + 1;
			buffer[i + 1] = i;							
		}
		
		for(int i = 0; i <= 257; i++)
		{
			count[i] = 1;
			cumul[i] = 257 - i;
		}
		
		// count[0] = 0 differs from every real count, so the search for equal counts below stops
		// at index 1.
		count[0] = 0;
		
		// Totals are kept below 16383 and code values are 15 bits (0..32767); SHIFT_1_4, SHIFT_1_2
		// and SHIFT_3_4 are 8192, 16384 and 24576, the quarter points of that range.
		int max_frequency = (1 << 14) - 1;
		long SHIFT_3_4 = 3 << (15 - 2);
		long SHIFT_1_2 = 2 << (15 - 2);
		long SHIFT_1_4 = 1 << (15 - 2);
		
		long ec = 0;
		coder.low = 0;
		coder.high = (1 << 15) - 1;
		coder.bitsToFollow = 0;

		long time = System.nanoTime();
		long runEndTime;
		
		do
		{
			int j = 0;
			//repeat 5 times
			do
			{
				rand.nextBytes(buffer2);

				//compress data loop
				for(int l = 0; l < 16 * 1024; l++)
				{
					int k = buffer2[l];
					// Negative bytes are flipped with XOR, so -1 becomes 0 and -128 becomes 127; k
					// is always in 0..127.
					if (k < 0) 
						k ^= 0xFFFFFFFF;
					
					int c = sort[k];
					
					long base = coder.low;
					long range = (coder.high - base) + 1;
					
					// Example: at the start, byte 0 maps to index 1. high stays 257 × 32768 / 257
					// - 1 = 32767 and low becomes 32768 × 256 / 257 = 32640, both in the upper
					// half.
					coder.high = cumul[c - 1] * range / cumul[0] + base - 1;
					
					coder.low = range * cumul[c] / cumul[0] + base;

					//run loop
					while(true)
					{

						// An interval in the lower half outputs 0, and one in the upper half
						// outputs 1 and shifts down. One inside the middle half adds a pending bit
						// and shifts by a quarter. Each case then doubles low and sets high to
						// twice high plus 1, until the interval straddles the midpoint.
						if(coder.high < SHIFT_1_2)
						{      
							CounterUtil.outputBitPlusFollow(coder, 0);
						}
						else if(coder.low >= SHIFT_1_2)
						{    
							CounterUtil.outputBitPlusFollow(coder, 1);
							coder.low -= SHIFT_1_2;
							coder.high -= SHIFT_1_2;
						}
						else if(coder.low >= SHIFT_1_4 && coder.high < SHIFT_3_4)
						{
							coder.bitsToFollow++;
							coder.low -= SHIFT_1_4;
							coder.high -= SHIFT_1_4;
						}
						else 
						{
							break;
						}
						
						coder.low += coder.low;
						coder.high += coder.high + 1;
					}
					
					//update loop
					if(cumul[0] == max_frequency)
					{
						int cume = 0;
						for(int n = 257; n >= 0; n--)
						{															
							count[n] = (count[n] + 1) >> 1;
							cumul[n] = cume;							
							cume += count[n];
						}
					}
					

					// Moves left to the first index with the same count and swaps the two symbols,
					// keeping counts in non-increasing order, then increments that index.
					int i = c;
					
					while(count[i] == count[i - 1])
					{
						i--;
					}
					
					if(i < c)
					{
						int ch_i	= buffer[i];
						int ch_c	= buffer[c];
						buffer[i] 	= ch_c;
						buffer[c]	= ch_i;
						sort[ch_i]	= c;
						sort[ch_c]	= i;
					}
					
					count[i] = count[i] + 1;
					
					// Every cumul below the incremented index gains one, so cumul[0] stays equal
					// to the total.
					while(i > 0)
					{
						i--;
						cumul[i] = cumul[i] + 1;
					}
				}
				
				ec += 16 * 1024;
				j++;
			} while(j % 5 != 0);
			
			runEndTime = System.nanoTime() - time;
		} while(runEndTime <= endTime);

		// For example, 100 buffers of 16384 bytes in 6 s give about 273,067 bytes per second.
		double answer = ec / (runEndTime / 1E9);
		Global.writeDebugLog("Data Compression: " + answer + " chars / sec");
		
		return answer;
	}	

	/**
	 * The same loop as the Java integer test, but with float and double divisions on shared data
	 * drawn once from seed 777 in [0, 1).
	 */
	public final double RunFloatingPointTests(double testSeconds)
	{
	    float	f1 = 0.0f;
	    double	d1 = 0;
	    float	f2 = 0.0f;
	    double	d2 = 0;
        long endTime = (long)(testSeconds * 1E9);	
		
		if(floatDataReady == false)
        {
			Random myRandom = new Random(777);
        	for(int i = 0; i<floatData.length; i++)
        	{
	        	floatData[i] = myRandom.nextFloat();
	        	if(floatData[i] == 0)
	        		floatData[i] = 0;
        	}
        	
			Random myRandom2 = new Random(777);
        	for(int i = 0; i<doubleData.length; i++)
        	{
        		doubleData[i] = myRandom2.nextDouble();
	        	if(doubleData[i] == 0)
	        		doubleData[i] = 0;
        	}
        	
        	floatDataReady = true;
        }

		int data_in_idx = 0;
		long time = System.nanoTime();
		long runEndTime;
		
		long loopCnt = 0;
		int i = 300;
		while(true)
		{
			f1 = floatData[data_in_idx++];
			d1 = doubleData[data_in_idx - 1];
			f2 = floatData[data_in_idx++];
			d2 = doubleData[data_in_idx - 1];
			f1 = f1 / f2;
			d1 = d1 / d2;
			
			// check the elapsed time every 300 iterations
			if(--i == 0)
			{
				// Each batch of 300 iterations is credited 12,000 operations, as in the integer
				// test.
				loopCnt += 300 * 40;
				runEndTime = System.nanoTime() - time;
				if(runEndTime > endTime)
					break;
				i = 300;
			}
			
        	if(data_in_idx >= floatData.length - 2)// just in case
        		data_in_idx = 0;
		}

		// Million operations divided by seconds; runEndTime is always set before the only break.
		d1 = loopCnt / 1E06 / (runEndTime / 1E9);
		Global.writeDebugLog("Floating Point Math Test: " + d1 + " MOps / Sec");
		
		return d1;
		
	}
    
    /**
     * Copies the shared strings into a private array and sorts them repeatedly until the duration
     * passes; returns strings sorted per second.
     */
    public final double RunStringSortTests(double durationInSecs)
    {
    	char[][] strings2 = new char[20000][25];
        long endTime, ec, runEndTime, time;
		
        endTime = (long)(durationInSecs * 1E9);
        
        if(stringDataReady == false)
        {
        	Random myRandom = new Random(777);
        	int j;
        	for(int i = 0; i<20000; i++)
        	{
        		for(j = 0; j<24; j++)
        		{
        			// nextInt() % 3 can be negative in Java, so each char is one of the five
        			// values from 'A' - 2 to 'A' + 2.
        			stringData[i][j] = (char) ( (myRandom.nextInt() % 3) + 'A');
        		}
        		stringData[i][j] = 0;
        	}

        	stringDataReady = true;
        }
        
		time = System.nanoTime();
        ec = 0;
		while(true)
        {
			for (int j = 0; j < 20000; j++)
            {
               // The copy restores unsorted input each pass, since QuickSort sorts in place; copy
               // time counts toward the measured time.
               System.arraycopy(stringData[j], 0, strings2[j], 0, 25);
            }
			
			QuickSort(strings2, 0, strings2.length - 1);

            ec += 1;
            // Time is checked only after each full sort, so a run can exceed the duration by up to
            // one pass.
            runEndTime = System.nanoTime() - time;
            if (runEndTime > endTime)
                break;
        }
        
        double d = 20000;
        double e = ec;
        d *= e;
        double runTimeInSeconds = runEndTime;
        runTimeInSeconds = runTimeInSeconds / 1E9;
        // Example: 30 passes in 6 s give 20000 × 30 / 6 = 100,000 strings per second.
        d = (d / runTimeInSeconds);
        Global.writeDebugLog("Random String Sorting: " + d + " Strings / Second");
        
		return d;
    }
}
