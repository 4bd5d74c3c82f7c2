/*
 * Turns each log record into one newline-terminated line; the date pattern is built once at
 * construction and reused for every record.
 */
package app.build2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Date and message per line, with the level name for warnings and errors
 */

class LogFormatter extends Formatter
{
	private SimpleDateFormat dateFormat;
	
	public String format(LogRecord logRecord)
	{
		// The stamp is the time of formatting, not the record's own timestamp, so a delayed record
		// shows when it was written out.
		String date = dateFormat.format(Calendar.getInstance().getTime());
		if(logRecord.getLevel().equals(Level.WARNING) || logRecord.getLevel().equals(Level.SEVERE))
		{
			return date + ": " +
			logRecord.getLevel().getName() + ' ' +
			logRecord.getMessage() + '\n';			
		} else {
			return date + ": " +
			logRecord.getMessage() + '\n';
		}
	}

	private final void initFields()
	{
		this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	LogFormatter()
	{
		super();
		initFields();
	}
}
