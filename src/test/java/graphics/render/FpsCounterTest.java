/*
 * Checks that FpsCounter's first tick returns its start time weighted three to one against the
 * current time.
 */
package graphics.render;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FpsCounterTest {
	@Test
	public void firstTickWeighsStartThreeToOneAgainstNow() throws Exception {
		long before = System.currentTimeMillis();
		FpsCounter counter = new FpsCounter();
		long started = System.currentTimeMillis();
		Thread.sleep(200);
		long now = System.currentTimeMillis();
		long smoothed = counter.tick();
		long after = System.currentTimeMillis();
		// The exact times cannot be known, so the result is bounded by the earliest and latest
		// clock readings taken around construction and tick.
		assertTrue(smoothed >= (3 * before + now) / 4);
		assertTrue(smoothed <= (3 * started + after) / 4);
	}
}
