package app.route;

import app.build.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Calculates route directions toward the goal columns in a grid of (140x20) width/height
 */

public class RouteSolver
{
	public static final int KIND_NONE = 0;
	public static final int KIND_SPAWN = 0;
	public static final int KIND_GOAL = 0;
	public static final int KIND_ROUTE_A = 1;
	public static final int KIND_ROUTE_B = 2;
	public static final int KIND_WALL = 3;
	/**
	 * Indexed by tile value, so tiles must hold 0..24.
	 */
	public static int[] tileKind = new int[]{KIND_WALL,KIND_ROUTE_B,0,0,0,0,0,KIND_WALL,
			KIND_ROUTE_A,KIND_ROUTE_A,KIND_ROUTE_A,KIND_ROUTE_A,0,KIND_WALL,KIND_WALL,
			KIND_ROUTE_B,KIND_WALL,KIND_ROUTE_B,KIND_ROUTE_B,KIND_WALL,KIND_ROUTE_B,
			KIND_WALL,KIND_WALL, KIND_WALL, KIND_WALL};

	
	public void solveTo(String out)
	{
		solve();
		saveMoves(out);
	}
	
	public int column(int idx)
	{
		return idx % WIDTH;
	}
	
	public int row(int idx)
	{
		return idx / WIDTH;
	}
	
	public int distanceAt(int idx, int x, int y)
	{
		int nx = column(idx) + x;
		int ny = row(idx) + y;
		// Returns -1 for a neighbour outside the grid as well as for an unreached cell.
		if(nx < 0 || ny < 0 || nx >= WIDTH || ny >= HEIGHT) return -1;
		return distances[nx + ny * WIDTH];
	}
	
	//returns 0, 3 or 5 extra cost associated with the type of tile
	public int penaltyAt(int idx, int x, int y)
	{
		int nx = column(idx) + x;
		int ny = row(idx) + y;
		if(nx < 0 || ny < 0 || nx >= WIDTH || ny >= HEIGHT) return 0;
		if(tileKind[tiles[nx + ny * WIDTH]] == KIND_ROUTE_A) return 3;
		if(tileKind[tiles[nx + ny * WIDTH]] == KIND_WALL) return 5;
		return 0;		
	}
	
	//return the cost of the tile, or -1 if it cant be evaluated
	public int computeCost(int index)
	{
		int cand = -1,
			cost = 0; //extra cost of the tile kind
		int lowest = -1, current;
		
		// Blocked cells have no cost.
		if(directions[index] == -1) return -1;
		
		// Step costs are 10 to the right, 25 to the left and 17 up or down, plus 30 on a ROUTE_A
		// tile or 3 on a ROUTE_B tile.
		if(tileKind[tiles[index]] == KIND_ROUTE_A) cost = 30;
		if(tileKind[tiles[index]] == KIND_ROUTE_B) cost = 3;
	
		//evaluate each neighbour that can be moved to
		
		if((current = distanceAt(index, 1, 0)) != -1 && 
			(lowest == -1 || ((current + (10 + cost)) < lowest)))
		{
			lowest = current + (10 + cost);
			cand = 1;
		}

		if((current = distanceAt(index, -1, 0)) != -1 && 
			(lowest == -1 || ((current + (25 + cost)) < lowest)))
		{
			lowest = current + (25 + cost);
			cand = 2;
		}

		//a vertical neighbour that is not better lowers the cost by one
		if((current = distanceAt(index, 0, 1)) != -1)
		{
			// With the right neighbour at 20 on a plain tile, lowest is 30. A lower neighbour at
			// 20 gives 37 ≥ 30, so lowest becomes 29 and cand stays 1.
			if(lowest != -1 && (current + (17 + cost)) >= lowest)
			{
				lowest--;
			} else {
				lowest = current + (17 + cost);
				cand = 4;
			}
		}

		if((current = distanceAt(index, 0, -1)) != -1)
		{
			if(lowest != -1 && (current + (17 + cost)) >= lowest)
			{
				lowest--;
			} else {
				lowest = current + (17 + cost);
				cand = 8;
			}
		}
				
		//add additional route cost depending on down, right, left and up tile
		if(lowest != -1) lowest += penaltyAt(index, 1, 0) + penaltyAt(index, -1, 0) +
									penaltyAt(index, 0, 1) + penaltyAt(index, 0, -1);
		
		// Direction codes: 1 right, 2 left, 4 down (row+1), 8 up (row-1).
		candidateDirs[index] = cand;
		return lowest;
	}
	
