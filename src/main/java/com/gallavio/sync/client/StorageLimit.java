package com.gallavio.sync.client;

/**
 * How much of the device storage must stay free: after storing an item the free space must
 * still be at least the given percentage of the usable space.
 */
public class StorageLimit {

    private final int minFreePercentage;

    public StorageLimit(int minFreePercentage) {
        this.minFreePercentage = minFreePercentage;
    }

    public int getMinFreePercentage() {
        return minFreePercentage;
    }

    /**
     * Throws if storing size bytes in dir would leave less free space than the limit.
     */
    public void check(long size, String dir, long availableBlocks, long totalUsableBlocks, long blockSize)
            throws StorageLimitException {
        // Both sizes are in bytes.
        long free = availableBlocks * blockSize;
        // Divides before multiplying, so the reserve is rounded down to whole hundredths. For
        // example, 1000 blocks of 4096 bytes gives 4,096,000; divided by 100 that is 40,960, and
        // at 10% the reserve is 409,600 bytes.
        long reserved = totalUsableBlocks * blockSize / 100 * minFreePercentage;
        // Free space left exactly equal to the reserve is allowed. A size larger than the free
        // space makes the difference negative and throws.
        if (free - size < reserved) {
            throw new StorageLimitException(size, this);
        }
    }
}
