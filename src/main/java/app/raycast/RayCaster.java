package app.raycast;

import graphics.render.PixelUtils;
import graphics.render.RenderCanvas;
import graphics.render.Sprite;

/**
 * Slope Raycaster — efficient 3D-like terrain renderer using column raycasting.
 * <p>
 * Based on the “slope raycaster” principle:
 * each column of the screen (X coordinate) corresponds to a specific angle,
 * and for each column the screen Y coordinate is interpreted as distance.
 * <p>
 * The algorithm:
 * 1. Defines a camera with X, Y position, rotation angle, and height above terrain.
 * 2. Casts rays for all screen columns to find what part of the terrain is visible.
 * 3. Draws terrain column by column, computing height based on distance.
 * <p>
 * Usage example:
 * <p>
 * <pre>{@code
 * RayCaster caster = new RayCaster(screen, 200, 200, 100, (float) Math.PI / 3, heightMap, texture);
 * caster.castRays(camX, camY, camAngle, camHeight, pixelsMap, auxMap);
 * }</pre>
 * <p>
 */
public class RayCaster {
    /**
     * Stored heights are remapped as 255 - TILE_SIZE·h. Larger stored heights give smaller values,
     * and the result turns negative above 31.
     */
    private static final int TILE_SIZE = 8;

    private RenderCanvas target;

    private  float fov;
    private  int maxDistance;
    private  int horizon;

    /** Height map storing terrain elevation for each (X, Y) coordinate. */
    private  short[] heightMap;
    /** Color map storing terrain color/texture for each (X, Y) coordinate. */
    private  int[] colorMap;

    /** Per-column tracking for last drawn pixel's of 3D space. */
    private  int[] columnTops;
    /** Per-column color channels of the previous sample, used for interpolation along the column. */
    private int[] startB;
    private int[] startR;
    private int[] startG;

    /** Width of the height/color maps in tiles. */
    private  int mapWidth;
    /** Height of the height/color maps in tiles. */
    private  int mapHeight;

    /** Distance up to which terrain is rendered with bilinear interpolation. */
    private  int maxDepth;

    /**
     * Returns the live array, not a copy. After castRays, each entry is the topmost row terrain
     * reached in that column, and 0 means the column is full.
     */
    public int[] getColumnTops()
    {
        return columnTops;
    }

    /**
     * The horizon is added to every projected row, so raising it moves terrain down the screen.
     */
    public void setHorizon(int horizon)
    {
        this.horizon = horizon;
    }

    /**
     * Allocate buffers of canvas width
     */
    private final void allocateBuffers()
    {
        // Sized from target, so target must be assigned before this runs.
        columnTops = new int[target.bufferWidth];
        startR = new int[target.bufferWidth];
        startG = new int[target.bufferWidth];
        startB = new int[target.bufferWidth];
    }

    /**
     * Samples the terrain height at a given world coordinate using bilinear interpolation.
     *
     * @param x world X coordinate
     * @param y world Y coordinate
     * @return interpolated terrain height at (x, y)
     */
    public int sampleHeight(int x, int y) { // Может быть отрицательным!!!
        // 0x800000 is 128.0 in 16.16 fixed point. The integer part is then masked to 0..255, so
        // coordinates wrap on a 256-cell map and negative inputs still index it.
        int px = x+0x800000;
        int py = y+0x800000;
        int rx = ((px>>16)&255);    //  Целая часть
        int ix = ((px>>8)&255);     //  Дробная часть
        // The row is taken already multiplied by 256, the row stride. So rx + ry addresses a
        // 256×256 array, and heightMap needs at least 65536 entries.
        int ry = ((py>>8)&0xff00);
        int iy = ((py>>8)&255);
        int rx1 = ( rx+1) & 255;
        int ry1 = ( ry+256) & 0xff00;
        //  Перемаппируем высоту
        int a = (255-(heightMap[rx+ry]*TILE_SIZE));
        int b = (255-(heightMap[rx1+ry]*TILE_SIZE));
        int c = (255-(heightMap[rx+ry1]*TILE_SIZE));
        int d = (255-(heightMap[rx1+ry1]*TILE_SIZE));

        // The weights are 8-bit fractions: i1 and i2 are 8.8 and i3 is 16.16. Example: a 100, b
        // 200, ix 128 gives i1 = 38400, which is 150.0 in 8.8.
        int i1 = (a << 8) + ((b - a) * ix);
        int i2 = (c << 8) + ((d - c) * ix);
        int i3 = (i1 << 8) + ((i2 - i1) * iy);
        return i3>> 16;
    }

