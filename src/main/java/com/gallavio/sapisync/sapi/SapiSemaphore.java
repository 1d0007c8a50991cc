package com.gallavio.sapisync.sapi;

/**
 * Gate that lets many threads make SAPI calls at once but gives one auth thread exclusive access.
 * Callers pair acquireSapi with releaseSapi and acquireSapiAuth with releaseSapiAuth.
 */
public class SapiSemaphore {

	private static final String TAG_LOG = SapiSemaphore.class.getSimpleName();

	// Used to lock the threads not allowed to access to the SAPI, either
	// reading or modifying sapiCounter.
	private final Object sapiAuthLock = new Object();

	// Used to acquire the access to read or modify sapiCounter.
	private final Object sapiLock = new Object();

	// 0 to n is the number of threads that are currently accessing to the SAPI.
	private int sapiCounter = 0;

	// [True]  -> One prepareSync thread is dragin auth data: no thread should
    //			  access to the SAPI (neither calling sapiLogin nor sapiGet...)
	// [False] -> Any thread can access to the SAPI
	private boolean sapiAuthAcquired = false;

	// Send a SAPI call: request access and wait if an auth thread is running
	public void acquireSapi() throws InterruptedException {

		// *** All waiting section ***
		synchronized(sapiAuthLock) {
			// Wait an hypothetical sapiLogin running on another thread
			while(sapiAuthAcquired)
				sapiAuthLock.wait();

			// *** Atomic section: changing sapiCounter ***
			synchronized(sapiLock) {
				// Increase counter
				sapiCounter++;
			}
		}

	}

	// SAPI call sent
	public void releaseSapi() {

		// *** Atomic section: changing sapiCounter ***
		synchronized(sapiLock) {
			// The counter is not checked for going below zero, so a release without a matching
			// acquire leaves it negative and an auth thread waiting for zero then blocks.
			sapiCounter--;
			if(sapiCounter == 0)
				sapiLock.notifyAll();
		}

	}

	/**
	 * Blocks while an auth thread holds access but takes no slot, so the counter is unchanged and
	 * no release must follow.
	 */
	public void waitSapiAuth() throws InterruptedException{
		synchronized(sapiAuthLock) {
			while(sapiAuthAcquired)
				sapiAuthLock.wait();
		}
	}

	/**
	 * The flag is set before draining, so new callers queue on sapiAuthLock while the calls
	 * already counted finish and bring the counter to zero.
	 */
	public void acquireSapiAuth() throws InterruptedException{

		// *** All waiting section ***
		synchronized(sapiAuthLock) {
			// Ensure only one and just-one authentication at a
			// time can happen
			while(sapiAuthAcquired)
				sapiAuthLock.wait();
			// Setting the flag inside the same lock as the wait loop makes check-and-set atomic,
			// so two auth threads cannot both pass.
			sapiAuthAcquired = true;
		}
		// *** We were able to lock it so at this point sapiAuthAcquired
		// was false => no thread with auth purpose is currently running ***
		// Note that we changed it to true: now other threads trying
		// to acquire it will be locked.
		// *** It can sill be other threads sending SAPI calls ***

		// *** All waiting section ***
		synchronized(sapiLock) {
			// Hypothetic left threads finish their calls
			// (sapiCounter == 0 => no more threads in the SAPI,
			// sapiAuthAcquired = true => no new threads entering will accept)
			while(sapiCounter != 0)
				sapiLock.wait();
		}

	}

	/**
	 * Calling this when no auth is held changes nothing and wakes no one.
	 */
	public void releaseSapiAuth() {
		synchronized(sapiAuthLock) {
			if(sapiAuthAcquired) {
				sapiAuthAcquired = false;
				sapiAuthLock.notifyAll();
			}
		}
	}
}
