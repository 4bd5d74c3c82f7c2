/*
 * Describes one sprite source image and how it is to be processed. The constructor resolves the
 * PNG from the spec's first token and folds SCALE2X2, SMOOTH and NOISE options into modeFlags and
 * the scale. It then maps transform names to codes and reads the image size.
 */
package app.build;

import java.io.File;
import java.util.StringTokenizer;

public class SpriteSpec
{
	/**
	 * Transform codes 1 to 7.
	 */
	public static final int ROTATE_90 = 0x01;
	public static final int ROTATE_180 = 0x02;
	public static final int ROTATE_270 = 0x03;
	public static final int FLIP_HORIZONTAL = 0x04;
	public static final int FLIP_VERTICAL = 0x05;
	public static final int ROTATE_90_FLIP_HORIZONTAL = 0x06;
	public static final int ROTATE_90_FLIP_VERTICAL = 0x07;

	public static final int SCALE_UNIT = 1;
	public static final int SMOOTH_MODE = 16;
	/**
	 * SMOOTH_FLAG is 16 and NOISE_FLAG is 32, above the small counts that SCALE2X2 adds to
	 * modeFlags.
	 */
	public static final int SMOOTH_FLAG = SCALE_UNIT * SMOOTH_MODE;

	public static final int NOISE_FLAG = 32;

	public String[] variantNames;
	public int[] mirrorMap;
	public int width, height, flipMode;
	public boolean loaded;
	public int transformCount;
	public int modeFlags;
	public int[] transforms;
	private int spare;
	public int[] sourcePalette;
	public int reserved;
	public int[] rowMap;
	public int[] scaleRows;
	public int scaleX, scaleY;

	public String pngPath, baseName;

	public String[] rawOptions;

	/**
	 * Appends codes into transforms from transformCount onward; the constructor sizes that array
	 * to 16. Names match case-sensitively. The decrement undoes an unknown name so the next name
	 * takes its slot: {ROTATE_90, FOO, FLIP_VERTICAL} gives codes 1 and 5 and a count of 2.
	 */
	public void parseTransforms(String[] transformList)
	{
		for(int i=0;i<transformList.length;i++)
		{
			String opt = transformList[i];
			if(opt.equals("FLIP_HORIZONTAL"))
				transforms[transformCount] = FLIP_HORIZONTAL;
			else if(opt.equals("FLIP_VERTICAL"))
				transforms[transformCount] = FLIP_VERTICAL;
			else if(opt.equals("ROTATE_90"))
				transforms[transformCount] = ROTATE_90;
			else if(opt.equals("ROTATE_180"))
				transforms[transformCount] = ROTATE_180;
			else if(opt.equals("ROTATE_270"))
				transforms[transformCount] = ROTATE_270;
			else if(opt.equals("ROTATE_90_FLIP_HORIZONTAL"))
				transforms[transformCount] = ROTATE_90_FLIP_HORIZONTAL;
			else if(opt.equals("ROTATE_90_FLIP_VERTICAL"))
				transforms[transformCount] = ROTATE_90_FLIP_VERTICAL;
			else
				transformCount--; // unknown option
			transformCount++;
		}
	}

	private final void initDefaults()
	{
		modeFlags = 0;
		scaleY = 1;
		scaleX = 1;
	}

	public SpriteSpec(String spec, String[] transformNames)
	{
		// Defaults must come first because SCALE2X2 adds to modeFlags.
		initDefaults();
		StringTokenizer st = new StringTokenizer(spec);
		// An empty spec makes nextToken throw NoSuchElementException.
		String specTilename = st.nextToken();
		specTilename = TextUtils.replaceVariables(specTilename);
		specTilename = TextUtils.replace(specTilename, "\\", File.separator);

		// For example, "ui\icon" becomes data/ui/icon.png relative to the working directory, then
		// under emergePath. If neither file exists, the build stops.
		baseName = "data" + File.separator + specTilename;
		pngPath = baseName + ".png";

		if(!TextUtils.fileExists(pngPath))
		{
			pngPath = BuildConfig.emergePath + File.separator + pngPath;
			if(!TextUtils.fileExists(pngPath))
			{
				System.out.println("file not found: " + specTilename + ".png");
				System.exit(1);
			}
		}		

		while(st.hasMoreTokens())
		{
			String option = st.nextToken();
			if(option.equalsIgnoreCase("SCALE2X2"))
			{
				// SMOOTH and NOISE stay set, so "SMOOTH SCALE2X2" and "SCALE2X2 SMOOTH" both give
				// 17. Each repeat adds 1 to the low bits.
				modeFlags = modeFlags + 1;
				scaleY = 2;
				scaleX = 2;
			}
			else if(option.equalsIgnoreCase("SMOOTH"))
			{
				modeFlags = (modeFlags | SMOOTH_FLAG);
			}
			else if(option.equalsIgnoreCase("NOISE"))
			{
				modeFlags = (modeFlags | NOISE_FLAG );
			}

		}

		loaded = false;
		flipMode = 0;
		spare = 0;
		transformCount = 0;
		// These are reset after option parsing, so parseTransforms fills transforms from index 0.
		transforms = new int[16];
		reserved = 0;

		parseTransforms(transformNames);
		
		readImageSize();
	}

	public void readImageSize()
	{
		// Width and height come from the resolved PNG, so they are the unscaled source size.
		PixelImage img = new PixelImage(pngPath);
		width = img.width;
		height = img.height;
	}

}
