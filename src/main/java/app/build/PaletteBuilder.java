/*
 * Collects per-image colour palettes into one shared list, merging a new palette into an existing
 * one when that adds few colours. The palettes can then be sorted and written as 16-bit colours.
 * Each palette is an int array whose slot 0 holds its size, with colours at indexes 1 to size-1.
 * The list is static, so every instance adds to and writes the same palettes. The image and colour
 * counters that printStats reports belong to each instance.
 */
package app.build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class PaletteBuilder
{
	private static Vector palettes = new Vector();

	private int imageCount;

	private int colorCount;

	public int[] getPalette(int index)
	{
		return (int[])palettes.get(index);
	}

	public void printStats()
	{
		int colors = 0;

		for(int c = 0; c < palettes.size(); ++c)
			colors += ((int[])palettes.get(c))[0];

		System.out.println("Number of palettes/images: " + palettes.size() + "/" + imageCount);
		System.out.println("Number of colors: " + colors + "/" + colorCount);
	}

	/**
	 * Overwrites pal[0] with origColorCount. Returns the index of the palette that now holds these
	 * colours, whether they were merged in or appended as a new palette.
	 */
	public int addPalette(int[] pal, int origColorCount)
	{
		imageCount++;
		colorCount += origColorCount;

		// pal[0] holds the size of the palette
		pal[0] = origColorCount;

		int palIndex = findBestPalette(pal);

		if(palIndex == -1)
			palIndex = appendPalette(pal);
		else
			mergePalette(pal, palIndex);

		return palIndex;
	}

	private final int countMissingColors(int[] newPal, int existingIndex)
	{
		int[] existingPal = (int[])palettes.get(existingIndex);
		int missingCount = existingPal[0];

		for(int c1 = 1; c1 < newPal[0]; ++c1)
		{
			boolean exists = false;
			for(int c2 = 1; c2 < existingPal[0]; ++c2)
			{
				if(newPal[c1] == existingPal[c2])
					exists = true;
			}

			if(!exists)
				missingCount++;
		}

		// Counting starts at the existing size, so this rejects merges whose result would exceed
		// 255, e.g. size 200 plus 60 new colours gives 260 and returns -1.
		if(missingCount > 255)
			return -1;
		else
			return missingCount - existingPal[0];
	}

	private final void mergePalette(int[] newPal, int index)
	{
		int[] existingPal = (int[])palettes.get(index);
		int mergeSize = existingPal[0];

		for(int c1 = 1; c1 < newPal[0]; ++c1)
		{
			boolean exists = false;
			for(int c2 = 1; c2 < existingPal[0]; ++c2)
			{
				if(newPal[c1] == existingPal[c2])
					exists = true;
			}

			if(!exists)
				existingPal[mergeSize++] = newPal[c1];
		}

		existingPal[0] = mergeSize;
	}

	private final int appendPalette(int[] pal)
	{
		palettes.add(pal);
		return palettes.size() - 1;
	}

	private final int findBestPalette(int[] newPal)
	{
		int bestIndex = -1;
		int fewestMissing = 256;
		int sourcePaletteSize = newPal[0];

		for(int c = 0; c < palettes.size(); ++c)
		{
			int missing = countMissingColors(newPal, c);
			// A palette qualifies only if the merge fits and adds fewer colours than half the new
			// palette's size, e.g. size 40 allows at most 19. The palette with the fewest missing
			// colours wins.
			if (missing != -1 && missing < fewestMissing && missing < (sourcePaletteSize >> 1))
			{
				fewestMissing = missing;
				bestIndex = c;
			}
		}

		return bestIndex;
	}

	public void writePalettes(String file, int type)
	{
		try
		{
			DataOutputStream writer =
				new DataOutputStream(new FileOutputStream(new File(file)));

			// Layout: a palette count byte, then for each palette a size byte followed by size-1
			// big-endian shorts. writeByte keeps only the low 8 bits.
			writer.writeByte(palettes.size());

			for(int p = 0; p < palettes.size(); ++p)
			{
				int[] pal = (int[])palettes.get(p);

				int size = pal[0];
				writer.writeByte(size);

				for(int c = 1; c < size; ++c)
				{
					int val = 0;

					int a = (pal[c] >> 24) & 0xFF;
					if(a < 0) a += 256;

					int r = (pal[c] >> 16) & 0xFF;
					int g = (pal[c] >> 8) & 0xFF;
					int b = pal[c] & 0xFF;

					// Type 0 packs RGB 5-6-5, type 1 packs ARGB 4-4-4-4, and type 2 sets bit 15
					// over RGB 5-5-5. For example, 0xFFFF8000 in type 0 gives 0xF800 + 0x400 =
					// 0xFC00.
					switch(type)
					{
						case 1:
							val = (b >> 4) + ((g >> 4) << 4) + ((r >> 4) << 8) +
								((a >> 4) << 12);
							break;

						case 2:
							val = (1 << 15) + (b >> 3) + ((g >> 3) << 5) + ((r >> 3) << 10);
							break;

						case 0:
							val = (b >> 3) + ((g >> 2) << 5) + ((r >> 3) << 11);
							break;

						default:
							System.out.println("unknown color type: " + type);
							System.exit(1);
					}

					writer.writeShort(val);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void sortAllPalettes()
	{
		for(int c = 0; c < palettes.size(); ++c)
			sortPalette(c);
	}

	private final void sortPalette(int palIndex)
	{
		int[] pal = (int[])palettes.get(palIndex);
		int size = pal[0];

		int[] values = new int[256];
		int[] sortValues = new int[256];
		int[] sortIndexes = new int[256];
		int[] indexes = new int[256];

		for(int c = 1; c < size; ++c)
		{
			indexes[c] = c;
			values[c] = pal[c];
			// -1 - v equals ~v, so choosing the smallest sort value chooses the largest signed
			// colour, which gives descending order.
			sortValues[c] = -1 - values[c];
		}

		int value = 0;
		int index = 0;

		// selection sort by descending color value
		for (int c = 1; c < size; c++)
		{
			index = c;
			value = sortValues[c];

			for(int j = c + 1; j < size; j++)
			{
				if (sortValues[j] < value)
				{
					index = j;
					value = sortValues[j];
				}
			}

			// sortIndexes records the original slot of the chosen colour. The displaced entry's
			// original slot moves to the chosen position so later passes still reach it.
			sortIndexes[c] = indexes[index];

			if(index != c)
			{
				int temp = sortValues[c];
				sortValues[c] = sortValues[index];
				sortValues[index] = temp;
				indexes[index] = indexes[c];
			}
		}

		for(int c = 1; c < size; ++c)
			pal[c] = values[sortIndexes[c]];
	}

	private final void reset()
	{
		imageCount = 0;
		colorCount = 0;
	}

	public PaletteBuilder()
	{
		reset();
	}
}
