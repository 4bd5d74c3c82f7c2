/*
 * Stream logging handler that flushes after each published record, so every formatted line reaches
 * the underlying stream immediately.
 */
package app.build2;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

class FlushingStreamHandler extends StreamHandler
{
	public synchronized void publish(LogRecord record)
	{
		super.publish(record);
		super.flush();
	}
	
	public FlushingStreamHandler(OutputStream os, Formatter fmt)
	{
		super(os, fmt);
	}
}
