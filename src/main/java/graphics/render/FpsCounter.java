/*
 * Keeps the last ten tick timestamps, newest first, and each tick blends their mean spacing into a
 * running value. The new value is three parts (previous value plus spacing) to one part the
 * current time. For example, with all samples equal the spacing is 0, so an average of 1000 and a
 * now of 1040 give (3000+1040)/4 = 1010.
 */
package graphics.render;

public class FpsCounter {
  private static final int SAMPLE_COUNT = 10;
  
  private long startTime, frameOffset;
  private long[] samples;
  private long average;
  
  private final void initSamples() {
    samples = new long[SAMPLE_COUNT];
  }
  
	private final void pushSample(long v) {
  	// Shifts every sample one slot toward the end, which drops the oldest.
  	for (int sample_index = SAMPLE_COUNT-2; sample_index >= 0; sample_index--) {
  		samples[sample_index + 1] = samples[sample_index];
    }
  	samples[0] = v;        
  }
  
  public long tick() {
    long now = System.currentTimeMillis();
    
    // avg ms per step
    long avg_ms_per_step = (samples[0] - samples[SAMPLE_COUNT-1]) / (SAMPLE_COUNT-1);
    long new_avg = ((average + avg_ms_per_step) * 3 + now) / 4;
    average = new_avg;
    pushSample(now);
    return new_avg;
  }
        
  public FpsCounter() {
    initSamples();
  	startTime = System.currentTimeMillis();
  	frameOffset = 0;
    average = startTime;
  		
  	for (int i = 0; i < SAMPLE_COUNT; i++)
  		samples[i] = startTime;
  }
}
