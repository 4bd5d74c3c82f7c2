/*
 * Implements a lock on the build queue as rows in mg_build_queue_log, where the newest row's
 * updatetype says whether the queue is held. acquireLock reads that newest row inside a
 * transaction with a row lock. If the row is UNLOCKED, missing, or older than the timeout, it
 * appends a LOCKED row for this host and returns an empty QueueStats. The holder fills that object
 * through its setters, then calls submit, which appends an UNLOCKED row carrying the counters and
 * the scan time, so the lock is free again. readLastScanTime and getScanTime read back the scan
 * time, and the BuildInfo lifecycle methods do nothing.
 */
package app.gamedata;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class BuildQueue implements BuildInfo
{
    /**
     * Values written to the updatetype column. Only the newest row's value matters to acquireLock.
     */
    public static final int UNLOCKED = 0;
    public static final int LOCKED = 1;

    /**
     * A lock timeout after which the database is considered freely lockable.
     * The lock timeout is one hour.
     */
    private final static long LOCK_TIMEOUT_MS = 60 * 60 * 1000;

    /**
     * Fields mirroring one mg_build_queue_log row, set only through the private constructor.
     */
    private int logId;
    private String computerName;
    private Timestamp updateTime;

    private int activeClients;
    private int newTasks;
    private int oldTasks;
    private int failedBuilds;
    private int activeBuilds;
    private int completedBuilds;
    private int queuedBuilds;
    private int totalBuilds;

    private Timestamp scanTime;

    /**
     * Counters gathered while the lock is held. An instance is handed out only by a successful
     * acquireLock, and all six counters start at zero.
     */
    public static final class QueueStats
    {
        private int activeClients;
        private int totalBuilds;
        private int newTasks;
        private int activeBuilds;
        private int failedBuilds;
        private int completedBuilds;

        /**
         * Writing this UNLOCKED row is what makes the queue lockable again. Both timestamps are
         * taken from the current clock, so updatetime and scantime are almost equal.
         */
        public final void submit()
        {
            // Takes its own connection from GameDb and releases it at the end, not the one that
            // was passed to acquireLock.
            DbConnection connection = GameDb.getConnection();
            try
            {
                PreparedStatement submit = connection.connection.prepareStatement(
                  "insert into mg_build_queue_log (computername, updatetype, updatetime, scantime, " +
                  "activeclients, newtasks, oldtasks, failedbuilds, activebuilds, completedbuilds, " +
                  "queuedbuilds) values (?,?,?,?, ?, ?, ?, ?, ?, ?, ?)");
                try
                {
                    // The host name identifies the writer in the log. If it cannot be resolved,
                    // the UnknownHostException is printed and no row is inserted.
                    submit.setString(1, InetAddress.getLocalHost().getHostName());
                    submit.setInt(2, BuildQueue.UNLOCKED);
                    submit.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    submit.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                    submit.setInt(5, activeClients);
                    submit.setInt(6, newTasks);
                    // oldTasks is derived only when there are new tasks. For example, totalBuilds
                    // 10 and newTasks 3 give 7, while newTasks 0 leaves it 0 even with totalBuilds
                    // 10.
                    int oldTasks = 0;
                    if (newTasks > 0)
                    {
                        oldTasks = totalBuilds - newTasks;
                    }
                    submit.setInt(7, oldTasks);
                    submit.setInt(8, failedBuilds);
                    submit.setInt(9, activeBuilds);
                    submit.setInt(10, completedBuilds);
                    // totalBuilds is stored in the queuedbuilds column, parameter 11.
                    submit.setInt(11, totalBuilds);
                    submit.executeUpdate();
                    submit.close();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }

            // Runs after either catch block, so the connection goes back to GameDb even when the
            // insert failed with an SQLException.
            connection.release();
            System.out.println(this + " freed");
        }

        public final void setCompletedBuilds(int completedBuilds)
        {
            this.completedBuilds = completedBuilds;
        }

        public final void setTotalBuilds(int totalBuilds)
        {
            this.totalBuilds = totalBuilds;
        }

        public final void setNewTasks(int newTasks)
        {
            this.newTasks = newTasks;
        }

        public final void setActiveBuilds(int activeBuilds)
        {
            this.activeBuilds = activeBuilds;
        }

        public final void setFailedBuilds(int failedBuilds)
        {
            this.failedBuilds = failedBuilds;
        }

        public final void setActiveClients(int activeClients)
        {
            this.activeClients = activeClients;
        }

        /**
         * Zeroes every counter. It is called by the constructor so a new instance starts from
         * zero.
         */
        private final void reset()
        {
            activeClients = totalBuilds = newTasks = activeBuilds = failedBuilds = completedBuilds = 0;
        }

        public QueueStats()
        {
            reset();
        }
    }

    /**
     * Attempts to lock the database.
     *
     * @param connection interface to the build database
     * @return a QueueStats instance, if we locked the database, null otherwise
     */
    public static QueueStats acquireLock(DbConnection connection)
    {
        // Stays false unless one of the three cases below allows the lock. Any SQLException also
        // forces it to false, so the caller then gets null.
        boolean lockAvailable = false;
        try
        {
            Statement obtainLock = connection.connection.createStatement();

            // start transaction
            obtainLock.execute("start transaction");

            // The row with the highest id is the current lock state. Adding "for update" locks
            // that row until the commit, so concurrent callers check and insert one after another.
            ResultSet found = obtainLock.executeQuery(
                    "select updatetype, updatetime, computername from mg_build_queue_log " +
                    "order by id desc limit 1 for update");

            if (found.next())
            {
                // The last writer released the queue, so it is free.
                if (found.getInt(1) == UNLOCKED)
                {
                    lockAvailable = true;
                }
                else
                {
                    // compute maximum lock time
                    System.out.println("database allready locked by " + found.getString(3));
                    // Stale-lock check. A LOCKED row written at 10:00 blocks until 11:00, and
                    // after that its updatetime is before maxLockTime and the lock is taken over.
                    Timestamp maxLockTime =
                            new Timestamp(System.currentTimeMillis() - LOCK_TIMEOUT_MS);
                    if (found.getTimestamp(2).before(maxLockTime))
                    {
                        System.out.println("max database lock time exceeded. overriding the lock.");
                        lockAvailable = true;
                    }
                }
            }
            else
            {
                // An empty log table means nobody has ever locked the queue.
                lockAvailable = true;
            }

            // try to acquire lock
            if (lockAvailable)
            {
                PreparedStatement updateQueue = connection.connection.prepareStatement(
                        "insert into mg_build_queue_log(computername, updatetype, updatetime) " +
                        "values (?,?,?)");
                try
                {
                    updateQueue.setString(1, InetAddress.getLocalHost().getHostName());
                    updateQueue.setInt(2, LOCKED);
                    updateQueue.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    // An insert that affects no rows counts as failing to lock.
                    if (updateQueue.executeUpdate() == 0)
                    {
                        lockAvailable = false;
                    }
                    updateQueue.close();
                }
                catch (UnknownHostException e)
                {
                    lockAvailable = false;
                    e.printStackTrace();
                }
            }

            // finish
            obtainLock.execute("commit");
            found.close();
            obtainLock.close();
        }
        catch (SQLException e)
        {
            lockAvailable = false;
            e.printStackTrace();
        }
        // A fresh QueueStats with zero counters is the caller's proof that it holds the lock. null
        // means another host holds it or an error occurred.
        return lockAvailable ? new QueueStats() : null;
    }

    /**
     * Uses its own GameDb connection and sorts by scantime, the first selected column, without
     * filtering nulls. If the top row's scantime is null, or there are no rows, or a query fails,
     * the epoch Timestamp(0) is returned.
     */
    public Timestamp getScanTime()
    {
        DbConnection connection = GameDb.getConnection();
        Timestamp scanTime = new Timestamp(0);
        try
        {
            Statement s = connection.connection.createStatement();
            ResultSet r = s.executeQuery("select scantime from mg_build_queue_log order by 1 desc");
            if (r.next())
            {
                if (r.getTimestamp(1) != null)
                {
                    scanTime = r.getTimestamp(1);
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        connection.release();
        return scanTime;
    }

    /**
     * Part of BuildInfo; start, finish and abort have no effect for the build queue.
     */
    public void start(DbConnection connection) throws SQLException
    {
        // do nothing
    }

    public void finish(DbConnection connection) throws SQLException
    {
        // do nothing
    }

    public void abort(DbConnection connection) throws SQLException
    {
        // do nothing
    }

    /**
     * Uses the caller's connection and leaves it open. Null scan times are excluded, so the newest
     * real scan time is returned, or Timestamp(0) when there is none or on error.
     */
    public static Timestamp readLastScanTime(DbConnection connection)
    {
        Timestamp scanTime = new Timestamp(0);
        try
        {
            Statement readTimestamp = connection.connection.createStatement();
            ResultSet timestamp = readTimestamp.executeQuery(
                    "select scantime from mg_build_queue_log where scantime is not null " +
                    "order by scantime desc limit 1");
            if (timestamp.next())
            {
                if (timestamp.getTimestamp(1) != null)
                {
                    scanTime = timestamp.getTimestamp(1);
                }
            }
            readTimestamp.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return scanTime;
    }

    private BuildQueue(
            int logId, String computerName, Timestamp updateTime,
            int activeClients, int newTasks, int oldTasks, int failedBuilds, int activeBuilds,
            int completedBuilds, int queuedBuilds, int totalBuilds,
            Timestamp scanTime)
    {
        this.logId = logId;
        this.computerName = computerName;
        this.updateTime = updateTime;

        this.activeClients = activeClients;
        this.newTasks = newTasks;
        this.oldTasks = oldTasks;
        this.failedBuilds = failedBuilds;
        this.activeBuilds = activeBuilds;
        this.completedBuilds = completedBuilds;
        this.queuedBuilds = queuedBuilds;
        this.totalBuilds = totalBuilds;
        this.scanTime = scanTime;
    }
}
