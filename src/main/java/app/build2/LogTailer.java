package app.build2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Approximate a fault-tolerant "tail -f" program
 */

class LogTailer
implements Runnable
{
	private File file;
	private Logger logger;
	
	/**
	 * Never returns once the file is open. End of file and read errors both wait 500 ms and read
	 * again, and interrupts are swallowed.
	 */
	public void run()
	{
		BufferedReader stream;
		try
		{
			stream = new BufferedReader(new FileReader(this.file));
		}catch(FileNotFoundException ex){
			// Returns at once if the file does not exist yet; it is not opened later.
			return;
		}
		String line;
		for(;;)
		{
			line = null;
			try
			{
				line = stream.readLine();
			}catch(IOException ex){
				//ignore, handled like end of file
			}
			if(line == null)
			{
				//we are at the end of file or other Io error occured. 
				//sleep 500 ms, try again.
				try
				{
					Thread.sleep(500);
				}catch(InterruptedException ex){
				}
				continue;
			}
			this.logger.info(line);
		}
	}
	
	public LogTailer(File file, Logger logger)
	{
		super();
		this.file = file;
		this.logger = logger;
	}
}
