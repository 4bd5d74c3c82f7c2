/*
 * Warps images through a coarse grid whose corners each hold a texture coordinate pair and a blend
 * intensity, with one cell per 8*8 block of pixels. The two mapping methods interpolate u and v
 * bilinearly across each block in 8.8 fixed point and fetch texels from a 256*256 texture.
 * mapTexture writes each texel as is, while mapTextureBlended averages it with the pixel already
 * in the target. blendFrames interpolates the intensity the same way to mix two frames. A grid is
 * built empty from a resolution, or mixed from two grids of equal resolution, and callers fill the
 * public corner arrays before mapping.
 */
package app.warp;

import graphics.render.Sprite;

public class DistortionGrid
{
	/**
	 * Number of 8-pixel block columns, xres/8; the corner arrays have one more entry in each
	 * direction.
	 */
	public int gridWidth;
	public int gridHeight;
	/**
	 * Pixel width, also the row stride of every target, original and destination array the methods
	 * write or read.
	 */
	public int xres;
	public int yres;
	/**
	 * Corner values indexed [x][y]; in the mapping methods gridU selects the texture row and gridV
	 * the texture column.
	 */
	public short gridV[][];
	public short gridU[][];
	/**
	 * Per-corner weight of the destination frame in blendFrames, where 256 gives all destination
	 * and 0 all original.
	 */
	public short gridIntensity[][];
	
	/** 
	* Maps a 256*256 texture onto the target surface through the distortion grid.
	*@param source  texture to map
	*@param target target surface to map onto
	*/
	public void mapTexture(Sprite source,int [] target)
	{
		int pixel=0;
		int blockRowSize =xres*8;
		final int [] source_pixel = source.pixels;
		short u0;
		short v0;
		short u1;
		short v1;
		short u2;
		short v2;
		short u3;
		short v3;
		int du_left;
		int dv_left;
		int du_right;
		int dv_right;
		int u_left;
		int v_left;
		int u_right;
		int v_right;
		int du;
		int dv;
		int u;
		int v;
		int u_source;
		int v_source;
		
	
		// The masks below build the index as row*256+column, which only matches a texture exactly
		// 256 wide and 256 high.
		if (source.width!=256 || source.height!=256)
		{
			throw new GridException("texture has to be 256*256");
		}

			for (int y=0;y<gridHeight;y++)
			{
				for (int x=0;x<gridWidth;x++)
				{	
					// Each block reads its four corners: (x,y) top-left, (x+1,y) top-right,
					// (x,y+1) bottom-left and (x+1,y+1) bottom-right, so the last block uses the
					// extra corner column and row.
					v0 = gridV[x][y];		  
					u0 = gridU[x][y];
					v1 = gridV[x+1][y];
					u1 = gridU[x+1][y];
					v2 = gridV[x][y+1];
					u2 = gridU[x][y+1];
					v3 = gridV[x+1][y+1];
					u3 = gridU[x+1][y+1];
					
					// Corner values become 8.8 fixed point, so the low byte carries the fraction
					// during interpolation.
					u_left = u0<<8;
					v_left = v0<<8;
					u_right = u1<<8;
					v_right = v1<<8;
					
					// Shifting the edge difference left by 5 multiplies it by 256/8, the per-row
					// step in 8.8 for an 8-row block; e.g. u0=10 and u2=18 give 8<<5=256, one
					// whole texel per row.
					du_left = (u2-u0)<<5;
					dv_left = (v2-v0)<<5;
					du_right = (u3-u1)<<5;
					dv_right = (v3-v1)<<5;
					
					// Index of the block's top-left pixel, since each block row spans 8 pixel rows
					// of xres pixels.
					pixel = y*blockRowSize+x*8;
					
					
					for (int y2=0;y2<8;y2++)
					{
						/** steps the values at the left and right edge of the block*/
						u_left+=du_left;
						v_left+=dv_left;
						u_right+=du_right;
						v_right+=dv_right;
						// Horizontal 8.8 step across the row; the arithmetic shift divides by 8,
						// rounding toward negative infinity.
						du = (u_right-u_left)>>3;
						dv = (v_right-v_left)>>3;
						u = u_left;
						v = v_left;												
						// As with rows, the first pixel of a row samples one step in from the left
						// edge.
						u+=du;
						v+=dv;
						
						// The integer part of u, left in bits 8..15, is already row*256, and the
						// integer part of v is the column; e.g. u=0x1234 and v=0x0580 give
						// 0x1200+5=4613, row 18 column 5. Masking wraps out-of-range and negative
						// coordinates round the texture, so u=-256 reads row 255.
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						// Java evaluates the pre-increment index before the right side, so each of
						// the eight writes lands on the next pixel of the row.
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = source_pixel[u_source];		
						
						// After the eight writes pixel sits 7 past the row start, so adding xres-7
						// moves to the same block column on the next pixel row.
						pixel+=xres-7;
					}
					
				}
			}
	}
	
