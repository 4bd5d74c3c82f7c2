package app.raycast;

import graphics.render.RenderCanvas;
import graphics.render.Sprite;

/**
 * Draws a textured background band into a {@link RenderCanvas} for a raycasting engine.
 * <p>
 * For every screen column the sprite texture is drawn down to the column's boundary,
 * using a horizontal and a vertical offset; rows above the texture are filled with
 * a solid color.
 * </p>
 *
 */

public class TexturedLine {
    /**
     * Source sprite texture used for drawing the line.
     */
    private Sprite source;

    /**
     * Scale factor to adjust the horizontal offset during drawing.
     */
    private double scale;

    /**
     * Color used to fill areas outside the sprite's visible area (e.g., top fill).
     */
    private int color;

    /**
     * Constructs a TexturedLine with the given sprite, scale, and color.
     *
     * @param source the sprite texture used for rendering
     * @param scale  scaling factor for horizontal offset
     * @param color  color used to fill non-sprite areas
     */
    public TexturedLine(Sprite source, double scale, int color)
    {
        this.source = source;
        this.scale = scale;
        this.color = color;
    }

    /**
     * Draws the sprite texture into all columns of the target canvas.
     * <p>
     * The method renders the sprite texture down to each column's boundary, supporting vertical
     * and horizontal offsets, clipping, and filling areas above the texture with a given color.
     * </p>
     *
     * @param columnTops per-column boundary rows; columns with a value of 0 or less are skipped
     * @param offX       horizontal offset for the sprite texture
     * @param offY       vertical offset for the sprite texture
     * @param target     the render canvas to draw into
     */
    public void drawScanline(int[] columnTops, double offX, int offY, RenderCanvas target)
    {
        //  Вычислим координату начала рисования. Для корректной трансляции аффинной
        //  текстуры (спрайта фона) будем рисовать её, начиная с верхней левой точки, но
        //  только в том случае, если она лежит ниже начала координат. В противном случае,
        //  начнём рисовать с нулевой координаты, однако начнём трансляцию текстуры с искомой.
        int pdx = offY - 200;
        int ndx = 0;

        // Example: offY 150 gives pdx -50, so drawing starts at screen row 0 from texture row 50.
        // offY 260 starts at screen row 60 from texture row 0, and rows 0..59 get the fill color.
        if (pdx<=0)
        {
            ndx = -pdx;
            pdx = 0;
        }

        //  По всем столбцам...
        int ox = (int)(offX*scale);
        for (int x=0; x<target.bufferWidth; x++)
        {
            //  Если в столбце нет данных о границе, значит это тривиальный случай
            int columnTop = columnTops[x];
            // RayCaster.getColumnTops holds 0 for columns whose terrain reached the top row, so
            // those get no background.
            if (columnTop<=0)
                continue;

            //  Проверим границы...
            if (columnTop>target.bufferHeight)
            {
                // Only values above bufferHeight are clamped, and they go to the last row.
                columnTop = target.bufferHeight-1;
            }

            //  Вычислим высоту столбца, которую нам необходимо отрисовать с
            //  учётом искомой границы. Для этого из полной высоты текстуры вычтем
            //  то расстояние от верха экрана, на котором рисование начали и
            //  добавим с учетом смещения.
            int ny = source.height;
            // ny is the exclusive end texture row. The loop draws ny - ndx = columnTop - pdx rows,
            // stopping just above columnTop. Example: pdx 60, ndx 0, columnTop 100 draws screen
            // rows 60..99.
            if ( pdx + ny > columnTop)
                ny = columnTop - pdx + ndx;

            //  Проверим границы...
            if (ny>source.height)
                ny = source.height;

            //  Вычислим с учетом смещения индекс для записи первого пикселя в
            //  столбец фонового изображения. При вычислении индекса источника,
            //  используем логическое умножение для всегда корректной фильтрации
            //  граничного случая с "переходом через экран" (источник закольцован по ширине)
            int psx = ndx*source.width + ((x+ox)&0x1ff); // Point Source X
            int spx = pdx*target.bufferWidth+x;     // Point Screen X
            // The 0x1ff mask keeps the source column in 0..511 even when x + ox is negative, so
            // the texture repeats every 512 columns. ox is truncated toward zero.
            for (int y=ndx;y<ny;y++)
            {
                target.pixels[spx] = source.pixels[psx];
                // Texture and fill pixels get the same aux value. Row 0 is reset to 0 after all
                // columns.
                target.auxPixels[spx] = 32768;
                spx += target.bufferWidth;
                psx += source.width;
            }

            int mpx=x;
            int fillHeight = pdx;

            // The fill covers rows above the texture start, clipped to the column boundary, so it
            // never overlaps the texture rows.
            if (fillHeight>columnTop)
                fillHeight = columnTop;

            for (int y=0;y<fillHeight;y++)
            {
                target.pixels[mpx] = color;
                target.auxPixels[mpx] = 32768;
                mpx += target.bufferWidth;
            }
        }
        //  Очистим нулевую строку нулём.
        for (int x=0; x<target.bufferWidth; x++)
        {
            // Runs after every column, so it also overrides row 0 in skipped columns and in
            // columns just drawn.
            target.pixels[x]=0;
            target.auxPixels[x] = 0;
        }
    }
}
