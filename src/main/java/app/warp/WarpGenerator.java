package app.warp;

import graphics.render.SineTable;

/**
 * Generates various 2D distortion grids (warp maps) for use with {@link DistortionGrid}.
 * Implements several effect modes including displacement, ripple, wave, swirl, twirl, 
 * and radial warping. Supports crossfading between modes over time.
 */
public class WarpGenerator {
    /** Screen width in pixels */	
	int width;
    /** Screen Height in pixels */		
	int height;
	
	/** Sine table for fast trigonometric lookups */
	SineTable table;
	
	/** Previous warp mode for crossfading */
	private int prevMode;
	
	/** Current warp mode for crossfading */	
	private int mode;
	
	/** Last mode change time (in crossfade steps) */
	private int lastStep;

    /**     Builds a shading/intensity grid.
     *
     * <p>Generates a grid where each cell holds a shade value (0–256).
     *
     * @param t          time offset for animation
     * @param darkness   a constant offset added to the shade value
     * @return a {@link DistortionGrid} representing per-cell intensity values
     */

    public DistortionGrid buildShading(long t, int darkness)
    {
	    DistortionGrid target = new DistortionGrid(width, height);
	    // Casting the long time keeps only its low 32 bits, so very large t wraps around.
	    int offset0 = (int)t;
	    // Each direction component lies in [-64, 64]. The four use different periods, so they
	    // drift independently.
	    int dirX0 = (int)(64.0*Math.sin(t/4356.5));
	    int dirY0 = (int)(64.0*Math.cos(-t/3756.5));
	    int dirX1 = (int)(-64.0*Math.cos(-t/4756.5));
	    int dirY1 = (int)(-64.0*Math.sin(t/4156.5));
	
	    // Nodes sit every 8 pixels, and the loops run one past width/8 and height/8 so the right
	    // and bottom edges also get a node. A width of 320 gives x from 0 to 40.
	    for (short y=0; y<(height/8)+1; y++)
	    {
	        for (short x=0; x<(width/8)+1; x++)
	        {
	            // Each lookup is scaled by 64 and the sum is shifted right by 6, which cancels
	            // exactly. So v is 128 plus darkness plus the sum of the four lookups.
	            int v = 128+darkness+((table.lookup(32*( y*dirX1 - x*dirX0 + offset0))*64)+
	                                  (table.lookup(32*( y*dirY1 + x*dirY0 + offset0))*64)+
	                                  (table.lookup(32*( y*dirX0 - x*dirX1 + offset0))*64)+
	                                  (table.lookup(32*( y*dirY0 + x*dirY1 + offset0))*64) >> 6);
	            // Clamped to 0..256 so the short stored below stays inside the documented shade
	            // range.
	            if (v<0)
	                v = 0;
	            if (v>256)
	                v = 256;
	            target.gridIntensity[x][y] = (short)v;
	        }
	    }
	    return target;
    }


    /**
     * Builds a displacement warp grid.
     *
     * <p>Each cell's U/V coordinates are modified by sine functions to create
     * subtle displacement effects over time.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} with U/V coordinates defining displacement
     */
    public DistortionGrid buildDisplacement(long t) {
        DistortionGrid target = new DistortionGrid(width, height);

        // Time is truncated to int. Odd modes pass -t, which runs the same pattern backward.
        int offset0 = (int) t;

        for (short y = 0; y < (height / 8) + 1; y++) {
            for (short x = 0; x < (width / 8) + 1; x++) {
                // U follows the row position y*8 and V the column position x*8, each bent by one
                // full lookup and one at one-eighth weight. The division truncates toward zero,
                // and the short cast drops any bits above 16.
                target.gridU[x][y] = (short) (y * 8 + table.lookup((y * 4 - x * 7 + offset0) * 19) + (table.lookup((y * 37 + x * 64 + offset0) * 4) / 8));
                target.gridV[x][y] = (short) (x * 8 - table.lookup((x * 6 - y * 5 + offset0) * 15) - (table.lookup((-x * 52 - y * 41 + offset0) * 5) / 8));
            }
        }
        return target;
    }