	public void solve()
	{
		//mark everything as unprocessed, walls as blocked
		for(int i=0; i< WIDTH * HEIGHT; i++)
		{
			// Codes used: -2 not reached yet, -1 blocked, 0 goal, otherwise a direction.
			directions[i] = -2;
			if(tileKind[tiles[i]] == KIND_WALL) directions[i] = -1;
			distances[i] = -1;
		}
		
		//the goal columns start with distance 0
		for(int i=0;i<HEIGHT;i++)
		{
			// Columns 135..139, the last five; goal walls stay blocked.
			for(int j=GOAL_COLUMN_START; j< GOAL_COLUMN_START + 5; j++)
			{
				if(directions[j + i * WIDTH] == -2){
					directions[j + i * WIDTH] = 0;
					distances[j + i * WIDTH] = 0;
				}
			}
		}
		
		// Each pass settles every open cell that ties for the lowest cost. The loop stops when no
		// open cell has a reached neighbour; cells left over keep -2 and distance -1.
		for(boolean flaggedAll = false;!flaggedAll;)
		{
			//calcular candidatos, tomar costo mas bajo
			int lowest = 9999999, lowestCount = 0;
			for(int i=0; i< WIDTH * HEIGHT; i++)
			{
				if(directions[i] != -2) continue; //ya fue procesado? no hay que hacer nada
				int cost = computeCost(i);

				if(cost != -1 && cost < lowest) 
				{
					lowestCount = 1;
					lowest = cost;
				} else if(cost == lowest)
				{
					lowestCount += 1;
				}
				costs[i] = cost;
			}
			flaggedAll = (lowestCount == 0);//si hay marcage que hacer, seguir ciclo
			//aplicar candidatos que tengan el costo mas bajo
			// Uses the costs and candidateDirs stored in this pass; cells settled here only count
			// from the next pass on.
			for(int i=0; i< WIDTH * HEIGHT && !flaggedAll; i++)
			{
				if(directions[i] == -2
				&& costs[i] == lowest)
				{
					distances[i] = costs[i];
					directions[i] = candidateDirs[i];
				}
			}
		}
		//replace straight moves by diagonal ones where they are shorter
		for(int y=1; y< HEIGHT -1; y++)
		{
			// Skips the border rows and columns, so idx ± 1 and idx ± WIDTH stay inside the grid.
			for(int x=1; x< WIDTH -1; x++)
			{
				int idx = x + y * WIDTH;
				switch(directions[idx])
				{
					case 1://moving right: check the diagonals
						int right = distances[idx + 1];
						int dRight = distances[idx + 1 - WIDTH];
						int uRight = distances[idx + 1 + WIDTH];
						// A diagonal must pass a neighbour at distance 1 or more; unreached cells
						// and goal cells block it.
						if(distances[idx - WIDTH] < 1) dRight = -1;
						if(distances[idx + WIDTH] < 1) uRight = -1;
						//no normal: 5 u 9
						if(uRight == -1 && dRight == -1) break;//nada valido
						if(uRight != -1 && dRight != -1)
						{
							if(dRight < uRight)
							{
								// 9 is right plus up (1|8), 5 is right plus down (1|4). A diagonal
								// is chosen only when it beats the straight target by more than 2.
								if((dRight + 2) < right) directions[idx] = 9;
							} else {
								if((uRight + 2) < right) directions[idx] = 5;
							}
							break;
						}
						//uno es invalido
						if(dRight != -1 && (dRight + 2) < right) directions[idx] = 9;
						if(uRight != -1 && (uRight + 2) < right) directions[idx] = 5;
						break;
					case 4:
						int down = distances[idx + WIDTH];
						int dDown = distances[idx + 1 + WIDTH];
						if(distances[idx + 1] < 1) dDown = -1;
						if(dDown != -1 && (dDown + 2) < down){directions[idx] = 5;}
						break;
					case 8:
						int up = distances[idx - WIDTH];
						dRight = distances[idx + 1 - WIDTH];
						if(distances[idx + 1] < 1) dRight = -1;
						if(dRight != -1 && (dRight + 2) < up){directions[idx] = 9;}
						break;
				}
			}
		}
	}
	
	/**
	 * I/O methods
	 */
	
	public void loadTiles(String in)
	{
		tiles = new byte[WIDTH * HEIGHT];
		directions = new int[WIDTH * HEIGHT];
		distances = new int[WIDTH * HEIGHT];
		costs = new int[WIDTH * HEIGHT];
		candidateDirs = new int[WIDTH * HEIGHT];		
		try
		{
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(in));
			
			for(int i=0; i< (WIDTH * HEIGHT); i++)
			{
				// Reads past the end of the file give -1, stored as byte -1.
				tiles[i] = (byte)bis.read();
			}
			bis.close();
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}

	public void saveMoves(String out)
	{
		try {
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
			
			for(int i=0; i< (WIDTH * HEIGHT); i++)
			{
				// write() keeps the low 8 bits, so -2 and -1 are stored as 254 and 255.
				bos.write(directions[i]);
			}
			bos.flush();
			bos.close();
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void usageError(String msg)
	{
		System.out.println(
			"argument error: " + msg +
			"\nusage: RouteCalculator infile outfile");
		System.exit(1);
	}
	
	public static void main(String[] args)
	{
		if(args.length < 2) usageError("not enough parameters");
		String in = args[0].trim();
		String out = args[1].trim();
		if(in == null || out == null || !TextUtils.fileExists(in)) usageError("file does not exist " + in);
		
		RouteSolver solver = new RouteSolver(in);
		solver.solveTo(out);
	}
	
	public static final int WIDTH = 140;
	public static final int HEIGHT = 20;
	public static final int GOAL_COLUMN_START = 135;
	
	public byte[] tiles; //loaded tile kinds
	public int[] directions, //calculated arrows
				  distances, //calculated distances
				  costs, //candidate costs
				  candidateDirs; // directions for costs
	
	public RouteSolver(String in)
	{
		super();
		loadTiles(in);
	}
}
