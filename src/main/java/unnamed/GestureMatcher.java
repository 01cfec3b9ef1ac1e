/*
 * Matches a stream of x, y, z samples against a stored gesture, given as a comma-separated list of
 * coordinate triples. The constructor parses that list into reference points and sets invalid when
 * parsing fails or yields no points. feed then advances through the points one at a time, as each
 * sample lands within tolerance of the current target. A miss lasting longer than the timeout
 * sends the matcher back to the first point.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.ixletro.android.taskercupcake.MonitorService;

public class GestureMatcher {
	/**
	 * Reference points built from the parsed triples; they are only created when the constructor
	 * leaves invalid false.
	 */
	float [] xs, ys, zs;
	float curX, curY, curZ;
	int pointCount, index;
	long timeoutMillis;
	/**
	 * Long.MAX_VALUE means no miss is in progress; otherwise it holds the time of the first miss
	 * in the current run.
	 */
	long missStartTime;
	float tolerance;
	int gestureId;
	public boolean invalid, done;
	final MonitorService service;

	public GestureMatcher(MonitorService service, int gestureId, float tolerance, long timeoutMillis, String name, String s) {
		this.service = service;
		invalid = false;
		done = false;
		index = 0;
		missStartTime = Long.MAX_VALUE;
		this.tolerance = tolerance;
		this.timeoutMillis = timeoutMillis;
		this.gestureId = gestureId;

		// parse
		String[] nums = s.split(",");
		List<Float> lx = new ArrayList<Float>();
		List<Float> ly = new ArrayList<Float>();
		List<Float> lz = new ArrayList<Float>();
		try {
			// Each pass reads one triple. For "1,2,3,4" the second pass adds 4 to lx, then fails
			// reading nums[4], so the gesture is marked invalid.
			for (int i = 0; i < nums.length; i += 3) {
				lx.add(new Float(nums[i]));
				ly.add(new Float(nums[i+1]));
				lz.add(new Float(nums[i+2]));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			TaskerLog.error("M", "incomplete data for gesture " + name);
			invalid = true;
		} catch (NumberFormatException e) {
			TaskerLog.error("M", "bad data format for gesture " + name);
			invalid = true;
		}
		pointCount = lx.size();
		if (pointCount == 0)
			invalid = true;

		if (!invalid) {
			// store
			xs = new float[pointCount];
			ys = new float[pointCount];
			zs = new float[pointCount];
			for (int i = 0; i < pointCount; i++) {
				xs[i] = lx.get(i);
				ys[i] = ly.get(i);
				zs[i] = lz.get(i);
			}
			curX = xs[0];
			curY = ys[0];
			curZ = zs[0];
		}
	}

	int getIndex() {
		return index;
	}

	// true iff complete
	public boolean feed(float x, float y, float z, long now) {
		boolean complete = false;
		// The comparisons are strict, so a difference exactly equal to tolerance on any axis
		// counts as a miss.
		if (Math.abs(curX - x) < tolerance && 
				Math.abs(curY - y) < tolerance && 
				Math.abs(curZ - z) < tolerance) {
			missStartTime = Long.MAX_VALUE;
			// After the last point matches, the target goes back to the first point, so the same
			// gesture can complete again.
			if (++index == pointCount) {
				complete = true;
				index = 0;
				curX = xs[0]; curY = ys[0]; curZ = zs[0];
			} else {
				curX = xs[index]; curY = ys[index]; curZ = zs[index];			
			}

		} else {
			// A miss only counts while partway through; at the first point, wrong samples are
			// simply ignored.
			if (index > 0) {
				if (missStartTime == Long.MAX_VALUE) {
					missStartTime = now;
				}
				long missTime = now - missStartTime;
				// For example, with a 500 ms timeout and a first miss at 1000, a sample still
				// missing at 1600 gives 600 > 500 and resets progress.
				if (missTime > timeoutMillis) {
					index = 0;
					curX = xs[index]; curY = ys[index]; curZ = zs[index];
					missStartTime = Long.MAX_VALUE;					
				}
			}
		}
		return complete;
	}
}