    /**
     * Builds a radial warp grid.
     *
     * <p>Computes distances from two oscillating centers to create radial
     * distortions.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} with U/V coordinates based on radial distance
     */
    public DistortionGrid buildRadial(long t) {
        DistortionGrid target = new DistortionGrid(width, height);

        // Both amplitudes lie in [-64, 64] and are added to every node as a uniform shift.
        int intensityX = (int) (64.0 * Math.cos(t / 964.5));
        int intensityY = (int) (64.0 * Math.cos(t / 764.5));

        // Each center swings over [32, 224] on each axis. The periods differ, so the two centers
        // wander apart.
        int centerX0 = (int) (128.0 + (96.0 * Math.cos(t / 264.5)));
        int centerY0 = (int) (128.0 + (96.0 * Math.sin(t / 512.4)));

        int centerX1 = (int) (128.0 + (96.0 * Math.cos(t / 472.5)));
        int centerY1 = (int) (128.0 + (96.0 * Math.sin(t / 312.4)));

        for (short y = 0; y < (height / 8) + 1; y++) {
            int centerYDiff0 = centerY0 - y * 8;
            int centerYDiff1 = centerY1 - y * 8;

            for (short x = 0; x < (width / 8) + 1; x++) {
                int centerXDiff0 = centerX0 - x * 8;
                int centerXDiff1 = centerX1 - x * 8;

                double magnitude0 = Math.sqrt((centerXDiff0 * centerXDiff0) + (centerYDiff0 * centerYDiff0));
                double magnitude1 = Math.sqrt((centerXDiff1 * centerXDiff1) + (centerYDiff1 * centerYDiff1));

                // U takes the distance to center 1 and V the distance to center 0, so each axis
                // forms rings around a different point.
                target.gridU[x][y] = (short) (magnitude1 + intensityY);
                target.gridV[x][y] = (short) (magnitude0 + intensityX);
            }
        }
        return target;
    }

    /**
     * Builds a ripple warp grid.
     *
     * <p>Creates wave-like distortions around a moving center, scaled by distance,
     * with time-based modulation for dynamic motion.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} representing ripple distortion
     */
    public DistortionGrid buildRipple(long t) {
        DistortionGrid target = new DistortionGrid(width, height);

        // Both offsets are integers in [64, 192]. They are added after rotation, so they move the
        // whole mapped field.
        int centerXPlus = (int) (128.0 + (32.0 * 2 * Math.cos(t / 264.5)));
        int centerYPlus = (int) (128.0 + (32.0 * 2 * Math.sin(t / 512.4)));

        // These shift the ripple center by up to ±8 nodes in x and y.
        double centerX = 8.0 * Math.cos(t / 664.5);
        double centerY = 8.0 * Math.sin(t / 812.4);

        for (short y = 0; y < (height / 8) + 1; y++) {
            // width/16 and height/16 are integer halves of the node count, so the center starts at
            // the middle node. A width of 320 puts it at x = 20 of 0..40.
            double centerYDiff = (height / 16) - y + centerY;
            for (short x = 0; x < (width / 8) + 1; x++) {
                double centerXDiff = (width / 16) - x + centerX;
                double magnitude = Math.sqrt(centerXDiff * centerXDiff + centerYDiff * centerYDiff);
                double startAngle = 0;
                // Angle measured from the center. A vertical diff uses atan(±65536), just short of
                // ±π/2, and a negative x diff adds π, giving angles in (-π/2, 3π/2).
                if (centerXDiff == 0.0) {
                    if (centerYDiff <= 0) {
                        startAngle = Math.atan(-65536.0);
                    } else {
                        startAngle = Math.atan(65536.0);
                    }
                } else if (centerXDiff < 0) {
                    startAngle = Math.PI;
                    startAngle += Math.atan(centerYDiff / centerXDiff);
                } else {
                    startAngle = Math.atan(centerYDiff / centerXDiff);
                }
                // The twist falls off as 100/magnitude, so nodes near the center turn most. The
                // inner divisor stays in [5, 15] and is never zero.
                double warpOffset = Math.sin((100.0 / magnitude / ((Math.sin(t / 4356.6 + (magnitude / 20.0)) * 5) + 10.0)) - (t / 923.4)) + (Math.sin(t / 2900.0) * 5);
                // Adding π negates sine and cosine, which mirrors every node through the center
                // before the offsets are added.
                target.gridU[x][y] = (short) ((Math.sin(startAngle + warpOffset + Math.PI) * magnitude * 8) + centerYPlus);
                target.gridV[x][y] = (short) ((Math.cos(startAngle + warpOffset + Math.PI) * magnitude * 8) + centerXPlus);
            }
        }
        return target;
    }