    /**
     * Casts a single horizontal line of rays under camera height.
     * Fills the column buffer with nearest intersection height.
     * <p>
     * This method interpolates height and color bilinearly between map cells and
     * interpolates colors along each drawn column segment.
     * </p>
     *
     * @param x1        start X coordinate in fixed-point
     * @param y1        start Y coordinate in fixed-point
     * @param x2        end X coordinate in fixed-point
     * @param y2        end Y coordinate in fixed-point
     * @param zm        camera elevation in fixed-point
     * @param l         scaling factor for projected column heights
     * @param myd       distance written to the auxiliary buffer
     * @param pixels    target pixel buffer
     * @param auxBuffer auxiliary buffer for shading/attributes
     * @return true if all columns are covered, false otherwise
     */
    private final boolean castShadedSpan(int x1, int y1, int x2, int y2, int zm, int l, int myd, int[] pixels, int[] auxBuffer) {
        // Stays true only if no column still has room, which tells castRays to stop.
        boolean allFull = true;
        int maxWidth = target.bufferWidth;
        int maxHeight = target.bufferHeight-1;

        // The endpoints become a per-column step, so column i samples at x1 + i·step. The division
        // truncates.
        x2 = (x2-x1)/maxWidth;
        y2 = (y2-y1)/maxWidth;
        for (int i=0;i<maxWidth;i++)
        {
            int columnTop = columnTops[i];
            // Columns whose top has reached row 0 are full and are skipped.
            if (columnTop>0)
            {
                allFull = false;

                int rx = ((x1>>16)&0xff);
                int ix = ((x1>>8)&0xff);
                int ry = ((y1>>8)&0xff00);
                int iy = ((y1>>8)&0xff);
                int rx2 = (rx+1) & 0xff;
                int ry2 = (ry+0x100) & 0xff00;

                int a = (255-heightMap[rx+ry]*TILE_SIZE);
                int b = (255-heightMap[rx+ry2]*TILE_SIZE);
                int c = (255-heightMap[rx2+ry]*TILE_SIZE);
                int d = (255-heightMap[rx2+ry2]*TILE_SIZE);

                int ha = (a << 8) + ((c - a) * ix);
                int hb = (b << 8) + ((d - b) * ix);
                int h = (ha << 8) + ((hb - ha) * iy)>> 16;

                int colorA, colorB, colorC, colorD;

                colorA = colorMap[rx+ry];
                colorB = colorMap[rx+ry2];
                colorC = colorMap[rx2+ry];
                colorD = colorMap[rx2+ry2];

                //  Билинейная интерполяция каналов цвета (результат с 16-битной дробной частью)
                int redA = (colorA>>16)&0xff;
                int redB = (colorB>>16)&0xff;
                int redC = (colorC>>16)&0xff;
                int redD = (colorD>>16)&0xff;
                int greenA = (colorA>>8)&0xff;
                int greenB = (colorB>>8)&0xff;
                int greenC = (colorC>>8)&0xff;
                int greenD = (colorD>>8)&0xff;
                int blueA = colorA&0xff;
                int blueB = colorB&0xff;
                int blueC = colorC&0xff;
                int blueD = colorD&0xff;

                int ra = (redA << 8) + ((redC - redA) * ix);
                int rb = (redB << 8) + ((redD - redB) * ix);
                // Each channel ends up as its value shifted left 16 with a 16-bit fraction, which
                // the pixel packing below relies on.
                int red = (ra << 8) + ((rb - ra) * iy);
                int ga = (greenA << 8) + ((greenC - greenA) * ix);
                int gb = (greenB << 8) + ((greenD - greenB) * ix);
                int green = (ga << 8) + ((gb - ga) * iy);
                int ba = (blueA << 8) + ((blueC - blueA) * ix);
                int bb = (blueB << 8) + ((blueD - blueB) * ix);
                int blue = (ba << 8) + ((bb - ba) * iy);

                //  Фиксация и отрисовка
                int spanTop = ((h-zm)*l)>> 11;
                spanTop = horizon+spanTop;
                // Spans go from near to far, so only terrain above the column's current top is
                // visible.
                if (spanTop<columnTop)
                {
                    int spx = (columnTop*maxWidth)+i;

                    //  Для первого отрезка столбца начальный цвет равен текущему
                    if (startB[i]==-1)
                    {
                        // castRays sets startB to -1, and interpolated channels are never
                        // negative, so -1 marks a column with no earlier sample.
                        startR[i] = red;
                        startG[i] = green;
                        startB[i] = blue;
                    }

                    //  Шаг интерполяции цвета вдоль столбца
                    int stepR = (red - startR[i]) / (columnTop - spanTop);
                    // columnTop - spanTop is positive here, so the step divisions never divide by
                    // zero.
                    // Colors run from the previous sample at the bottom to this sample at the top.
                    int curR = startR[i];
                    int stepG = (green - startG[i]) / (columnTop - spanTop);
                    int curG = startG[i];
                    int stepB = (blue - startB[i]) / (columnTop - spanTop);
                    int curB = startB[i];

                    // The first span of a column starts at bufferHeight, one row past the buffer.
                    // Clamping skips the off-screen rows and advances the colors by the same
                    // count.
                    if (columnTop>maxHeight)
                    {
                        spx -= ((columnTop-maxHeight)*maxWidth);
                        curR += (columnTop-maxHeight)*stepR;
                        curG += (columnTop-maxHeight)*stepG;
                        curB += (columnTop-maxHeight)*stepB;
                        columnTop = maxHeight;
                    }
                    if (spanTop<0) spanTop = 0;

                    //  Количество пикселей в столбце
                    while (spanTop<columnTop)
                    {
                        // Shifting blue right 16, green right 8 and leaving red in place puts each
                        // channel's integer byte at bits 0-7, 8-15 and 16-23.
                        pixels[spx] = ((curB>>16)&0xff) + ((curG>>8)&0xff00) + (curR&0xff0000);
                        auxBuffer[spx] = myd;
                        curR += stepR;
                        curG += stepG;
                        curB += stepB;
                        columnTop--;
                        spx -= target.bufferWidth;
                    }

                    // The rows written were columnTop down to spanTop+1, so the next span starts
                    // drawing at row spanTop.
                    columnTops[i] = spanTop;
                }

                // Saved even when nothing was drawn, so the next segment starts from the last
                // sampled color.
                startR[i] = red;
                startG[i] = green;
                startB[i] = blue;
            }
            x1+=x2;
            y1+=y2;
        }

        return allFull;
    }

