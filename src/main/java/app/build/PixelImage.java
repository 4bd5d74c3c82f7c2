/*
 * Loads a PNG into a row-major array of ARGB ints and searches it for smaller images. findSubimage
 * scans every position where the template fits, top row first, and returns the first one where
 * matchesAt finds all pixels equal under sameColor's tolerance. If none matches, closestMatch
 * repeats the scan with countMismatches and returns the position with the fewest differing pixels.
 * A load failure ends the process.
 */
package app.build;

import com.sixlegs.image.png.PngImage;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class PixelImage{
    public PngImage getPng(){
        return png;
    }

    /**
     * Grabs the pixels of a png image
     * @return int[] pixels, null if grabbing failed
     **/
    public int[] loadPixels(PngImage imageData) throws Exception{
        // PixelGrabber with an int array converts every pixel to the default ARGB model, one int
        // per pixel with scansize width. An aborted grab returns null, which the constructor turns
        // into an exit.
        image = Toolkit.getDefaultToolkit ().createImage (imageData);
        int width = imageData.getWidth();
        int height = imageData.getHeight();
        int[] pic = new int[width*height];
        PixelGrabber grabber =
            new PixelGrabber (image, 0, 0, width, height,
                              pic, 0, width);
        grabber.grabPixels();
        if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println ("image fetch aborted or errored");
            return null;
        }
        return pic;
    }

    /**
     * Returns pixels (ascii representation)
     * @return String
     */
    public String toString(){
        String img="xsize: "+width+" ysize:"+height+'\n';
        char []res={' ','.',':','o','O','S','W','#'};
        for (int y=0;y<50;y++){
            for (int x=0;x<78;x++){
                // Draws a fixed 78 by 50 block of alpha values, so the image must be at least that
                // large. The arithmetic shift makes alphas of 128 and up negative, and the +256
                // undoes that: alpha 200 becomes -56, then 200 again, and 200 >> 5 = 6 selects
                // 'W'.
                int alpha=pixels[x+y*width] & 0xff000000;
                alpha=alpha >> 24;
                if (alpha<0){
                    alpha+=256;
                }
                img+=res[alpha >> 5];
            }
            img+='\n';
        }
        return img;
    }

    public boolean sameColor(int c1,int c2){
        // Drops the low three bits of each channel, alpha included, so channels count as equal
        // when they fall in the same 8-wide band: 0x10 and 0x17 match, 0x17 and 0x18 do not.
        c1=c1 & 0xf8f8f8f8;
        c2=c2 & 0xf8f8f8f8;
        boolean result=false;
        if (c1==c2){
        	result=true;
        }
        return result;
    }

    public boolean matchesAt(PixelImage img,int posx,int posy){
        // There is no bounds check: the caller must keep img inside this image at (posx, posy), as
        // the scan loops in findSubimage and closestMatch do.
        for (int py=0;py<img.height;py++){
            for (int px=0;px<img.width;px++){
                int c1=img.pixels[px+py*img.width];
                int c2=pixels[px+posx+(py+posy)*width];
                if (!sameColor(c1,c2)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *
     * @return int the number of different pixels
     */
    public int countMismatches(PixelImage img,int posx,int posy){
        int mismatches=0;
        for (int py=0;py<img.height;py++){
            for (int px=0;px<img.width;px++){
                int c1=img.pixels[px+py*img.width];
                int c2=pixels[px+posx+(py+posy)*width];
                if (!sameColor(c1,c2)){
                	mismatches++;
                }
            }
        }
        return mismatches;
    }

    /**
     * identifies closest matching image and writes some info on stdout
     * @return the position of the image or [-1,-1] (top,left)
     */
    public int []closestMatch(PixelImage img){
        int ret[]={-1,-1};
        int bestDif=1342135;
        int closestX=-1,closestY=-1;
        // Strict < keeps the first best position in row-major order on ties. If img is larger than
        // this image in either direction, the loops don't run and -1, -1 is returned.
        for (int y=0;y<height-img.height+1;y++){
            for (int x=0;x<width-img.width+1;x++){
                int dif=countMismatches(img,x,y);
                if (dif<bestDif){
                    bestDif=dif;
                    closestX=x;
                    closestY=y;
                }
            }
        }

        System.out.println("  using closest x: "+closestX+" closest y:"+closestY+
                " dif:"+bestDif);
        ret[0]=closestX;
        ret[1]=closestY;
        return ret;
    }

    /**
     * Identifies sub image
     * @param img PixelImage
     * @return int[] position of image (x,y)
     */
    public int [] findSubimage(PixelImage img){
        int[] res={-1,-1};
        for (int y=0;y<height-img.height+1;y++){
            for (int x=0;x<width-img.width+1;x++){
                if (matchesAt(img,x,y)){
                    res[0]=x;
                    res[1]=y;
                    System.out.println("found image "+img.name+" at x:"+x+" y:"+y);
                    return res;
                }
            }
        }
        System.out.println("ERROR! did not find subimage "+img.name);
        return closestMatch(img);
    }

    public PixelImage(String imagename){
        name=imagename;
        lastX=-1;lastY=-1;
        try{
            png=new PngImage(imagename);
            pixels=loadPixels(png);
            width=png.getWidth();
            height=png.getHeight();
			if (pixels==null){
				throw new Exception("pixels=null");
			}
        }catch(Exception e){
            System.out.println("image loading failed: "+imagename);
            e.printStackTrace();
            System.exit(1);
        }
    }

    public PixelImage(int width,int height,int[] srcPixels){
    	//init
        this.name="empty";
        this.lastX=-1;
        this.lastY=-1;
        // The array is kept by reference, not copied, and must hold width*height pixels in
        // row-major order.
        this.pixels=srcPixels;
        this.width=width;
        this.height=height;
    }

    private Image   image;
    private PngImage png;
    public int pixels[];
    public int width,height; //current
    public int lastX,lastY; //last written coordinates, -1 not defined
    public String subImageKey;
    public String name;
}
