package mobi.normerio.lib.util;

public class FastRandom
{
	private long seed;

	// Seed with a nano second value to hopefully ensure
	// a unique seed for different FastRandom instances.
	public FastRandom()
	{
		seed = System.nanoTime();
	}

	public FastRandom(long seed)
	{
		// A zero seed would make the xorshift in rand() return zero forever, so zero is replaced
		// by the current nano time.
		this.seed = seed == 0 ? System.nanoTime() : seed;
	}

	private long rand()
	{
		seed ^= (seed << 13);
		seed ^= (seed >>> 7);
		seed ^= (seed << 17);
		return seed;
	}

	public long getSeed()
	{
		return seed;
	}

	public long rand(long min, long max)
	{
		long result;
		if (min > max)
		{
			// then swap
			result = rand(max, min);
		} else if (min == max)
		{
			result = min;
		} else
		{
			// The result is inclusive at both ends: min 3, max 5 gives floorMod(x, 3) + 3, so 3,
			// 4 or 5. floorMod keeps the remainder non-negative even when rand() is negative.
			result = Math.floorMod(rand(), max + 1 - min) + min;
		}
		return result;
	}

	public float randf(float min, float max, int resolution)
	{
		float result;
		if (min == max)
		{
			result = min;
		} else
		{
			// Bounds are scaled to integer steps and the casts truncate toward zero: min 0.5, max
			// 1.5, resolution 10 picks from 5..15 and returns 0.5 to 1.5 in steps of 0.1.
			long value = rand((int) (resolution * min), (int) (resolution * max));
			result = (float) value / resolution;
		}
		return result;
	}

	public void setSeed(long seed)
	{
		this.seed = seed == 0 ? System.nanoTime() : seed;
	}
}