		/** 
	* Maps a 256*256 texture onto the target surface through the distortion grid,
	* averaging it with the pixels already there.
	*@param source  texture to map
	*@param target target surface to map onto
	*/
	
	public void mapTextureBlended(Sprite source,int [] target)
	{
		int pixel=0;
		int blockRowSize =xres*8;
		final int [] source_pixel = source.pixels;
		short u0;
		short v0;
		short u1;
		short v1;
		short u2;
		short v2;
		short u3;
		short v3;
		int du_left;
		int dv_left;
		int du_right;
		int dv_right;
		int u_left;
		int v_left;
		int u_right;
		int v_right;
		int du;
		int dv;
		int u;
		int v;
		int u_source;
		int v_source;
	
		if (source.width!=256 || source.height!=256)
		{
			throw new GridException("texture has to be 256*256");
		}

			for (int y=0;y<gridHeight;y++)
			{
				for (int x=0;x<gridWidth;x++)
				{	
					// Same corner reads, fixed-point setup and pixel walk as mapTexture; only the
					// pixel write differs.
					v0 = gridV[x][y];		  
					u0 = gridU[x][y];
					v1 = gridV[x+1][y];
					u1 = gridU[x+1][y];
					v2 = gridV[x][y+1];
					u2 = gridU[x][y+1];
					v3 = gridV[x+1][y+1];
					u3 = gridU[x+1][y+1];
					
					u_left = u0<<8;
					v_left = v0<<8;
					u_right = u1<<8;
					v_right = v1<<8;
					
					du_left = (u2-u0)<<5;
					dv_left = (v2-v0)<<5;
					du_right = (u3-u1)<<5;
					dv_right = (v3-v1)<<5;
					
					pixel = y*blockRowSize+x*8;
					
					
					for (int y2=0;y2<8;y2++)
					{
						/** steps the values at the left and right edge of the block*/
						u_left+=du_left;
						v_left+=dv_left;
						u_right+=du_right;
						v_right+=dv_right;
						du = (u_right-u_left)>>3;
						dv = (v_right-v_left)>>3;
						u = u_left;
						v = v_left;												
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						// Clearing the lowest bit of each channel before adding makes a channel's
						// carry land in the cleared bit of the next one up, and the shift moves it
						// back, giving a per-channel average rounded down; e.g. blue 255 and 1
						// become 254+0, shifted to 127. The top byte is masked off, so it is zero
						// in every result.
						target[pixel] =( (target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						// The right side reads target[pixel] after the index has been incremented,
						// so each pixel is averaged with its own previous value.
						target[++pixel] = ( (target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] =  ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] =  ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] =  ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] =  ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] = ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;
						u+=du;
						v+=dv;
						
						u_source = (u&0xff00);
						v_source = ((v>>8)&0xff);
						u_source += v_source;						
						target[++pixel] =  ((target[pixel]&0xfefefe)+(source_pixel[u_source]&0xfefefe) )>>1 ;		
						
						pixel+=xres-7;
					}
					
				}
			}
	}
	
	
	/** 
	 * Blends two bitmaps, weighted per pixel by the grid intensity. 
	 *@param original first bitmap array
	 *@param destination second bitmap array
	 *@param target bitmap array receiving the result
	 * 
	 */
	public void blendFrames(int [] original,int [] destination,int [] target)
	{
		int pixel=0;
		int blockRowSize =xres*8;
		
		short i0;
		short i1;
		short i2;
		short i3;
		
		int di_left;
		int di_right;
		int i_left;
		int i_right;
		int di;

		int i;
		int inv_i;
		
		int r;
		int g;
		int b;
		
	
			for (int y=0;y<gridHeight;y++)
			{
				for (int x=0;x<gridWidth;x++)
				{	
					// Intensity corners are read and stepped exactly like the u and v corners in
					// mapTexture, and the same pixel walk is used.
					i0 = gridIntensity[x][y];		  
					i1 = gridIntensity[x+1][y];
					i2 = gridIntensity[x][y+1];
					i3 = gridIntensity[x+1][y+1];
					i_left = i0<<8;
					i_right = i1<<8;
					
					di_left = (i2-i0)<<5;
					di_right = (i3-i1)<<5;
					pixel = y*blockRowSize+x*8;
					for (int y2=0;y2<8;y2++)
					{
						/** steps the values at the left and right edge of the block*/
						i_left+=di_left;
						i_right+=di_right;
						di = (i_right-i_left)>>3;
						i = i_left;						
						//first block
						i+=di;

						// i>>8 is the destination weight and inv_i the original weight; they sum
						// to 256, so each channel sum stays below 65536 while the weight is within
						// 0..256.
						inv_i = 256-(i>>8);
						// Each channel sum is a 16-bit value with the blended channel in bits
						// 8..15; e.g. weight 64, destination red 200 and original red 100 give
						// 64*200+192*100=32000=0x7D00, red 125.
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						// The red byte moves up to bits 16..23, green is already at bits 8..15 and
						// b>>8 drops the fraction, leaving the top byte zero.
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						/** second block*/
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						/** third block*/
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						
						/** fourth block */											
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));

						/** fifth block */
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						/** sixth block */											
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						/** seventh block */
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						/** eighth block */
						pixel++;
						i+=di;
						inv_i = 256-(i>>8);
						r = ( (i>>8)*((destination[pixel]>>16)&0xff) + inv_i*((original[pixel]>>16)&0xff) );
						g = ( (i>>8)*((destination[pixel]>>8)&0xff) + inv_i*((original[pixel]>>8)&0xff) );
						b = ( (i>>8)*(destination[pixel]&0xff) + inv_i*(original[pixel]&0xff) );
						target[pixel] = ((((r&0xff00)<<8)+ (g&0xff00)+ (b>>8)));
						pixel+=xres-7;
					}
				}
			}
	}
	
	/** Unites two grids
	 * 
	 * @param one first grid
	 * @param two second grid
	 * @param amount linear mix among the grids (0.0-1.0)
	 */
	public DistortionGrid(DistortionGrid one,DistortionGrid two,double amount)
	{
		int amount1;
		int amount2;
	
		// Only the resolution is compared; block counts and array sizes are taken from the first
		// grid.
		if (one.xres!=two.xres || one.yres!=two.yres)
		{
			throw new GridException("cannot unite different resolution grids");
		}	
		
		// The mix factor becomes 16.16 fixed point, clamped so values below 0 or above 1 act as 0
		// or 1; a NaN amount converts to 0.
		amount1 = (int)(amount*65536.0);
		if (amount1<0) amount1=0;
		if (amount1>65536) amount1 = 65536;
				
		// The two weights always sum to 65536, so a weighted sum of two shorts stays within int
		// range, at most 32767*65536.
		amount2 = 65536-amount1;
		gridWidth = one.gridWidth;
		gridHeight = one.gridHeight;
		xres = one.xres;
		yres = one.yres;
		
		gridU = new short[gridWidth+1][gridHeight+1];
		gridV = new short[gridWidth+1][gridHeight+1];
		gridIntensity = new short[gridWidth+1][gridHeight+1];
		
		for (int y=0;y<gridHeight+1;y++)
		{		
			for (int x=0;x<gridWidth+1;x++)
			{
				// Weighted mix (1-amount)*one + amount*two; e.g. amount 0.25 gives weights 49152
				// and 16384, and corners 100 and 200 give 8192000>>16=125. The arithmetic shift
				// rounds negative mixes down.
				gridU[x][y]=(short)((one.gridU[x][y]*amount2+two.gridU[x][y]*amount1)>>16);
				gridV[x][y]=(short)((one.gridV[x][y]*amount2+two.gridV[x][y]*amount1)>>16);
				gridIntensity[x][y]=(short)((one.gridIntensity[x][y]*amount2+two.gridIntensity[x][y]*amount1)>>16);
			}
		}
	}
	
	
		/**
		* Constructor for the Distortion Grid
		*@param width  horizontal resolution
		*@param height vertical resolution
	*/
	public DistortionGrid(int width,int height)
	{
		if (width<=0 || height<=0)
		{
			throw new GridException("xres and yres cannot be 0 or below");
		}
		xres = width;
		yres = height;
		gridWidth = width/8;
		gridHeight = height/8;
		
		/** grid-size must be multiple of 8*8*/
		if (gridWidth*8!=width || gridHeight*8!=height)
		{
			throw new GridException("can't divide xres or yres by 8");
		}
		/** one extra row and column holds the far block corners*/
		gridU = new short[gridWidth+1][gridHeight+1];
		gridV = new short[gridWidth+1][gridHeight+1];
		gridIntensity = new short[gridWidth+1][gridHeight+1];
	}
	
	

}
