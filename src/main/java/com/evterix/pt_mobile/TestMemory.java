package com.evterix.pt_mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Runs one memory test, through native methods (7 tests) or the Java MemoryFile read and write
 * tests (2 tests), and stores the score in DeviceInfo.
 */
public class TestMemory
{
	public TestMemory(TestListFragment.TestMessageHandler handler, 
					  int threadCount,
					  FragmentActivity context,
					  boolean nativeTest) 
	{
		// Initialize class members
		m_Handler = handler;
		m_fnTestLengthSecs = 6.0;
		m_bNativeTest = nativeTest;
		m_nThreadCount = threadCount;
		m_oContext = context;

		// Must load before any native method below is called; loadLibrary throws
		// UnsatisfiedLinkError if the library is absent.
		if(m_bNativeTest)
		{
			// Load Native Code
			System.loadLibrary("TestMemoryNative");
		}
	}

	// Run test with test idx 'testIdx' and store the result in 'deviceInfo'
	public boolean runTest(int testIdx, DeviceInfo deviceInfo)
	{
		// Fail-safe
		if(testIdx < 0 || testIdx >= (m_bNativeTest ? 7 : 2))
			return false;

		double dResult;

		// Get name of test
		String strTestName = m_bNativeTest ? Global.memoryTestNames[testIdx] : Global.javaMemoryTestNames[testIdx];

		// Tests run only while a run is under way; otherwise the score is set to -1 and false is returned.
		if(Global.isRunning)
		{	
			// Get memory info for state of memory before test
			// All fields in KB
			long[] memInfo = SystemInfo.getMemInfo();

			Global.writeDebugLog("Starting Memory Tests...");
			Global.writeDebugLog("Used: " + memInfo[0] + 
								"KB Available: " + memInfo[1] +
								"KB Total: " + memInfo[2] + "KB");
	
			// Update UI
			Bundle bundle = new Bundle();
			// arg1 0 announces the test name; arg1 1 with arg2 carries progress in percent.
			Message msg = new Message();
			
			bundle.putString("Test Name", strTestName);
			msg.arg1 = 0;
			msg.setData(bundle);
	
			m_Handler.sendMessage(msg);	

			if(m_bNativeTest)
			{
				// Total memory is in KB, compare it in bytes against 1GB
				long nMaxMemTestSize = 1048576 * (memInfo[2] * 1024L > 1073741824L ? 256 : 128);
	
				switch(testIdx)
				{
					case 0:
						dResult = STLContainersNative(m_fnTestLengthSecs);
						break;
					case 1:
						dResult = ReadCNative(m_fnTestLengthSecs);
						break;
					case 2:
						dResult = ReadLNative(m_fnTestLengthSecs);
						break;
					case 3:
						dResult = WriteNative(m_fnTestLengthSecs);
						break;
					case 4:
						dResult = LargeNative(m_fnTestLengthSecs);
						break;
					case 5:
						dResult = LatencyNative(m_fnTestLengthSecs);
						break;
					case 6:
						// Only the threaded test gets a size cap: 256 MB (268,435,456 bytes) when
						// total memory is above 1 GB, else 128 MB.
						dResult = ThreadedNative(m_fnTestLengthSecs, m_nThreadCount, nMaxMemTestSize);
						break;
					default:
						dResult = 0;
						break;
				}
			}
			else
			{
				// Run all tests 10 Times and take the average of the middle 2
				final int NUM_TEST_ITERATIONS = 10;
				// Runs are sorted afterwards, so negative error codes sink to the low end and
				// shift the median only if five or more runs fail.
				double[] dNRuns = new double[NUM_TEST_ITERATIONS];
				int i;
				long nTestMemorySize;
				long nsTestStartTime, nsTestEndTime;
	
				// Perform 10 runs and record each result
				for(i = 0; i < NUM_TEST_ITERATIONS; i++)
				{
                    Global.writeDebugLog("Loop " + (i + 1) + " of " + NUM_TEST_ITERATIONS);

					int bytesRead = 0;
					MemoryFile memFile = null;

					switch(testIdx)
					{
						case 0:
							// Read test: get activity manager
					        if(m_oContext == null)
					        {
					        	// Each failure stores its own negative code (-8, -30 to -34), so
					        	// the logged rate line shows which step failed.
					        	dNRuns[i] = -8;
					        	break;
					        }
					        
					        ActivityManager actManager = (ActivityManager)m_oContext.getSystemService(Context.ACTIVITY_SERVICE);
							if(actManager == null)
							{								
								dNRuns[i] = -34;
							}
							else
							{
					            // Get available memory to base read/write test on
					            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
								// availMem and threshold are in bytes; e.g. availMem 1,000,000,000
								// gives 15,258 tiles of 16 KB, which is 249,987,072 bytes.
								actManager.getMemoryInfo(memoryInfo);
								
								// Take 25% the current available memory for reading, at most what an
								// int holds, in whole 16KB tiles
								nTestMemorySize = (Math.min(memoryInfo.availMem / 4, Integer.MAX_VALUE) / 16384) * 16384;
								
								// Need at least 16MB available, the test size must stay within the
								// memory available above the low memory threshold and mustn't be 0
								if(memoryInfo.availMem < 16777216L || nTestMemorySize > (memoryInfo.availMem - memoryInfo.threshold) || nTestMemorySize == 0) 
								{
									dNRuns[i] = -33;
									break;
								}
								else
								{
									Global.writeDebugLog("Read Memory Test Size: " + nTestMemorySize + " bytes");
								}

								// Move writes outside the timed block to make sure as much time is spent reading
								// as possible
								{
									// Fill buffer with random values using a fixed seed so that results are
									// somewhat deterministic and simulate 'random' test data
									byte[] memoryBuffer = new byte[16384];
									Random numberGen = new Random(777);

									// Use the memory buffer to perform the write
									try
									{
										// MemoryFile takes an int length and int offsets, so the
										// test size must fit in an int.
										memFile = new MemoryFile("pt_test_file", (int)nTestMemorySize);
										// Pinned so the system cannot purge the contents between
										// filling and reading.
										memFile.allowPurging(false);

										// Fill the memory file with the random buffer before timing the reads
										numberGen.nextBytes(memoryBuffer);
										// Every tile gets the same 16 KB of random bytes; the size
										// is a whole number of tiles, so the last write ends
										// exactly at the end of the file.
										for(int j = 0; j < nTestMemorySize; j += 16384)
										{
											memFile.writeBytes(memoryBuffer, 0, j, 16384);
										}
									}
									catch(IOException e)
									{
										e.printStackTrace();
										Global.writeDebugLog(e.toString());
										if(memFile != null)
										{
											memFile.close();
										}
										memFile = null;

										dNRuns[i] = -30;
										// This break leaves only the switch, so a failed run is
										// still logged and still reports progress.
										break;
									}

									// Record test start time
									nsTestStartTime = System.nanoTime();

									// Read the whole memory file one tile at a time
									boolean readFailed = false;
									do
									{
										try
										{
											// Reads the tile at file offset bytesRead into the
											// start of the buffer; the size is non-zero, so the
											// do-while loop always reads at least one tile.
											bytesRead += memFile.readBytes(memoryBuffer, bytesRead, 0, 16384);
										}
										catch(IOException e)
										{
											e.printStackTrace();
											Global.writeDebugLog(e.toString());

											readFailed = true;
											break;
										}
									} while(bytesRead < nTestMemorySize);
								
									// Record test end time
									nsTestEndTime = System.nanoTime();

									// Finalize test
									memFile.close();
									memFile = null;
								
									// Calculate result
									if(readFailed)
									{
										dNRuns[i] = -32;
									}
									else
									{
										// Bytes per second; e.g. 249,987,072 bytes in 500,000,000
										// ns gives about 500 MB/s.
										dNRuns[i] = ((double)(nTestMemorySize) / (double)(nsTestEndTime - nsTestStartTime)) * 1000000000L;
									}
								}
							}
							break;
						case 1:
							// Write test: get activity manager
					        if(m_oContext == null)
					        {
					        	dNRuns[i] = -8;
					        	break;
					        }
					        
					        ActivityManager writeActManager = (ActivityManager)m_oContext.getSystemService(Context.ACTIVITY_SERVICE);
							{
					            // Get available memory to base read/write test on
					            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
								writeActManager.getMemoryInfo(memoryInfo);
								
								// Take 25% the current available memory for writing, at most what an
								// int holds, in whole 16KB tiles
								nTestMemorySize = (Math.min(memoryInfo.availMem / 4, Integer.MAX_VALUE) / 16384) * 16384;
								
								// Need at least 16MB available, the test size must stay within the
								// memory available above the low memory threshold and mustn't be 0
								if(memoryInfo.availMem < 16777216L || nTestMemorySize > (memoryInfo.availMem - memoryInfo.threshold) || nTestMemorySize == 0) 
								{
									dNRuns[i] = -33;
									break;
								}
								else
								{
									Global.writeDebugLog("Write Memory Test Size: " + nTestMemorySize + " bytes");
								}

								// Fill buffer with random values using a fixed seed so that results are
								// somewhat deterministic and simulate 'random' test data
								byte[] memoryBuffer = new byte[16384];
								Random numberGen = new Random(777);
								numberGen.nextBytes(memoryBuffer);

								// Record test start time
								nsTestStartTime = System.nanoTime();

								// Use the memory buffer to perform the write
								try
								{
									memFile = new MemoryFile("pt_test_file", (int)nTestMemorySize);
									memFile.allowPurging(false);

									int offset = 0;
									
									// Write the buffer across the whole memory file
									do
									{
										memFile.writeBytes(memoryBuffer, 0, offset, 16384);

										// Increment write pos
										offset += 16384;
									} while(offset < nTestMemorySize);

									// Record test end time
									nsTestEndTime = System.nanoTime();

									// Finalize test
									memFile.close();
									memFile = null;

									// Calculate result
									dNRuns[i] = ((double)nTestMemorySize / (double)(nsTestEndTime - nsTestStartTime)) * 1000000000L;
								}
								catch(IOException e)
								{
									e.printStackTrace();
									Global.writeDebugLog(e.toString());
									if(memFile != null)
									{
										memFile.close();
									}
									memFile = null;

									dNRuns[i] = -31;
									break;
								}
							}
							break;
					}
				
					Global.writeDebugLog(Global.formatByteRate(dNRuns[i]));
					
					msg = new Message();
					
					// Update UI
					msg.arg1 = 1;
					// Percent done; e.g. after the third run (i = 2), 3 / 10 gives 30.
					msg.arg2 = (int)(((float)(i+1) / NUM_TEST_ITERATIONS) * 100.0);
					m_Handler.sendMessage(msg);
				}
				
				// Take the average of the middle 2 values
				Arrays.sort(dNRuns);
				// Median of 10 runs: the mean of sorted entries 4 and 5.
				dResult = (dNRuns[NUM_TEST_ITERATIONS / 2] + dNRuns[NUM_TEST_ITERATIONS / 2 - 1]) / 2.0;
			}
		}
		else
		{
			// Test not run
			if(m_bNativeTest)
				deviceInfo.floatScores[testIdx] = -1;
			else
				deviceInfo.gpuScores[testIdx] = -1;

			return false;
		}

		if(m_bNativeTest)
			deviceInfo.floatScores[testIdx] = dResult;
		else
			deviceInfo.gpuScores[testIdx] = dResult;

		return true;
	}

	/**
	 * Progress goes in arg2 with arg1 set to 1; does nothing when there is no handler.
	 */
	public void updateProgress(int nProgress)
	{
		if(m_Handler == null)
			return;

		Message msg = new Message();	
		msg.arg1 = 1;
		msg.arg2 = nProgress;

		m_Handler.sendMessage(msg);		
	}

	// Native call
	public native double LatencyNative(double fPeriod);
	public native double WriteNative(double fPeriod);	
	public native double ReadCNative(double fPeriod);
	public native double ReadLNative(double fPeriod);
	public native double STLContainersNative(double fPeriod);
	public native double LargeNative(double fPeriod);
	public native double ThreadedNative(double fPeriod, int nNumThreads, long nMaxMemTestSize);

	public final Handler m_Handler;
	public final boolean m_bNativeTest;
	public final double m_fnTestLengthSecs;
	public final int m_nThreadCount;
	public final Context m_oContext;
}
