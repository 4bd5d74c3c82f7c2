/*
 * Appends timestamped lines, with the date, the log name, a colon and the message, to one file.
 * Each line is flushed at once, so output is written even without close. The date uses dd.MM.yyyy
 * HH:mm:ss from a formatter owned by the instance. close flushes and closes the writer, and
 * finalize calls close when the object is collected.
 */
package app.imageexport;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
	private PrintWriter os;
	private SimpleDateFormat dateFormat = null;
    private String name = null;

	public void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	public void log(String message) {
		Date currentTime = Calendar.getInstance().getTime();
		String date = dateFormat.format(currentTime);
		os.println(date+" "+name+": "+message);
		os.flush();
	}
	
	public void close() {
        os.flush();
		os.close();
	}
	
	private final void initDateFormat() {
		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}
	
	public Logger(String logName, String fileName) {
		initDateFormat();
        this.name = logName;
		try {
			// true opens the file in append mode. If opening fails, an error is printed and the
			// lines go nowhere.
			os = new PrintWriter(new FileWriter(fileName, true));
		}
		catch (Exception e) {
			e.printStackTrace();
			System.err.println("FATAL ERROR: could not create/append logfile: " + fileName);
			os = new PrintWriter(Writer.nullWriter());
		}
	}

}