    /**
     * Builds a swirl warp grid.
     *
     * <p>Applies a rotational distortion around the grid center, with a
     * distance-dependent sine modulation of the radius.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} with swirl distortion
     */
    public DistortionGrid buildSwirl(long t) {
        // Rotation spans [0, 2π]. The divisor used for the radius wobble stays in [60, 120] and is
        // never zero.
        double swirlRotation = Math.sin(t / 1500.0) * Math.PI + Math.PI;
        double warpDistortion = Math.sin(t / 2345.5) * 30 + 90;
        DistortionGrid target = new DistortionGrid(width, height);

        int centerXPlus = (int) (128.0 + (32.0 * 2 * Math.cos(t / 264.5)));
        int centerYPlus = (int) (128.0 + (32.0 * 2 * Math.sin(t / 512.4)));

        for (short y = 0; y < (height / 8) + 1; y++) {
            // Floating division by 16.5 puts the center slightly before the middle node: width 320
            // gives 19.39 instead of 20. So an x diff of exactly 0 needs a size that is a multiple
            // of 33.
            double centreYDiff = (height / 16.5) - y;
            for (short x = 0; x < (width / 8) + 1; x++) {
                double centreXDiff = (width / 16.5) - x;

                double magnitude = Math.sqrt((centreXDiff * centreXDiff) + (centreYDiff * centreYDiff));

                double startAngle = 0;
                // Same angle construction as in buildRipple.
                if (centreXDiff == 0.0) {
                    if (centreYDiff <= 0) {
                        startAngle = Math.atan(-65536.0);
                    } else {
                        startAngle = Math.atan(65536.0);
                    }
                } else if (centreXDiff < 0) {
                    startAngle = Math.PI;
                    startAngle += Math.atan(centreYDiff / centreXDiff);
                } else {
                    startAngle = Math.atan(centreYDiff / centreXDiff);
                }

                double angleOffset = startAngle + swirlRotation;
                // Radius plus a ±4 wobble whose phase grows faster with distance, because it uses
                // magnitude squared.
                double warpOffset = magnitude + Math.sin((magnitude * magnitude) / warpDistortion + t / 260.6) * 4;

                target.gridU[x][y] = (short) ((Math.sin(angleOffset) * warpOffset * 8) + centerYPlus);
                target.gridV[x][y] = (short) ((Math.cos(angleOffset) * warpOffset * 8) + centerXPlus);
            }
        }
        return target;
    }

    /**
     * Builds a twirl warp grid.
     *
     * <p>Similar to {@link #buildSwirl(long)}, but uses a distance-based
     * sine wave modulation for a flowing twirl effect.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} with twirl distortion
     */
    public DistortionGrid buildTwirl(long t) {
        double swirlRotation = Math.sin(t / 1500.0) * Math.PI + Math.PI;
        DistortionGrid target = new DistortionGrid(width, height);

        int centerX = (int) (128.0 + (32.0 * 2 * Math.cos(t / 264.5)));
        int centerY = (int) (128.0 + (32.0 * 2 * Math.sin(t / 512.4)));

        for (short y = 0; y < (height / 8) + 1; y++) {
            // Unlike the 16.5 divisor in buildSwirl, these are integer halves. The center
            // therefore lands exactly on a node, where the zero-diff branch is taken.
            double centreYDiff = (height / 16) - y;
            for (short x = 0; x < (width / 8) + 1; x++) {
                double centreXDiff = (width / 16) - x;

                double magnitude = Math.sqrt((centreXDiff * centreXDiff) + (centreYDiff * centreYDiff));

                double startAngle = 0;
                if (centreXDiff == 0.0) {
                    if (centreYDiff <= 0) {
                        startAngle = Math.atan(-65536.0);
                    } else {
                        startAngle = Math.atan(65536.0);
                    }
                } else if (centreXDiff < 0) {
                    startAngle = Math.PI;
                    startAngle += Math.atan(centreYDiff / centreXDiff);
                } else {
                    startAngle = Math.atan(centreYDiff / centreXDiff);
                }

                double angleOffset = startAngle + swirlRotation;
                // Radius plus a ±8 wave whose phase advances with both distance and time.
                double warpOffset = magnitude + Math.sin((magnitude + (t / 15.5)) / 15.5) * 8.0;

                target.gridU[x][y] = (short) ((Math.sin(angleOffset) * warpOffset * 8) + centerY);
                target.gridV[x][y] = (short) ((Math.cos(angleOffset) * warpOffset * 8) + centerX);
            }
        }
        return target;
    }

