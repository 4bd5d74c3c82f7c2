/*
 * Rotates or mirrors a PNG in steps of 90 degrees and exports the result with the "png" format.
 * The constructor loads the source into srcPixels as a row-major array and allocates dstPixels of
 * the same size. save then picks one flipImage or transposeImage call for the transform type, and
 * that call writes each source pixel once into dstPixels. dstPixels goes to the exporter together
 * with the output dimensions. Any transformType outside the listed cases runs no transform and
 * exports dstPixels as the constructor allocated it.
 */
package app.build;

import app.imageexport.ImageExporterFactory;

public class ImageTransformer {
    public int dstPixels[];
    public int srcPixels[];
    public int width,height; //current
    public int destHeight,destWidth;

    /**
     * Flips image around its axis
     * @param xflip if x should be flipped
     * @param yflip if y should be flipped
     */
    public void flipImage(boolean xflip,boolean yflip){
        // Reads the source in order and moves a write cursor through dstPixels: xdiff steps within
        // a row and othersum jumps between rows. For width 3, height 2 and xflip only, the cursor
        // starts at 2 and writes 2, 1, 0. It ends at -1, and the jump of 6 takes it to 5 for the
        // next row. With both flags the cursor starts at the last pixel and runs straight
        // backward, so no jump is needed.
        int xdiff=1;
        int othersum=0;
        int currPos=0;
        int srcPos=0;
        if (xflip){
            xdiff=-1;
            currPos+=width-1;
            if (yflip==false){
                othersum+=2*width;
            }
        }
        if (yflip){
            currPos+=(width*(height-1));
            if (xflip==false){
                othersum+=-2*width;
            }
        }
        for (int y=0;y<height;y++){
            for (int x=0;x<width;x++){
                dstPixels[currPos]=srcPixels[srcPos];
                srcPos++;
                currPos+=xdiff;
            }
            currPos+=othersum;
        }
    }

    /**
     * transposes image
     * @param xflip if x should be flipped
     * @param yflip if y should be flipped
     */
    public void transposeImage(boolean xflip,boolean yflip){
        destHeight=height;
        destWidth=width;
        // Each source row becomes a destination column of height pixels: xdiff moves one
        // destination row per source pixel, and othersum brings the cursor back to the top or
        // bottom of the next column. With xflip only, width 3 and height 2, row 0 goes to 1, 3 and
        // 5. The cursor lands at 7, and othersum of -7 brings it to 0 for row 1, which gives a
        // clockwise quarter turn.
        int xdiff=height;
        int othersum=-width*height+1;
        int currPos=0;
        int srcPos=0;
        if (xflip && yflip){
            xdiff=-height;
            currPos+=width*height-1;
            othersum=height*width-1;
        } else if (xflip){
            currPos+=height-1;
            othersum=-height*width-1;
        } else if (yflip){
            currPos+=height*(width-1);
            xdiff=-height;
            othersum=height*width+1;
        }
        for (int y=0;y<height;y++){
            for (int x=0;x<width;x++){
                dstPixels[currPos]=srcPixels[srcPos];
                srcPos++;
                currPos+=xdiff;
            }
            currPos+=othersum;
        }
    }

    public void save(String filename,int transformType){
        // transform type selects the flip/transpose combination
        switch (transformType){
            case SpriteSpec.ROTATE_90:
                transposeImage(true,false);
                break;
            case SpriteSpec.ROTATE_180:
                flipImage(true,true);
                break;
            case SpriteSpec.ROTATE_270:
                transposeImage(false,true);
                break;
            case SpriteSpec.FLIP_HORIZONTAL:
                flipImage(true,false);
                break;
            case SpriteSpec.FLIP_VERTICAL:
                flipImage(false,true);
                break;
            case SpriteSpec.ROTATE_90_FLIP_HORIZONTAL:
                transposeImage(false,false);
                break;
            case SpriteSpec.ROTATE_90_FLIP_VERTICAL:
                transposeImage(true,true);
                break;
       }
        // Flips keep the constructor's swapped fields, so width is passed first. Transposes
        // reset them, so height is passed first.
        ImageExporterFactory.create(destHeight,destWidth,dstPixels,"png").save(filename);

    }

    public static void transform(String inputFilename,String outFilename, int transformType){
        new ImageTransformer(inputFilename).save(outFilename,transformType);
    }

    public ImageTransformer(String inputFilename){
        PixelImage image=new PixelImage(inputFilename);
        this.srcPixels=image.pixels;
        this.width=image.width;
        this.height=image.height;
        dstPixels=new int[width*height];
        this.destHeight=width;
        this.destWidth=height;
    }

}
