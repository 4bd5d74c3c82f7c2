package app.build2;

import java.io.File;
import java.io.IOException;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;
import org.tigris.subversion.javahl.SVNClientLogLevel;

/**
 * Keeps one working copy at destination in step with the HEAD of sourceUrl. The dirty flag records
 * a failed update so the next update runs cleanup first.
 */
public class SvnClient
{
	private SVNClient client;
	
	private String sourceUrl, username, password;
	private File destination;
	private File logFile;
	private boolean logging, dirty;
	
	private Thread worker;
	
	/**
	 * Application logic functionality
	 */
	
	/**
	 * update local destination directory to match the HEAD of sourceUrl
	 * If the destination folder does not exist or is empty, check it out. Else:
	 * If the destination has a failed update, clean it up before making the update.
	 * Before any update, make sure the connection parameters are set.
	 */
	public void update() throws SvnException
	{
		// Runs before the existence check, so a missing destination fails with SvnException
		// instead of a NullPointerException.
		validate();
		if(!destination.exists())
		{
			checkout();//make sure we have a working copy to update
		}else
			if(destination.list().length == 0){
				checkout();
		}
		if(dirty)
		{
			cleanup();
		}
		try
		{
			client.update(destination.getAbsolutePath(), Revision.HEAD, true);
		}catch(ClientException ex){
			// Marks the working copy so the next update() runs cleanup() before trying again.
			dirty = true;
			throw new SvnException(ex);
		}
	}
	
	/**
	 * JavaHL tools
	 */

	public void setLogging(boolean value)
	{
		// Needs logFile; it stays null when the constructor could not create the temp file.
		if(value){
			SVNClient.enableLogging(SVNClientLogLevel.ErrorLog, logFile.getAbsolutePath());
		} else {
			SVNClient.enableLogging(SVNClientLogLevel.NoLog, logFile.getAbsolutePath());
		}
		logging = value;
	}	
	
	public File getLogFile()
	{
		return logFile;
	}
	
	public void cleanup() throws SvnException
	{
		try
		{
			// dirty is cleared only when cleanup succeeds, so a failed cleanup is tried again on
			// the next update.
			client.cleanup(destination.getAbsolutePath());
			dirty = false;
		}catch(ClientException ex){
			throw new SvnException(ex);
		}		
	}
	
	public void cancel() throws SvnException
	{
		try
		{
			client.cancelOperation();
		}catch(ClientException ex){
			throw new SvnException(ex);
		}		
	}
	
	/**
	 * Data manipulation methods to set up the connection
	 */

	private final void validate() throws SvnException
	{
		// Every operation goes through here. The credentials are pushed to the client each time,
		// so setter changes take effect on the next call.
		if(sourceUrl == null)
			throw new SvnException("svn source path not set.");
		if(destination == null)
			throw new SvnException("svn destination path not set.");
		if(username == null)
			throw new SvnException("svn username path not set.");
		if(password == null)
			throw new SvnException("svn password not set.");
		client.username(username);
		client.password(password);
	}
	
	private final void checkout() throws SvnException
	{
		validate();
		// A fresh checkout replaces any failed update, so no cleanup is pending.
		dirty = false;
		if(!destination.exists()){
			// mkdirs also creates missing parent folders.
			destination.mkdirs();
		}
		try
		{
			client.checkout(sourceUrl, destination.getAbsolutePath(), Revision.HEAD, true);
		}catch(ClientException ex){
			throw new SvnException(ex);
		}
	}

	private final void resetFields()
	{
		this.sourceUrl = null;
		this.username = null;
		this.password = null;
		this.destination = null;
		logFile = null;
		logging = false;
		dirty = false;
		worker = null;
	}
	
	/**
	 * Constructor
	 */
	public SvnClient()
	{
		super();
		this.resetFields();
		this.client = new SVNClient(); 
		try
		{
			// Must follow resetFields(), which sets logFile to null.
			this.logFile = File.createTempFile("svn", "log");
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * dispose of resources
	 */
	public void dispose()
	{
		// The client is not used again after this.
		client.dispose();
	}
	
	/**
	 * java bean get/set
	 */
	public String getSourceUrl()
	{
		return this.sourceUrl;
	}
	public void setSourceUrl(String value)
	{
		this.sourceUrl = value;
	}
	
	public String getUsername()
	{
		return this.username;
	}	
	public void setUsername(String value)
	{
		this.username = value;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	public void setPassword(String value)
	{
		this.password = value;
	}	
	
	public File getDestination()
	{
		return this.destination;
	}
	public void setDestination(File value)
	{
		this.destination = value;
	}
	
	/**
	 * Exception type raised by svn operations
	 */
	class SvnException extends Exception
	{
		/**
		 * Points to the SvnClient whose operation failed.
		 */
		final SvnClient owner;
		
		public SvnException(String msg)
		{
			super(msg);
			owner = SvnClient.this;			
		}
		
		public SvnException(Throwable ex)
		{
			super(ex);
			owner = SvnClient.this;			
		}
	}
}