    /**
     * Builds a wave warp grid.
     *
     * <p>Distorts positions using sine-based modulation around a center,
     * producing wave-like displacement patterns.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} with wave distortion
     */
    public DistortionGrid buildWave(long t) {
        DistortionGrid target = new DistortionGrid(width, height);

        //  Оба смещения — целые значения в диапазоне [64;192]
        int centerXPlus = (int) (128.0 + (32.0 * 2 * Math.cos(t / 464.5)));
        int centerYPlus = (int) (128.0 + (32.0 * 2 * Math.sin(t / 312.4)));

        // Shifts the center by up to ±8 nodes, using periods different from buildRipple.
        double centerX = 8.0 * Math.cos(t / 764.5);
        double centerY = 8.0 * Math.sin(t / 612.4);

        for (short y = 0; y < (height / 8) + 1; y++) {
            double centerYDiff = (height / 16) - y + centerY;
            for (short x = 0; x < (width / 8) + 1; x++) {
                double centerXDiff = (width / 16) - x + centerX;
                double magnitude = Math.sqrt(centerXDiff * centerXDiff + centerYDiff * centerYDiff);
                double startAngle = 0;
                if (centerXDiff == 0.0) {
                    if (centerYDiff <= 0) {
                        startAngle = Math.atan(-65536.0);
                    } else {
                        startAngle = Math.atan(65536.0);
                    }
                } else if (centerXDiff < 0) {
                    startAngle = Math.PI;
                    startAngle += Math.atan(centerYDiff / centerXDiff);
                } else {
                    startAngle = Math.atan(centerYDiff / centerXDiff);
                }
                // Unlike buildRipple, there is no 100/magnitude term. The phase grows with
                // distance, nothing divides by the radius, and the divisor stays in [5, 15].
                double warpOffset = Math.sin((magnitude / ((Math.sin(t / 3356.6 + (magnitude / 20.0)) * 5) + 10.0)) - (t / 923.4)) + (Math.sin(t / 3900.0) * 5);

                target.gridU[x][y] = (short) ((Math.sin(startAngle + warpOffset + Math.PI) * magnitude * 8) + centerYPlus);
                target.gridV[x][y] = (short) ((Math.cos(startAngle + warpOffset + Math.PI) * magnitude * 8) + centerXPlus);
            }
        }
        return target;
    }

    /**
     * Builds a warp grid for a specific mode.
     *
     * @param mode warp mode index (0..11)
     * @param t    animation time value
     * @return the {@link DistortionGrid} corresponding to the mode
     */
    public DistortionGrid buildMode(int mode, long t) {
        // Even modes run a builder forward in time; odd modes run the same builder with negated
        // time.
        switch (mode) {
            case 0:
                return buildDisplacement(t);
            case 1:
                return buildDisplacement(-t);
            case 2:
                return buildRipple(t);
            case 3:
                return buildRipple(-t);
            case 4:
                return buildWave(t);
            case 5:
                return buildWave(-t);
            case 6:
                return buildSwirl(t);
            case 7:
                return buildSwirl(-t);
            case 8:
                return buildTwirl(t);
            case 9:
                return buildTwirl(-t);
            case 10:
                return buildRadial(t);
            case 11:
                return buildRadial(-t);

        }
        // Any mode outside 0..11 falls back to forward displacement.
        return buildDisplacement(t);
    }

    /**
     * Randomly selects a new mode every crossfade step and interpolates
     * between previous and current warp fields for smooth transitions.
     *
     * @param t animation time value
     * @return a {@link DistortionGrid} representing an interpolated warp field
     */
    public DistortionGrid crossfadeFrame(long t) {
        long fade = 5000;
        // For t ≥ 0, subStep is in [0, 4999]. For example, t = 12500 gives step 2 and subStep
        // 2500, a weight of 0.5. Negative t gives a negative remainder and weight.
        long subStep = (t % fade);
        int step = (int)(t/fade);

        int modes = 12;

        // The mode changes once per detected step change, even if several steps passed between
        // calls, and the new mode may equal the old one. lastStep starts at 0, so the first 5000
        // units blend mode 0 into mode 2.
        if (step!=lastStep)
        {
            prevMode = mode;
            // The random product is truncated to a non-negative int before the remainder, giving a
            // mode in 0..11.
            mode = (int)(Math.random()*151335.0)%modes;
            lastStep = step;
        }

        // Both grids are rebuilt on every call, so each frame costs two full builds.
        DistortionGrid previous = buildMode(prevMode, t);
        DistortionGrid current = buildMode(mode,t);
       return new DistortionGrid(previous,current,((double)subStep)/((double)fade));
    }

    /**
     * Initializes internal state for the warp generator, including
     * sine table and crossfade modes.
     */
    private  final void initialize()
    {
        // Uses neither width nor height, so running it before the constructor assigns them changes
        // nothing.
        table = new SineTable(128);
        prevMode = 0;
        mode = 2;
        lastStep = 0;
    }

    /**
     * Constructs a {@code WarpGenerator} with specified screen dimensions.
     *
     * @param width screen width in pixels
     * @param height screen height in pixels
     */
    public WarpGenerator(int width, int height){
        initialize();
        this.width = width;
        this.height = height;

    }

}
