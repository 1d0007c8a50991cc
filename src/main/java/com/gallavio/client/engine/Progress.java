/*
 * Holds a partial and total size and computes a whole-number percentage between 0 and 100 once, at
 * construction, for the getters and toString to report.
 */
package com.gallavio.client.engine;

public class Progress {
    private long total = 0;
    private long partial = 0;
    private int percentage = 0;
    
    public Progress(long partial, long total) {
        this.partial = partial;
        this.total = total;
        
        // A zero or negative total gives 0 instead of dividing by zero.
        if (total > 0) {
            // Integer division truncates, so 1 of 3 gives 33.
            percentage = (int) ((100 * partial) / total);
        } else {
            percentage = 0;
        }
        
        // Make sure that percentage is between 0 and 100
        if (percentage < 0) {
            percentage = 0;
        }
        if (percentage > 100) {
            percentage = 100;
        }
    }
    
    /**
     * Gets the calculated percentage of this progress.
     * @return an integer between 0 and 100
     */
    public int getPercentage() {
        return percentage;
    }
    
    public long getPartialSize() {
        return partial;
    }
    
    public long getTotalSize() {
        return total;
    }

    /**
     * Truncation means 999 of 1000 gives 99, which is not completed.
     */
    public boolean isCompleted() {
    	return (percentage == 100);
    }
    
    public String toString() {
        return partial + "/" + total + " (" + percentage + "%)";
    }
}