    /**
     * Casts a span of rays using the nearest map cell for height and color.
     *
     * @param x1        start X coordinate in fixed-point
     * @param y1        start Y coordinate in fixed-point
     * @param x2        end X coordinate in fixed-point
     * @param y2        end Y coordinate in fixed-point
     * @param zm        camera height in fixed-point
     * @param l         scaling factor for projected column heights
     * @param myd       distance written to the auxiliary buffer
     * @param pixels    target pixel buffer
     * @param auxBuffer auxiliary buffer for shading/attributes
     * @return true if all columns are covered, false otherwise
     */
    private final boolean castSpan(int x1, int y1, int x2, int y2, int zm, int l, int myd, int[] pixels, int[] auxBuffer) {
        boolean allFull = true;
        int maxWidth = target.bufferWidth;
        int maxHeight = target.bufferHeight-1;
        x2 = (x2-x1)/maxWidth;
        y2 = (y2-y1)/maxWidth;
        for (int i=0;i<maxWidth;i++)
        {
            int columnTop = columnTops[i];
            if (columnTop>0)
            {
                allFull = false;
                //  Индекс цвета и высоты в двумерных массивах
                int rx = ((x1>>16)&0xff);
                int ry = ((y1>>8)&0xff00);
                //  Перемаппируем высоту
                int h = (255-(heightMap[rx+ry]*TILE_SIZE));
                int c = colorMap[rx+ry];

                //  Фиксация и отрисовка
                int spanTop = ((h-zm)*l)>> 11;
                spanTop = horizon+spanTop;
                if (spanTop<columnTop)
                {
                    //  Индекс на буфер для формирования кадра
                    int spx = (columnTop*maxWidth)+i;

                    if (columnTop>maxHeight)
                    {
                        spx -= ((columnTop-maxHeight)*maxWidth);
                        columnTop = maxHeight;
                    }
                    if (spanTop<0) spanTop = 0;

                    //  Количество пикселей в столбце
                    while (spanTop<columnTop)
                    {
                        // The whole segment gets a single nearest-cell color. This path leaves the
                        // start colors untouched.
                        pixels[spx] = c;
                        auxBuffer[spx] = myd;
                        columnTop--;
                        spx -= target.bufferWidth;
                    }

                    columnTops[i] = spanTop;
                }
            }

            x1+=x2;
            y1+=y2;
        }

        return allFull;
    }


