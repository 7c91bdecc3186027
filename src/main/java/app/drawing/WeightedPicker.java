/*
 * Picks index 0 or 1 at random in proportion to the first two weights, so weights 1 and 3 give 0 a
 * quarter of the time; a zero sum returns -1.
 */
package app.drawing;

import java.util.Random;

public final class WeightedPicker {	
	
	private final Random random = new Random();
	
	public final int pick(Integer... weight) {
		int result = -1;
		int sum = 0;
		for (int i = 0; i < 2; i++) sum += weight[i];
		
		if (sum != 0) {
			int x = random.nextInt(sum);
			int y = 0;
			for (int i = 0; i < 2; i++) {
				y += weight[i];
				if (x < y) {
					result = i;
					break;
				}
			}
		}
		return result;		
	}
}