    /**
     * Casts a series of rays at fixed intervals to render the terrain.
     *
     * @param xp       camera X position in world units (fixed-point)
     * @param yp       camera Y position in world units (fixed-point)
     * @param aPlayer  camera rotation angle in radians
     * @param eyeHeight camera height above terrain, or -65536 to use sampled height + default offset
     * @param pixels   target pixel buffer for rendering
     * @param auxBuffer auxiliary buffer for additional rendering data
     * @return true if rendering done, false if camera is below terrain
     */
    public boolean castRays(int xp, int yp, double aPlayer, int eyeHeight, int[] pixels, int[] auxBuffer)
    {
        // Every frame starts with columns open to the bottom row and start colors unset.
        for (int i=0;i< target.bufferWidth;i++)
        {
            columnTops[i] =  target.bufferHeight;
            startB[i] = -1;
        }

        // -65536 requests the default eye: 30 units above the sampled ground, in remapped heights
        // where smaller means higher.
        if (eyeHeight==-65536)
        {
            eyeHeight = sampleHeight(xp, yp) -30;
        }
        else
        {
            // An eye less than 5 units above the ground counts as under the terrain. All columns
            // are marked full, so users of getColumnTops skip them, the canvas goes to
            // PixelUtils.fillNoise, and false is returned.
            if (eyeHeight>(sampleHeight(xp, yp) -5))
            {
                for (int i=0;i< target.bufferWidth;i++)
                    columnTops[i] =  0;

                PixelUtils.fillNoise(target);
                return false;
            }
        }

        // This is the same 128-cell shift sampleHeight applies internally, so the spans and the
        // eye height read the same cells.
        xp += 0x800000;
        yp += 0x800000;
        int d = 1;
        // The distance step is 1 below 64, 2 from 64 and 3 from 128. The scale bufferHeight·96/d
        // shrinks with distance, e.g. 1920 at d = 10 for a 200-row buffer.
        while (d<maxDistance)
        {
            //  Оптимизация алгоритма. Если дистанция отрисовки далёкая,
            //  будет выполнено "размытие сеткой" в зависимости от дальности
            //  растеризации.
            boolean flag = (d <= maxDepth);

            // Spans up to maxDepth use bilinear height and color; farther ones use the nearest
            // cell.
            if (flag)
            {
                //  Рисуем с использованием текстуры
                flag =
                        castShadedSpan((int) (xp + (d * 65536 * Math.cos(aPlayer-fov))),
                                (int) (yp + (d * 65536 * Math.sin(aPlayer-fov))),
                                (int) (xp + (d * 65536 * Math.cos(aPlayer+fov))),
                                (int) (yp + (d * 65536 * Math.sin(aPlayer+fov))),
                                eyeHeight, (int) ((double)(target.bufferHeight * 96) /d), d, pixels, auxBuffer);
            }
            else
            {
                flag =  castSpan((int) (xp + (d * 65536 * Math.cos(aPlayer-fov))),
                        (int) (yp + (d * 65536 * Math.sin(aPlayer-fov))),
                        (int) (xp + (d * 65536 * Math.cos(aPlayer+fov))),
                        (int) (yp + (d * 65536 * Math.sin(aPlayer+fov))),
                        eyeHeight, (int) ((double)(target.bufferHeight * 96) /d), d, pixels, auxBuffer);
            }

            // Stop as soon as every column is full.
            if (flag) break;

            // Distance step grows with distance
            d += 1 + (d >> 6);
        }

        // Also returns true when maxDistance was reached with columns still open.
        return true;
    }

    /**
     * Casts rays using a default camera height (calculated from terrain).
     *
     * @param xp       camera X position in world units (fixed-point)
     * @param yp       camera Y position in world units (fixed-point)
     * @param aPlayer  camera rotation angle in radians
     * @param pixels   target pixel buffer for rendering
     * @param auxBuffer auxiliary buffer for additional rendering data
     * @return true if rendering done, false if camera is below terrain
     */
    public boolean castRaysDefault(int xp, int yp, double aPlayer, int[] pixels, int[] auxBuffer)
    {
        return castRays(xp, yp, aPlayer, -65536, pixels, auxBuffer);
    }

    private  final  void initialize()
    {
        // These defaults are kept by the short constructor. The full constructor overwrites fov,
        // the distances and the horizon afterwards.
        fov = 0.785398163F;
        maxDistance = 1000;
        horizon = 200;
        mapWidth = 256;
        mapHeight = 256;
        maxDepth = 200;
    }

    /**
     * Constructs a RayCaster with the given rendering parameters and terrain data.
     *
     * @param target    render target to draw into
     * @param maxDistance maximum render distance
     * @param horizon   horizon line position
     * @param maxDepth  distance up to which interpolated rendering is used
     * @param fov       half of the horizontal field of view in radians
     * @param heightMap height map array
     * @param map       color map sprite
     */
    public RayCaster(RenderCanvas target, int maxDistance, int horizon, int maxDepth, float fov, short[] heightMap, Sprite map)
    {
        // Defaults go first so the arguments below replace them.
        initialize();
        this.target = target;
        this.fov = fov;
        this.maxDistance = maxDistance;
        this.horizon = horizon;
        this.colorMap = map.pixels;
        this.heightMap = heightMap;
        this.maxDepth = maxDepth;
        // Called last, because the buffer sizes come from target.
        allocateBuffers();
    }

    /**
     * Constructs a RayCaster with default parameters.
     *
     * @param target    render target to draw into
     * @param heightMap height map array
     * @param map       color map sprite
     */
    public RayCaster(RenderCanvas target, short[] heightMap, Sprite map)
    {
        initialize();
        this.target = target;
        this.colorMap = map.pixels;
        this.heightMap = heightMap;
        allocateBuffers();
    }
}
